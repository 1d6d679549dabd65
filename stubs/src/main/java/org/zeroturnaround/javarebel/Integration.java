/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);

  /** True when the loader serves the resource from a folder, where it can be edited. */
  boolean isResourceReplaced(ClassLoader cl, String resourceName);
}
