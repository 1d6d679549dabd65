/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.util;

public interface JrDelegatingInvocationHandler {
  Object jrGetDelegate();
}
