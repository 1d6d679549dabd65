/*
 * In processFilter, each call to the filter's own getLastModified is replaced. The replacement
 * takes the request path below the context path and asks ThemeCssReloader whether that css is
 * monitored and dirty; if so, -1 is answered, otherwise the original call runs.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Sends no 304 for a monitored css that is dirty: its last-modified time is taken as unknown.
 */
public class HeaderFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    final String filterClass = ctClass.getName();
    ctClass.getDeclaredMethod("processFilter").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls declared on this filter class are matched, so getLastModified on any other
        // type is left alone.
        if ("getLastModified".equals(m.getMethodName()) && filterClass.equals(m.getClassName())) {
          // $1 is the request; e.g. URI /my-theme/css/main.css with context path /my-theme gives
          // jrPath /css/main.css.
          m.replace("{"
              + "  String jrContextPath = $1.getContextPath();"
              + "  String jrPath = $1.getRequestURI().substring(jrContextPath.length());"
              + "  if (ThemeCssReloader.isContextMonitored(jrContextPath, jrPath)"
              + "      && ThemeCssReloader.isDirty(jrContextPath, jrPath, " + filterClass + ".class)) {"
              + "    $_ = -1L;"
              + "  } else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
  }
}
