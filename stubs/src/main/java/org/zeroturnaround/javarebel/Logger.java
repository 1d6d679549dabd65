/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

/**
 * Writes to stderr. The level comes from the rebel.log system property: trace, debug, info (the
 * default), warn, error or off. Messages take {} placeholders; a trailing Throwable is printed.
 */
public class Logger {
  private static final String[] LEVELS = { "trace", "debug", "info", "warn", "error", "off" };
  private static final int LEVEL = level(System.getProperty("rebel.log", "info"));

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  private static int level(String name) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(name.trim())) return i;
    }
    return 2;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public boolean isEnabled() {
    return LEVEL < 5;
  }

  public boolean isTraceEnabled() {
    return LEVEL == 0;
  }

  public void trace(String msg) { print(0, msg, new Object[0]); }
  public void trace(String msg, Object arg) { print(0, msg, new Object[] { arg }); }
  public void trace(String msg, Object... args) { print(0, msg, args); }
  public void debug(String msg) { print(1, msg, new Object[0]); }
  public void debug(String msg, Object arg) { print(1, msg, new Object[] { arg }); }
  public void debug(String msg, Object... args) { print(1, msg, args); }
  public void info(String msg) { print(2, msg, new Object[0]); }
  public void info(String msg, Object arg) { print(2, msg, new Object[] { arg }); }
  public void info(String msg, Object arg1, Object arg2) { print(2, msg, new Object[] { arg1, arg2 }); }
  public void info(String msg, Object... args) { print(2, msg, args); }
  public void warn(String msg) { print(3, msg, new Object[0]); }
  public void warn(String msg, Object... args) { print(3, msg, args); }
  public void error(String msg) { print(4, msg, new Object[0]); }
  public void error(String msg, Object... args) { print(4, msg, args); }
  public void error(Throwable t) { print(4, String.valueOf(t), new Object[] { t }); }

  /** A warning that is also shown when logging is off. */
  public void warnEcho(String msg) {
    System.err.println("JRebel-stub: WARN " + msg);
  }

  /** A message at the lowest enabled level. */
  public void log(String msg) {
    print(LEVEL, msg, new Object[0]);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void print(int level, String msg, Object[] args) {
    if (level < LEVEL || level > 4) return;
    StringBuilder sb = new StringBuilder("JRebel-stub: ").append(LEVELS[level].toUpperCase()).append(' ');
    if (prefix.length() > 0) sb.append('[').append(prefix).append("] ");
    int from = 0;
    int used = 0;
    for (int at; used < args.length && (at = msg.indexOf("{}", from)) >= 0; used++, from = at + 2) {
      sb.append(msg, from, at).append(args[used]);
    }
    System.err.println(sb.append(msg.substring(from)));
    if (args.length > used && args[args.length - 1] instanceof Throwable) {
      ((Throwable) args[args.length - 1]).printStackTrace();
    }
  }
}
