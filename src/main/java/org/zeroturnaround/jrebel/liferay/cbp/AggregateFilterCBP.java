package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Regenerates a monitored css whose sources changed instead of serving the filter's cache file,
 * as DynamicCSSFilterCBP does.
 */
public class AggregateFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    DynamicCSSFilterCBP.regenerateDirtyCss(ctClass.getDeclaredMethod("getContent"), "resourcePath", ctClass.getName());
  }
}
