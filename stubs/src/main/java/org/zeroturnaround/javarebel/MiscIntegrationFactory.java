/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A bundle attached to its URL gets the file's new contents before the first request after the
 * file changes. Writing the contents needs java.util opened to the agent
 * (--add-opens java.base/java.util=ALL-UNNAMED).
 */
public class MiscIntegrationFactory implements Runnable {
  private static final MiscIntegrationFactory INSTANCE = new MiscIntegrationFactory();

  private final Map<ResourceBundle, Object[]> attached = Collections.synchronizedMap(new WeakHashMap<ResourceBundle, Object[]>());

  private MiscIntegrationFactory() {
    ReloaderFactory.getInstance().addBeforeReloadCheck(this);
  }

  public static MiscIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void attachUrl(ResourceBundle bundle, URL url, EncodingAwareResourceBundleContentProvider provider) {
    attached.put(bundle, new Object[] { new MonitoredResource(ResourceUtil.asResource(url)), provider, url });
    LoggerFactory.getInstance().debug("Attached {} to {} read as {}", bundle, url, provider);
  }

  public void run() {
    List<Map.Entry<ResourceBundle, Object[]>> entries;
    synchronized (attached) {
      entries = new ArrayList<Map.Entry<ResourceBundle, Object[]>>(attached.entrySet());
    }
    for (Map.Entry<ResourceBundle, Object[]> e : entries) {
      Object[] a = e.getValue();
      if (!((MonitoredResource) a[0]).modified()) continue;
      try {
        Field lookup = e.getKey().getClass().getDeclaredField("lookup");
        lookup.setAccessible(true);
        lookup.set(e.getKey(), new HashMap<Object, Object>(((EncodingAwareResourceBundleContentProvider) a[1]).load((URL) a[2])));
      } catch (Exception ex) {
        LoggerFactory.getInstance().error("Reloading {} failed", a[2], ex);
      }
    }
  }
}
