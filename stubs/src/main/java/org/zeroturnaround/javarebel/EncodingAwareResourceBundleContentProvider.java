/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

/** Reads a properties file in the given encoding. */
public class EncodingAwareResourceBundleContentProvider {
  private final String encoding;

  public EncodingAwareResourceBundleContentProvider(String encoding) {
    this.encoding = encoding;
  }

  public Properties load(URL url) throws IOException {
    Properties properties = new Properties();
    InputStream in = url.openStream();
    try {
      properties.load(new InputStreamReader(in, encoding));
    } finally {
      in.close();
    }
    return properties;
  }

  public String toString() {
    return encoding;
  }
}
