/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.io.File;

/** A folder whose files are served for a part of a web application's paths. */
public class RebelSource {
  private final File dir;
  private final String prefix;

  /** Paths that start with prefix (all paths for "") are looked up under dir. */
  public RebelSource(File dir, String prefix) {
    this.dir = dir;
    this.prefix = prefix;
  }

  public boolean acceptPath(String path) {
    return path.startsWith(prefix);
  }

  public File getDir() {
    return dir;
  }

  public File getFile() {
    return dir;
  }

  public String toString() {
    return prefix + " -> " + dir;
  }
}
