/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;

public class ResourceUtil {
  /** A file: URL is timed by its file, any other by its connection; null gives null. */
  public static Resource asResource(final URL url) {
    if (url == null) return null;
    return new Resource() {
      public URL toURL() {
        return url;
      }

      public long lastModified() {
        try {
          if ("file".equals(url.getProtocol())) return new File(url.toURI()).lastModified();
          URLConnection conn = url.openConnection();
          conn.setUseCaches(false);
          long time = conn.getLastModified();
          conn.getInputStream().close();
          return time;
        } catch (Exception e) {
          return 0;
        }
      }

      public String toString() {
        return url.toString();
      }
    };
  }
}
