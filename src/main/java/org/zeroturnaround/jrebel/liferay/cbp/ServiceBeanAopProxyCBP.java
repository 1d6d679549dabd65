package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.JrAdvisedSupportAdapter;

/**
 * Exposes the Spring AdvisedSupport behind a ServiceBeanAopProxy. Where _advisedSupport holds
 * Liferay's kernel AdvisedSupport, that is an AdvisedSupportAdapter patched by
 * AdvisedSupportAdapterCBP, and the answer comes from it.
 */
public class ServiceBeanAopProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String KERNEL_ADVISED_SUPPORT = "com.liferay.portal.kernel.spring.aop.AdvisedSupport";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField field = JavassistUtil.getDeclaredField(ctClass, "_advisedSupport");
    if (field == null) return;

    boolean springField = "Lorg/springframework/aop/framework/AdvisedSupport;".equals(field.getFieldInfo2().getDescriptor());
    CBPs.process(cp, ctClass).addInterface(JrAdvisedSupportAdapter.class)
        .addMethod("public org.springframework.aop.framework.AdvisedSupport unwrap() { return "
            + (springField ? "_advisedSupport" : "((" + JrAdvisedSupportAdapter.class.getName() + ") _advisedSupport).unwrap()")
            + "; }");
  }

  /**
   * The added method depends on whether the kernel AdvisedSupport exists.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] { KERNEL_ADVISED_SUPPORT });
  }
}
