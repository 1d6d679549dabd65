/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/** Lets a check run at most once per check interval. */
public class ReRunThrottler {
  private long lastRun;

  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != 0 && now - lastRun < ConfigurationFactory.getInstance().getCheckInterval()) return true;
    lastRun = now;
    return false;
  }
}
