/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

/** Logs at trace level how long the named work took. */
public class StopWatch {
  private final Logger log;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  public void stop() {
    log.trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
  }
}
