/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

public interface RequestListener {
  /** Listeners with a higher priority run first. */
  int priority();

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;
}
