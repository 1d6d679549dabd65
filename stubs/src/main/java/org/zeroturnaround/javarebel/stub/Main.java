/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.stub;

/**
 * Loads and links each named class (names apart by spaces or commas) from the class path under the agent, then prints the
 * processors that patched it.
 */
public class Main {
  public static void main(String[] args) throws Exception {
    for (String name : String.join(" ", args).trim().split("[\\s,]+")) {
      Class<?> c = Class.forName(name, false, Main.class.getClassLoader());
      c.getDeclaredMethods();
      System.out.println(name + ": " + Agent.patchesOf(c));
    }
  }
}
