/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/** What the host adds to a container's servlet context. */
public interface RebelServletContext {
  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;
}
