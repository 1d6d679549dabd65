package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.JrAdvisedSupportAdapter;

/**
 * Exposes the Spring AdvisedSupport that Liferay's AdvisedSupportAdapter wraps. Classes without
 * _advisedSupport are left unchanged.
 */
public class AdvisedSupportAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "_advisedSupport")) return;

    // The class imports Liferay's own AdvisedSupport, so Spring's type is written out in full.
    CBPs.process(cp, ctClass).addInterface(JrAdvisedSupportAdapter.class)
        .addMethod("public org.springframework.aop.framework.AdvisedSupport unwrap() { return _advisedSupport; }");
  }
}
