/*
 * Makes the portlet context bridge implement JrPortletFacesContextWrapper by adding jrUnwrap.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.portlet.JrPortletFacesContextWrapper;

public class PortletContextBridgeLiferayImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
        throws Exception {

    ctClass.addInterface(cp.get(JrPortletFacesContextWrapper.class.getName()));

    // jrUnwrap returns the wrappedPortletContext field. The class must declare that field, or make
    // throws CannotCompileException.
    ctClass.addMethod(CtNewMethod.make(""
        + "public Object jrUnwrap() { "
        + " return wrappedPortletContext;"
        + "}",
        ctClass));
    
  }

}
