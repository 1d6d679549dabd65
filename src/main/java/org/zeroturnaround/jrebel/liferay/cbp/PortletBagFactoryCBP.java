package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PortletBagFactoryCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.liferay.portal.kernel.portlet");

    CtMethod m = ctClass.getDeclaredMethod("create");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newConfigurationAction".equals(m.getMethodName())) {
          // Before each newConfigurationAction call in create, portletInstance is swapped for the
          // instance held in the pooled bag of the root portlet, if one exists; the original call
          // then runs with its own arguments and result.
          m.replace("{  PortletBag portletBag = PortletBagPool.get(portlet.getRootPortletId());  if (portletBag!= null){     portletInstance = portletBag.getPortletInstance();   }  $_ = $proceed($$);}");
        }
      }
    });
  }
}
