/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.stub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The host: -javaagent:jrebel-stub.jar -Drebel.plugins=plugin.jar[,more.jar]. Each plugin jar
 * goes on the system class loader's search and its JavaRebel-Plugin class is created. The first
 * time a loader defines a class, the plugins' checkDependencies decide whether it is active there;
 * preinit runs once, on the first loader that passes. In active loaders, each class that has
 * processors registered is run through them in registration order.
 */
public class Agent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getInstance();
  private static final List<Plugin> plugins = new ArrayList<Plugin>();
  private static final Map<ClassLoader, Boolean> active = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());
  private static final Map<ClassLoader, Map<String, List<String>>> patches = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, List<String>>>());
  private static final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
  private static boolean preinitDone;

  public static void premain(String args, Instrumentation inst) throws Exception {
    for (String path : System.getProperty("rebel.plugins", "").split(",")) {
      if (path.trim().length() == 0) continue;
      JarFile jar = new JarFile(path.trim());
      String pluginClass = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
      inst.appendToSystemClassLoaderSearch(jar);
      plugins.add((Plugin) Class.forName(pluginClass, true, ClassLoader.getSystemClassLoader()).newInstance());
      log.info("Loaded plugin {} from {}", pluginClass, path);
    }
    inst.addTransformer(new Agent());
  }

  public byte[] transform(final ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || className == null || busy.get() != null) return null;
    busy.set(Boolean.TRUE);
    try {
      if (!isActive(loader)) return null;
      String name = className.replace('/', '.');
      byte[] current = bytes;
      for (ClassBytecodeProcessor processor : IntegrationFactory.getProcessors(name)) {
        try {
          byte[] result = processor.process(loader, name, current);
          if (result != null && result != current) {
            current = result;
            patchesOf(loader, name).add(String.valueOf(processor));
          }
        } catch (Throwable t) {
          log.error("Processor {} failed on {}", processor, name, t);
        }
      }
      return current == bytes ? null : current;
    } finally {
      busy.remove();
    }
  }

  /** Asks the plugins once per loader; runs their preinit on the first loader that passes. */
  private static synchronized boolean isActive(final ClassLoader loader) {
    Boolean known = active.get(loader);
    if (known != null) return known;
    ClassResourceSource crs = new ClassResourceSource() {
      public Resource getClassResource(String className) {
        URL url = loader.getResource(className.replace('.', '/') + ".class");
        return ResourceUtil.asResource(url);
      }
    };
    boolean passed = false;
    for (Plugin plugin : plugins) {
      if (plugin.checkDependencies(loader, crs)) {
        passed = true;
        if (!preinitDone) {
          preinitDone = true;
          plugin.preinit();
          log.info("Plugin {} started in {}", plugin.getId(), loader);
        }
      }
    }
    active.put(loader, passed);
    return passed;
  }

  /** Host side: whether the plugins are active in the loader (null until it defines a class). */
  public static Boolean isActiveIn(ClassLoader loader) {
    return active.get(loader);
  }

  /** Host side: the processors that changed the class, in the order they ran. */
  public static List<String> patchesOf(Class<?> c) {
    return new ArrayList<String>(patchesOf(c.getClassLoader(), c.getName()));
  }

  private static List<String> patchesOf(ClassLoader loader, String name) {
    synchronized (patches) {
      Map<String, List<String>> byName = patches.get(loader);
      if (byName == null) patches.put(loader, byName = new HashMap<String, List<String>>());
      List<String> list = byName.get(name);
      if (list == null) byName.put(name, list = new ArrayList<String>());
      return list;
    }
  }
}
