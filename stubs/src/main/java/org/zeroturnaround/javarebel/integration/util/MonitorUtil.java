/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Counts, per thread, how many times each named monitor has been entered and not yet left. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> COUNTS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String name) {
    Integer count = COUNTS.get().get(name);
    COUNTS.get().put(name, count == null ? 1 : count + 1);
  }

  public static void exit(String name) {
    Integer count = COUNTS.get().get(name);
    if (count == null || count <= 1) COUNTS.get().remove(name);
    else COUNTS.get().put(name, count - 1);
  }

  public static boolean isActive(String name) {
    return COUNTS.get().containsKey(name);
  }
}
