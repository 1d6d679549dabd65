/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import sun.misc.Unsafe;

public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  /** Held weakly: a check goes away with the object that registered it. */
  private final Set<Runnable> checks = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>()));

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addBeforeReloadCheck(Runnable check) {
    checks.add(check);
  }

  /** Host side: runs every before-reload check, as each request does first. */
  public void runBeforeReloadChecks() {
    for (Runnable check : new ArrayList<Runnable>(checks)) {
      check.run();
    }
  }

  /**
   * Runs the static initializer of the class again: a fresh copy of the class is defined in a
   * loader that asks the class's own loader for everything else, initialized, and its static
   * fields are copied into the class.
   */
  public void reinitClass(Class<?> c) {
    try {
      final ClassLoader parent = c.getClassLoader();
      InputStream in = parent.getResourceAsStream(c.getName().replace('.', '/') + ".class");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      final byte[] bytes = out.toByteArray();
      ClassLoader fresh = new ClassLoader(parent) {
        {
          defineClass(null, bytes, 0, bytes.length);
        }
      };
      Class<?> copy = Class.forName(c.getName(), true, fresh);
      Field uf = Unsafe.class.getDeclaredField("theUnsafe");
      uf.setAccessible(true);
      Unsafe u = (Unsafe) uf.get(null);
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers())) continue;
        Field from = copy.getDeclaredField(f.getName());
        Object fromBase = u.staticFieldBase(from), toBase = u.staticFieldBase(f);
        long fromOff = u.staticFieldOffset(from), toOff = u.staticFieldOffset(f);
        Class<?> t = f.getType();
        if (!t.isPrimitive()) u.putObjectVolatile(toBase, toOff, u.getObjectVolatile(fromBase, fromOff));
        else if (t == long.class || t == double.class) u.putLongVolatile(toBase, toOff, u.getLongVolatile(fromBase, fromOff));
        else if (t == int.class || t == float.class) u.putIntVolatile(toBase, toOff, u.getIntVolatile(fromBase, fromOff));
        else if (t == boolean.class || t == byte.class) u.putByteVolatile(toBase, toOff, u.getByteVolatile(fromBase, fromOff));
        else u.putShortVolatile(toBase, toOff, u.getShortVolatile(fromBase, fromOff));
      }
      LoggerFactory.getInstance().info("Reinitialized {}", c.getName());
    } catch (Exception e) {
      LoggerFactory.getInstance().error("Reinitializing {} failed", c.getName(), e);
    }
  }
}
