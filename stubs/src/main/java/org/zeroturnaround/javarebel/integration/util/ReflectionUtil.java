/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtil {
  /** Calls the no-argument method of that name, private or inherited ones included. */
  public static Object invoke(Object target, String name) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == 0) return call(m, target, new Object[0]);
      }
    }
    throw new IllegalArgumentException("No method " + name + "() in " + target.getClass());
  }

  /** Calls the static method of that name whose parameters take the arguments. */
  public static Object invokeStaticByArgs(Class<?> c, String name, Object[] args) {
    for (Method m : c.getDeclaredMethods()) {
      if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
        return call(m, null, args);
      }
    }
    throw new IllegalArgumentException("No static method " + name + " in " + c + " for the arguments");
  }

  /** The field of that name in the class or a superclass, made accessible; null when none. */
  public static Field getDeclaredField(Class<?> c, String name) {
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  /** The constructor with these parameters, made accessible; null when none. */
  public static Constructor<?> getDeclaredConstructor(Class<?> c, Class<?>[] parameterTypes) {
    try {
      Constructor<?> constructor = c.getDeclaredConstructor(parameterTypes);
      constructor.setAccessible(true);
      return constructor;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length) return false;
    for (int i = 0; i < types.length; i++) {
      Object arg = args[i];
      if (arg == null ? types[i].isPrimitive() : !box(types[i]).isInstance(arg)) return false;
    }
    return true;
  }

  private static Class<?> box(Class<?> type) {
    if (!type.isPrimitive()) return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == char.class) return Character.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    return type == short.class ? Short.class : Byte.class;
  }

  private static Object call(Method m, Object target, Object[] args) {
    try {
      m.setAccessible(true);
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
