/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/** Tells when a resource's last-modified time has changed since it was last asked. */
public class MonitoredResource {
  public final Resource res;
  private long lastModified;

  public MonitoredResource(Resource res) {
    this.res = res;
    this.lastModified = res.lastModified();
  }

  public synchronized boolean modified() {
    long now = res.lastModified();
    if (now == lastModified) return false;
    lastModified = now;
    return true;
  }

  public String toString() {
    return String.valueOf(res.toURL());
  }
}
