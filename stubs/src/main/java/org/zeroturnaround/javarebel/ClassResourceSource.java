/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The class file of the named class, or null when the loader has none. */
  Resource getClassResource(String className);
}
