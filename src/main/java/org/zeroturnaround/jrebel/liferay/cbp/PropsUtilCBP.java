/*
 * Instruments a Liferay PropsUtil class so that a PropsUtilReloader learns of each configuration
 * source it loads. process chooses a strategy by whether the class declares an _instance field.
 * The singleton form gets the JrPropsUtil methods and a per-instance reloader started in every
 * constructor. The static form gets a static reloader from createStaticReloader, fed from the
 * class initializer. In both forms, put calls in _getConfiguration report per-company sources and
 * the addProperties methods report external Properties; every snippet names the added reloader
 * field, so it is added before any snippet compiles.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.PropsUtilReloader;
import org.zeroturnaround.jrebel.liferay.util.JrPropsUtil;

public class PropsUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("com.germinus.easyconf");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("com.liferay.portal.util");
    cp.importPackage("com.liferay.portal.configuration");
    cp.importPackage("com.liferay.portal.kernel.service");
    cp.importPackage("com.liferay.portal.kernel.model");
    cp.importPackage("com.liferay.portal.kernel.security.auth");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.cbp");

    if (JavassistUtil.hasDeclaredField(ctClass, "_instance")) {
      patchSingletonPropsUtil(cp, ctClass);
    } else {
      patchStaticPropsUtil(cp, ctClass);
    }
  }

  private void patchStaticPropsUtil(ClassPool cp, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private static final " + PropsUtilReloader.class.getName() + " reloader = " + PropsUtilReloader.class.getName()
        + ".createStaticReloader();", ctClass));
    JavassistUtil.removeFinalModifer(ctClass, "_configuration");
    for (CtMethod method : ctClass.getDeclaredMethods("_getConfiguration")) {
      registerCompanySources(method);
    }
    // Runs after the original static initializer has set _configuration and registers its loaded
    // sources; _configuration must implement ConfigurationImplInterface or the cast fails.
    ctClass.getClassInitializer().insertAfter(
        "{" + "  List sources = ((ConfigurationImplInterface)_configuration).getLoadedSources();" + "  reloader.registerSource(sources);" + "}");
    // When _getConfiguration exists and _configuration differs from its result, the added
    // Properties are registered with the current thread's Company. If no such method exists, the
    // condition compiles to the literal false. A null company or a failed lookup falls back to
    // registering without a company, and a failed lookup also logs a warning.
    ctClass.getDeclaredMethod("addProperties", cp.get(new String[] { "java.util.Properties" })).insertAfter(
        "{" + "  if (" + (JavassistUtil.hasDeclaredMethod(ctClass, "_getConfiguration") ? "_configuration != _getConfiguration()" : "false") + ") {" +
            "    try {" + "      long companyId = CompanyThreadLocal.getCompanyId().longValue();" + "      Company comp = CompanyLocalServiceUtil.getCompany(companyId);" +
            "      if (comp != null) {" + "        reloader.registerExternalSource($1, comp);" + "      } else {" + "        reloader.registerExternalSource($1);" + "      }" +
            "    } catch (Exception e) {" + "      LoggerFactory.getLogger(\"Liferay\").warn(\"Company lookup failed with: \" + e);" +
            "      reloader.registerExternalSource($1);" + "    }" + "  } else {" + "    reloader.registerExternalSource($1);" + "  }" + "} ");
    // The (Company, Properties) overload is registered on entry, with the arguments passed to the
    // reloader in reversed order: properties ($2) first, then company ($1).
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "addProperties", new String[] { "com.liferay.portal.kernel.model.Company",
        "java.util.Properties" })) {
      ctClass.getDeclaredMethod("addProperties",
          cp.get(new String[] { "com.liferay.portal.kernel.model.Company", "java.util.Properties" })).insertBefore(
          "{" + "  reloader.registerExternalSource($2, $1);" + "} ");
    }
  }

  private void patchSingletonPropsUtil(ClassPool cp, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrPropsUtil.class.getName()));

    // Replaces the configuration with a fresh ConfigurationImpl for PropsFiles.PORTAL, built with
    // PropsUtil's class loader.
    ctClass.addMethod(CtNewMethod.make("public void jrClearProperties() {" + "  _configuration = new ConfigurationImpl(PropsUtil.class.getClassLoader(), PropsFiles.PORTAL);"
        + "}", ctClass));
    boolean hasGetConfigurationMethod = JavassistUtil.hasDeclaredMethod(cp, ctClass, "_getConfiguration", null);
    // The company argument is ignored; properties go to _getConfiguration() when that method is
    // declared, otherwise straight to _configuration.
    ctClass.addMethod(CtNewMethod.make("public void jrAddProperties(Properties properties, Object company) {"
        + (hasGetConfigurationMethod ? "_getConfiguration()" : "_configuration") + " .addProperties(properties);" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public ConfigurationImpl jrNewConfigurationImpl(ClassLoader cl, String name) {" + "  return new ConfigurationImpl(cl, name);"
        + "}", ctClass));
    boolean hasConfigurationsField = JavassistUtil.hasDeclaredField(ctClass, "_configurations");
    // Without a _configurations field the generated method has an empty body; a null map is
    // skipped.
    ctClass.addMethod(CtNewMethod.make("public void jrClearCompanyProperties() {" + (hasConfigurationsField ? "if (_configurations != null) _configurations.clear();" : "") +
        "}", ctClass));
    // Starts as null and is set only at the end of each constructor, so the code injected into
    // _addProperties and _getConfiguration expects a constructor to have finished first.
    ctClass.addField(CtField.make("private " + PropsUtilReloader.class.getName() + " reloader = null;", ctClass));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Appended to every declared constructor: the reloader is bound to this instance, given the
      // initially loaded sources, and only then started.
      cs[i].insertAfter(
          "{" + "  reloader = new " + PropsUtilReloader.class.getName() + "(this);" + "  List sources = ((ConfigurationImplInterface)_configuration).getLoadedSources();"
              + "  reloader.registerSource(sources);" + "  reloader.start();" + "}");
    }
    for (CtMethod method : ctClass.getDeclaredMethods("_getConfiguration")) {
      registerCompanySources(method);
    }
    ctClass.getDeclaredMethod("_addProperties", cp.get(new String[] { "java.util.Properties" })).insertBefore("{" + "  reloader.registerExternalSource($1);" + "} ");
  }

  /**
   * Every put call in the method is rewritten. After the original put, its second argument is cast
   * to ConfigurationImplInterface and its loaded sources are registered as company sources. A put
   * whose value is not such a configuration would fail the cast at run time.
   */
  private void registerCompanySources(CtMethod configurationMethod) throws CannotCompileException {
    configurationMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
          m.replace("{" + "  $_ = $proceed($$);" + "  List sources = ((ConfigurationImplInterface)$2).getLoadedSources();" + "  reloader.registerCompanySources(sources);" + "}");
        }
      }
    });
  }
}
