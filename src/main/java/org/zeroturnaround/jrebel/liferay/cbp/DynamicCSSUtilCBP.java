/*
 * Patches Liferay's Sass css utility in two methods that ThemeCssReloader ties together. In
 * parseSass, the lookup of the cached css URL answers null while the css is monitored and dirty,
 * so the cached result is not used. In _parseSass, each eval call gets the theme folders and a
 * fresh dependency set in its inputs, which RubyExecutorCBP reads under the same keys, and
 * afterwards the files the compile imported are recorded for that css.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Compiles a monitored css afresh while it is dirty instead of reading Sass's cached result, hands
 * Sass the theme's source folders, and records the files that the css imported.
 */
public class DynamicCSSUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    // The class name is passed into the replacement source as utilClass.class, so isDirty is told
    // which class is asking.
    final String utilClass = ctClass.getName();
    ctClass.getDeclaredMethod("parseSass").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // _getCacheResourceURL(servletContext, request, resourcePath)
        if ("_getCacheResourceURL".equals(m.getMethodName())) {
          // $2 and $3 are the request and resource path of the replaced call; only this call is
          // replaced, and every other call in parseSass stays as it was.
          m.replace("{"
              + "  if (ThemeCssReloader.isContextMonitored($2.getContextPath(), $3)"
              + "      && ThemeCssReloader.isDirty($2.getContextPath(), $3, " + utilClass + ".class)) {"
              + "    $_ = null;"
              + "  } else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
    ctClass.getDeclaredMethod("_parseSass").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // eval(allowedClasses, inputObjects, outputNames, script, ...)
        if ("eval".equals(m.getMethodName())) {
          // The source uses _parseSass's own variables servletContext, request and resourcePath by
          // name, so the method must have them under those names. A new set is made per eval call,
          // so the imports of one compile never mix with another's.
          m.replace("{"
              + "  Set jrDependencies = new HashSet();"
              + "  $2.put(\"" + RubyExecutorCBP.THEME_PATHS + "\", ThemeCssReloader.remapThemePath((RebelServletContext) servletContext, $2));"
              + "  $2.put(\"" + RubyExecutorCBP.DEPENDENCIES + "\", jrDependencies);"
              + "  $_ = $proceed($$);"
              + "  ThemeCssReloader.updateDependencies(request.getContextPath(), resourcePath, jrDependencies);"
              + "}");
        }
      }
    });
  }
}
