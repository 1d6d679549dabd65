package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.liferay.LiferayReloader;

/**
 * Links the custom JSP folder of a hook into the portal servlet context when its bag is
 * initialized, unless the reloader's monitor for that context is active.
 */
public class CustomJspBagRegistryUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.liferay.portal.kernel.servlet");
    cp.importPackage("com.liferay.portal.kernel.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    // initCustomJspBag(String contextId, String contextName, CustomJspBag bag) is an instance
    // method in early versions and static later; the source below fits both.
    ctClass.getDeclaredMethod("initCustomJspBag").insertAfter(""
        + "if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + $1)) {"
        + "  Object jrHookContext = ServletContextPool.get($1);"
        + "  if (jrHookContext instanceof RebelServletContext) {"
        + "    RebelServletContext jrPortalContext = LiferayHookUtil.unwrap("
        + "        (RebelServletContext) ServletContextPool.get(PortalUtil.getServletContextName()));"
        + "    LiferayHookUtil.registerHook(jrPortalContext, (RebelServletContext) jrHookContext, $3.getCustomJspDir());"
        + "  }"
        + "}");
  }
}
