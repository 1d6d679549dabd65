/*
 * Rewrites the processed class's doInvokeUndeploy so that each destroyPortlet call inside it runs
 * only while no monitor is active for LiferayReloader.MONITOR plus servletContextName.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.liferay.LiferayReloader;

/**
 * PortletHotDeployListener byte code patcher. Skips portlet destruction on undeploy while the
 * context is monitored.
 */
public class PortletHotDeployListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the short name MonitorUtil in the injected source resolve when Javassist
    // compiles it.
    cp.importPackage("com.liferay.portal.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // If doInvokeUndeploy is not declared, Javassist throws NotFoundException out of process.
    ctClass.getDeclaredMethod("doInvokeUndeploy").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("destroyPortlet".equals(m.getMethodName())) {
          // $proceed($$) makes the original call with its original arguments, and
          // servletContextName must be visible in doInvokeUndeploy for this source to compile.
          m.replace("{  if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) {" +
          "    $proceed($$);" + "  }" + "}");
        }
      }
    });
  }
}
