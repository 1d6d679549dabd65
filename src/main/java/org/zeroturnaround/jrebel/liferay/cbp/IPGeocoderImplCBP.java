package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Defers loading the geo IP database, which activation would download when it is missing, to the
 * first getIPInfo call. activate and modified only keep their properties; getIPInfo runs the
 * original _init or configure call with them while _lookupService is still null. A class whose
 * activate makes neither call is left unchanged.
 */
public class IPGeocoderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    final String[] init = new String[1];
    ExprEditor findInit = new ExprEditor() {
      @Override
      public void edit(MethodCall m) {
        if (("_init".equals(m.getMethodName()) || "configure".equals(m.getMethodName()))
            && ctClass.getName().equals(m.getClassName())) {
          init[0] = m.getMethodName();
        }
      }
    };
    CtMethod[] activate = ctClass.getDeclaredMethods("activate");
    for (CtMethod m : activate) {
      m.instrument(findInit);
    }
    if (init[0] == null) return;

    ctClass.addField(CtField.make("private java.util.Map jrProperties;", ctClass));
    ExprEditor keepProperties = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (init[0].equals(m.getMethodName()) && ctClass.getName().equals(m.getClassName())) {
          m.replace("jrProperties = $1;");
        }
      }
    };
    for (CtMethod m : activate) {
      m.instrument(keepProperties);
    }
    for (CtMethod m : ctClass.getDeclaredMethods("modified")) {
      m.instrument(keepProperties);
    }
    ctClass.getDeclaredMethod("getIPInfo").insertBefore(
        "if (_lookupService == null && jrProperties != null) { " + init[0] + "(jrProperties); }");
  }
}
