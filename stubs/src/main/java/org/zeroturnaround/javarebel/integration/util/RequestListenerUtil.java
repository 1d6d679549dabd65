/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {
  /** The listener runs with the context class loader of the thread that bound it. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return new RequestListener() {
      public int priority() {
        return listener.priority();
      }

      public void beforeRequest() throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
        try {
          listener.beforeRequest();
        } finally {
          Thread.currentThread().setContextClassLoader(old);
        }
      }

      public void requestFinally() throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
        try {
          listener.requestFinally();
        } finally {
          Thread.currentThread().setContextClassLoader(old);
        }
      }
    };
  }
}
