package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Gives FormTag a String getter for action where it has none, so the JSP property action is the
 * String setter whichever order the two setters come in.
 */
public class FormTagCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getAction")) return;

    ctClass.addMethod(CtNewMethod.make("public String getAction() { return _action; }", ctClass));
  }
}
