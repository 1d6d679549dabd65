package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the faces I18N bundle drop its message cache on every lookup, so edited messages are
 * seen. Classes without cacheHashMap are left unchanged.
 */
public class I18NCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "cacheHashMap")) return;

    ctClass.getDeclaredMethod("handleGetObject").insertBefore("cacheHashMap = null;");
  }
}
