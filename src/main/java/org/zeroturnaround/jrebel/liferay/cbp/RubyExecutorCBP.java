package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * When DynamicCSSUtilCBP has put the theme's source folders and a dependency set into the
 * inputs, the Sass script also loads imports from those folders and reports every file that it
 * imported into the set. Other scripts run unchanged.
 */
public class RubyExecutorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Input key of the String[] of folders that Sass looks in first.
   */
  public static final String THEME_PATHS = "jrThemePaths";

  /**
   * Input key of the Set that receives the imported file names.
   */
  public static final String DEPENDENCIES = "jrDependencies";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("doEval").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("runScriptlet".equals(m.getMethodName()) && "(Ljava/lang/String;)Ljava/lang/Object;".equals(m.getSignature())) {
          m.replace("{"
              + "  if (inputObjects != null && inputObjects.containsKey(\"" + THEME_PATHS + "\")"
              + "      && inputObjects.containsKey(\"" + DEPENDENCIES + "\")) {"
              + "    $1 = " + RubyExecutorCBP.class.getName() + ".addThemePaths($1);"
              + "  }"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }

  /**
   * The Sass script with the theme folders put first in its load_paths and, after it has
   * rendered, each imported file name added to the dependency set.
   */
  public static String addThemePaths(String script) {
    return script.replace("engine = Sass::Engine.new(",
        "load_paths = $" + THEME_PATHS + ".to_a + load_paths\nengine = Sass::Engine.new(")
        + "\nengine.dependencies.each { |dependency| $" + DEPENDENCIES + ".add(dependency.options[:filename]) }\n";
  }
}
