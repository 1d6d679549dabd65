/*
 * After each put call in newBundle, attaches the stored bundle to its URL through
 * MiscIntegrationFactory with a UTF-8 content provider. When the class pool can find
 * UTF8Control$CachedResourceBundle, the snippet first unwraps such a value to its inner bundle.
 * Otherwise the check is left out of the source so that it never names the missing class.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.EncodingAwareResourceBundleContentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UTF8ControlCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    final boolean usingCachedResourceBundle = cp.getOrNull("com.liferay.portal.kernel.language.UTF8Control$CachedResourceBundle") != null;
    ctClass.getDeclaredMethod("newBundle").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
            // The put runs first. Its key ($1) is then cast to URL and its value, after any
            // unwrapping, to PropertyResourceBundle; values of other types fail these casts at run
            // time.
            m.replace("$_ = $proceed($$);" +
                "Object jrResourceBundle = $2;" +
                (usingCachedResourceBundle ? "if (jrResourceBundle instanceof com.liferay.portal.kernel.language.UTF8Control$CachedResourceBundle) " +
                    " jrResourceBundle = ((com.liferay.portal.kernel.language.UTF8Control$CachedResourceBundle) jrResourceBundle).getResourceBundle();" : "") +
                "MiscIntegrationFactory.getInstance().attachUrl((java.util.PropertyResourceBundle) jrResourceBundle, (java.net.URL) $1, new " +
                    EncodingAwareResourceBundleContentProvider.class.getName() + "(\"UTF-8\"));");
        }
      }
    });

  }

  /**
   * The result is cached by the same nested class lookup that process uses to choose between the
   * two snippet forms.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] { "com.liferay.portal.kernel.language.UTF8Control$CachedResourceBundle"});
  }
}
