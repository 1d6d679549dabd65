/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerAdapter implements RequestListener {
  private final int priority;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
  }

  public int priority() {
    return priority;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }
}
