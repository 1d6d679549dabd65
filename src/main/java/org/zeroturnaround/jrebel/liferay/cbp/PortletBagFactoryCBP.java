/*
 * Rewrites the given class's bytecode with Javassist. Inside create, each newConfigurationAction
 * call is wrapped so that a portlet bag already pooled under the portlet's root id supplies
 * portletInstance before the call goes ahead. When the class also declares
 * getResourceBundleInputStream, its getResourceAsStream calls are wrapped as well.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.util.ClassLoaderResourceInputStream;

public class PortletBagFactoryCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The replacement source names PortletBag and PortletBagPool without qualification, so this
    // import must come before instrument compiles it.
    cp.importPackage("com.liferay.portal.kernel.portlet");

    ctClass.getDeclaredMethod("create").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newConfigurationAction".equals(m.getMethodName())) {
          // portlet and portletInstance must resolve inside create; with no pooled bag,
          // portletInstance keeps its value and $proceed($$) runs the original call unchanged.
          m.replace("{  PortletBag portletBag = PortletBagPool.get(portlet.getRootPortletId());  if (portletBag!= null){     portletInstance = portletBag.getPortletInstance();   }  $_ = $proceed($$);}");
        }
      }
    });

    // Language bundle streams remember their class loader and resource name, so
    // LiferayResourceBundle can watch the file; a null stream stays null, as the lookup loops on it.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getResourceBundleInputStream")) {
      ctClass.getDeclaredMethod("getResourceBundleInputStream").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResourceAsStream".equals(m.getMethodName())) {
            // $0 is the class loader the call targets and $1 the resource name.
            m.replace("{ $_ = $proceed($$); if ($_ != null) { $_ = new " + ClassLoaderResourceInputStream.class.getName() + "($0, $1, $_); } }");
          }
        }
      });
    }
  }
}
