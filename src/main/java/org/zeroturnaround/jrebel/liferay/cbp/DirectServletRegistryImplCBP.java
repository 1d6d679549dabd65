package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Times a JSP by the file in the rebel sources of its context, hook sources included, so an
 * edited hook JSP is seen as changed. Where no rebel source holds the file, Liferay's own time is
 * used.
 */
public class DirectServletRegistryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "getFileLastModified",
        new String[] { String.class.getName(), "javax.servlet.Servlet" });
    if (m == null) return;

    m.insertBefore("{"
        + "  Object jrContext = $2.getServletConfig().getServletContext();"
        + "  if (jrContext instanceof RebelServletContext) {"
        + "    long jrLastModified = LiferayHookUtil.getFileLastModified($1, LiferayHookUtil.unwrap((RebelServletContext) jrContext));"
        + "    if (jrLastModified != -1) return jrLastModified;"
        + "  }"
        + "}");
  }
}
