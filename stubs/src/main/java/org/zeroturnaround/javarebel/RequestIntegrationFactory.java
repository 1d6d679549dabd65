/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the request listeners sorted by priority. The host calls fireRequest() where a servlet
 * container would start a request: before-reload checks, then each beforeRequest(), then each
 * requestFinally().
 */
public class RequestIntegrationFactory {
  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();
  private static final Logger log = LoggerFactory.getInstance();

  private final List<RequestListener> listeners = new ArrayList<RequestListener>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addRequestListener(RequestListener listener) {
    int i = 0;
    while (i < listeners.size() && listeners.get(i).priority() >= listener.priority()) i++;
    listeners.add(i, listener);
  }

  public synchronized void removeRequestListener(RequestListener listener) {
    listeners.remove(listener);
  }

  /** Host side: one request through the listeners. */
  public static void fireRequest() {
    ReloaderFactory.getInstance().runBeforeReloadChecks();
    List<RequestListener> current;
    synchronized (INSTANCE) {
      current = new ArrayList<RequestListener>(INSTANCE.listeners);
    }
    try {
      for (RequestListener listener : current) {
        try {
          listener.beforeRequest();
        } catch (Exception e) {
          log.error("beforeRequest failed in {}", listener, e);
        }
      }
    } finally {
      for (RequestListener listener : current) {
        try {
          listener.requestFinally();
        } catch (Exception e) {
          log.error("requestFinally failed in {}", listener, e);
        }
      }
    }
  }
}
