/*
 * Rewrites getLastModified(ServletContext, String, boolean) when the class declares it, and
 * otherwise leaves the class unchanged. An added helper reads a connection's last-modified time,
 * then opens and closes its input stream. Every openConnection result in the method passes through
 * that helper into a new local, _lastMod. Later URLConnection.getLastModified calls then return
 * _lastMod instead of asking the connection again.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContextUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {
 
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "getLastModified", new String[] { "javax.servlet.ServletContext", "java.lang.String", boolean.class.getName() });
    if (m == null) {
      return;
    }
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    
    // The time is read before the stream is opened, and the stream is closed in finally. An
    // IOException from close is swallowed, while failures from getLastModified or getInputStream
    // still propagate.
    ctClass.addMethod(CtNewMethod.make(
      "private static long getLastModifiedAndClose(URLConnection conn) {" +
      "  InputStream stream = null;" +
      "  try {" +
      "    long last = conn.getLastModified();" +
      "    stream = conn.getInputStream();" +
      "    return last;" +
      "  } finally {" +
      "    try {" +
      "      if (stream != null) {" +
      "         stream.close();" +
      "       }" +
      "    } catch (IOException ex) {" +
      "    }" +
      "  }" +
      "}", ctClass));

    // The local must exist before instrument runs, because both replacement snippets refer to it
    // by name.
    m.addLocalVariable("_lastMod", cp.get(long.class.getName()));

    m.instrument(new ExprEditor() {
      public void edit(MethodCall mCall) throws CannotCompileException {
        // Matches openConnection on any receiver type; $_ keeps the original connection as the
        // call's result.
        if(mCall.getMethodName().equals("openConnection")) {
          mCall.replace("$_ = $proceed($$);" +
          		"_lastMod = getLastModifiedAndClose($_);");
        } else if ("java.net.URLConnection".equals(mCall.getClassName()) && mCall.getMethodName().equals("getLastModified")) {
          mCall.replace("$_ = _lastMod;");
        }
      }
    });
  }
}
