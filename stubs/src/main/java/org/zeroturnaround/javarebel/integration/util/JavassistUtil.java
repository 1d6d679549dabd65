/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

/** Look-ups that answer null or false where Javassist would throw. */
public class JavassistUtil {
  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return methods(ctClass, name).length > 0;
  }

  private static CtMethod[] methods(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethods(name);
    } catch (NotFoundException e) {
      return new CtMethod[0];
    }
  }

  /** Null parameter types match any method of that name. */
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] parameterTypes) {
    return parameterTypes == null ? hasDeclaredMethod(ctClass, name) : getDeclaredMethod(ctClass, name, parameterTypes) != null;
  }

  /** The method with exactly these parameter types (Java names, "[L...;" arrays too), or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    StringBuilder params = new StringBuilder("(");
    for (String type : parameterTypes) {
      params.append(type.startsWith("[") ? type.replace('.', '/') : Descriptor.of(type));
    }
    params.append(')');
    for (CtMethod m : methods(ctClass, name)) {
      if (m.getSignature().startsWith(params.toString())) return m;
    }
    return null;
  }

  /** Returns found when it is not null, else the method with these parameter types, or null. */
  public static CtMethod getFirstExistingMethod(CtMethod found, ClassPool cp, CtClass ctClass, String name, String[] parameterTypes) {
    return found != null ? found : getDeclaredMethod(ctClass, name, parameterTypes);
  }

  public static CtMethod getFirstExistingMethod(CtMethod found, ClassPool cp, CtClass ctClass, String name, Class<?>[] parameterTypes) {
    String[] names = new String[parameterTypes.length];
    for (int i = 0; i < names.length; i++) names[i] = parameterTypes[i].getName();
    return getFirstExistingMethod(found, cp, ctClass, name, names);
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) {
    CtField field = getDeclaredField(ctClass, fieldName);
    if (field != null) field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
  }
}
