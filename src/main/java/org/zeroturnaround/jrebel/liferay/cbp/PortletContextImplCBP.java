/*
 * Adds JrPortletFacesContextWrapper to PortletContextImpl, with a jrUnwrap method that returns the
 * servlet context the portlet context holds.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.portlet.JrPortletFacesContextWrapper;

/**
 * Exposes the servlet context of a PortletContextImpl through JrPortletFacesContextWrapper.jrUnwrap.
 */
public class PortletContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added method reads the _servletContext field, so the patched class must declare it or
    // the source fails to compile.
    CBPs.process(cp, ctClass).addInterface(JrPortletFacesContextWrapper.class)
        .addMethod("public Object jrUnwrap() { return _servletContext; }");
  }
}
