package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the filter's context with ThemeCssReloader on init, and regenerates a monitored css
 * whose sources changed instead of serving the filter's cache file.
 */
public class DynamicCSSFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    ctClass.getDeclaredMethod("init").insertBefore("{"
        + "  ServletContext jrContext = $1.getServletContext();"
        + "  ThemeCssReloader.addToServletContext((RebelServletContext) jrContext, jrContext.getContextPath());"
        + "}");
    regenerateDirtyCss(ctClass.getDeclaredMethod("getDynamicContent"), "requestPath", ctClass.getName());
  }

  /**
   * In a filter method with the locals contextPath, cacheDataFile and the named request path, the
   * resource's last-modified time is taken as Long.MAX_VALUE while the css is monitored and
   * dirty, so the cache file counts as stale; writing the cache file resets the css.
   */
  static void regenerateDirtyCss(CtMethod method, final String pathLocal, final String filterClass) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getLastModified".equals(m.getMethodName()) && "java.net.URLConnection".equals(m.getClassName())) {
          m.replace("{"
              + "  if (ThemeCssReloader.isContextMonitored(contextPath, " + pathLocal + ")"
              + "      && ThemeCssReloader.isDirty(contextPath, " + pathLocal + ", " + filterClass + ".class)) {"
              + "    $_ = Long.MAX_VALUE;"
              + "  } else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        } else if ("write".equals(m.getMethodName()) && m.getClassName().endsWith(".FileUtil")) {
          m.replace("{"
              + "  $proceed($$);"
              + "  if ((Object) $1 == cacheDataFile) ThemeCssReloader.reset(contextPath, " + pathLocal + ");"
              + "}");
        }
      }
    });
  }
}
