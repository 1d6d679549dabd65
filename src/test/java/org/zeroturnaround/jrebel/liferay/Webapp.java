/*
 * Stands in for a deployed webapp: a temporary folder plus a dynamic proxy that is both a
 * ServletContext and a RebelServletContext, with this object answering every call. Paths in calls
 * resolve against the folder, except that getRealPath first asks the registered rebel sources.
 * Attributes live in a map that also answers the init parameter names. standIn gives tests proxies
 * for other interfaces that turn null primitive results into false or zero.
 */
package org.zeroturnaround.jrebel.liferay;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * A servlet context over a temporary folder, as a container with the agent would give it:
 * it is also a RebelServletContext.
 */
class Webapp implements InvocationHandler {

  final String name;
  final File dir;
  /**
   * Backs getAttribute, setAttribute and removeAttribute, and also serves as the init parameter
   * names.
   */
  final Map<String, Object> attributes = new HashMap<String, Object>();
  final ServletContext context;
  /** The next getResource call fails, as a broken webapp would. */
  boolean failGetResource;

  Webapp(String name) throws Exception {
    this.name = name;
    // The temporary folder name starts with name, so each instance gets its own fresh folder.
    this.dir = Files.createTempDirectory(name).toFile();
    this.context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ServletContext.class, RebelServletContext.class }, this);
  }

  /** Writes the file with a time later than any check before it, so a check sees the change. */
  File write(String path, String content) throws Exception {
    File file = new File(dir, path);
    // Zero when the file does not exist yet, so the first write just takes the current time.
    long before = file.lastModified();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    Thread.sleep(2);
    // The time must rise even within the same millisecond: a file stamped 5000 and rewritten while
    // the clock reads 5000 gets 5001.
    file.setLastModified(Math.max(System.currentTimeMillis(), before + 1));
    return file;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
    String m = method.getName();
    // The first argument, when it is a String, is read as a path inside the folder; otherwise file
    // is null.
    File file = args != null && args.length > 0 && args[0] instanceof String ? new File(dir, (String) args[0]) : null;
    if (m.equals("getServletContextName")) return name;
    if (m.equals("getContextPath")) return "/" + name;
    if (m.equals("getRealPath")) {
      // Like the agent's contexts, a file is looked up in the rebel sources first.
      RebelSource[] sources = ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) proxy);
      for (int i = 0; sources != null && i < sources.length; i++) {
        File source = new File(sources[i].getDir(), (String) args[0]);
        // A source wins only if it accepts the path and holds a real file there; otherwise the
        // folder's path is returned whether or not the file exists.
        if (sources[i].acceptPath((String) args[0]) && source.isFile()) return source.getPath();
      }
      return file.getPath();
    }
    if (m.equals("getResource")) {
      // One-shot: the flag clears before the throw, so only the next call fails.
      if (failGetResource) {
        failGetResource = false;
        throw new MalformedURLException("broken webapp");
      }
      return file.exists() ? file.toURI().toURL() : null;
    }
    if (m.equals("getResourcePaths")) {
      if (!file.isDirectory()) return null;
      java.util.Set<String> paths = new java.util.TreeSet<String>();
      // Entries are sorted and folders end in "/": for "/css" holding main.css and a folder sub,
      // the result is "/css/main.css" and "/css/sub/".
      String base = ((String) args[0]).endsWith("/") ? (String) args[0] : args[0] + "/";
      for (File child : file.listFiles()) paths.add(base + child.getName() + (child.isDirectory() ? "/" : ""));
      return paths;
    }
    if (m.equals("getResourceAsStream")) return file.exists() ? new FileInputStream(file) : null;
    if (m.equals("getAttribute")) return attributes.get(args[0]);
    if (m.equals("setAttribute")) return attributes.put((String) args[0], args[1]);
    if (m.equals("removeAttribute")) return attributes.remove(args[0]);
    if (m.equals("getAttributeNames") || m.equals("getInitParameterNames")) return Collections.enumeration(attributes.keySet());
    // Identity equality and hashing keep each context distinct when used as a map key.
    if (m.equals("equals")) return proxy == args[0];
    if (m.equals("hashCode")) return System.identityHashCode(proxy);
    if (m.equals("toString")) return "webapp " + name;
    return null;
  }

  /** A stand-in for a Liferay service interface: each call goes to the handler. */
  static <T> T standIn(Class<T> type, final InvocationHandler handler) {
    // The handler's null for a primitive result becomes false for boolean, 0L for long and the
    // Integer 0 otherwise; void and object results pass through unchanged.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = handler.invoke(proxy, method, args);
        Class<?> type = method.getReturnType();
        if (result != null || !type.isPrimitive() || type == void.class) return result;
        return type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : (Object) 0;
      }
    }));
  }
}
