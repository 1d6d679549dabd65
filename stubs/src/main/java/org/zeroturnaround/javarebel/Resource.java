/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {
  URL toURL();

  /** Milliseconds since the epoch, 0 when unknown. */
  long lastModified();
}
