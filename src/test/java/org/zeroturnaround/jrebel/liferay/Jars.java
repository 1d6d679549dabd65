package org.zeroturnaround.jrebel.liferay;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loaders over the Liferay jars that the build copies into target/liferay.
 */
class Jars {

  static URL jar(String name) throws Exception {
    File file = new File(name);
    if (!file.exists()) file = new File("target/liferay/" + name + ".jar");
    if (!file.exists()) throw new IllegalStateException("missing " + file);
    return file.toURI().toURL();
  }

  /** A loader that sees only these jars and the JDK. */
  static URLClassLoader alone(String... names) throws Exception {
    URL[] urls = new URL[names.length];
    for (int i = 0; i < names.length; i++) urls[i] = jar(names[i]);
    return new URLClassLoader(urls, null);
  }

  /**
   * A loader that defines the plugin and these jars itself, so the plugin links against this
   * Liferay version; the agent's classes, the JDK and javax come from the system loader.
   */
  static URLClassLoader withPlugin(String... names) throws Exception {
    URL[] urls = new URL[names.length + 1];
    urls[0] = jar("target/liferay-plugin.jar");
    // Folders come first, as a webapp's classes come before its jars.
    for (int i = 0; i < names.length; i++) urls[i + 1] = jar(names[i]);
    return new URLClassLoader(urls, ClassLoader.getSystemClassLoader()) {
      @Override
      public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
      }

      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("java") || name.startsWith("org.zeroturnaround.javarebel.")
            || name.startsWith("org.zeroturnaround.bundled.")) {
          return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c == null) {
            try {
              c = findClass(name);
            } catch (ClassNotFoundException e) {
              return super.loadClass(name, resolve);
            }
          }
          return c;
        }
      }
    };
  }
}
