/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  /** Returns the new bytecode of the class, or the given bytes unchanged. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
