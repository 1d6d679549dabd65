package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Each MainServlet registers itself as a before-reload check that removes the cached Struts
 * request processors from its servlet context, so they are built again from the current
 * configuration. Only classes that override getRequestProcessor are changed.
 */
public class MainServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getRequestProcessor")) return;

    cp.importPackage("javax.servlet");
    cp.importPackage("org.apache.struts");
    cp.importPackage("org.apache.struts.config");
    // WebKeys is in portal-impl's util package up to 6.2 and in the kernel's from 7.0.
    cp.importPackage("com.liferay.portal.util");
    cp.importPackage("com.liferay.portal.kernel.util");

    CBPs.process(cp, ctClass).importClass(ReloaderFactory.class)
        .addInterface(Runnable.class)
        .addMethod("public void run() {"
            + "  if (getServletConfig() == null) return;"
            + "  ServletContext servletContext = getServletContext();"
            + "  servletContext.removeAttribute(WebKeys.PORTLET_STRUTS_PROCESSOR);"
            + "  ModuleConfig moduleConfig = (ModuleConfig) servletContext.getAttribute(Globals.MODULE_KEY);"
            + "  servletContext.removeAttribute(Globals.REQUEST_PROCESSOR_KEY + (moduleConfig == null ? \"\" : moduleConfig.getPrefix()));"
            + "}")
        .insertAfterLeafCtors("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
  }
}
