/*
 * Rewrites the portal's hook hot-deploy listener with Javassist so that custom JSP hooks are
 * registered on the portal servlet context when a hook deploys and unregistered when it undeploys.
 * Both steps are skipped while LiferayReloader's monitor is active for that context name. process
 * first imports packages so the injected source compiles. It then edits initCustomJspDir,
 * doInvokeDeploy and doInvokeUndeploy, turns XML text reads into trimmed reads, and wraps loaded
 * portal properties. In test mode it also appends an upgrade run. getCachingPolicy keys the cached
 * bytecode on the checks and flag that choose the generated code.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.util.Properties;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.LiferayReloader;
import org.zeroturnaround.jrebel.liferay.util.PropertiesWrapper;

public class HookHotDeployListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * List of initPortalProperties method parameters.
   */
  private static final String[] INIT_PORTAL_PROPERTIES_PARAMS = new String[] {
      "java.lang.String", "java.lang.ClassLoader",
      "com.liferay.portal.kernel.xml.Element" };

  /**
   * Read once when the class loads. It decides whether process appends the upgrade run, and it is
   * also one of the caching flags, so both agree for a given configuration.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * Used both as an import and as a presence check. Importing the class name lets the injected
   * source use the short name UpgradeProcessUtil, and hasClass on it picks the generated upgrade
   * call.
   */
  private static final String KERNEL_UPGRADE_PROCESS_UTIL = "com.liferay.portal.kernel.upgrade.util.UpgradeProcessUtil";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings use short names such as LoggerFactory, MonitorUtil,
    // ServletContextPool, PortalUtil and LiferayHookUtil. Javassist resolves these only through
    // packages imported into this pool, so the imports must come before any replace or insert.
    cp.importPackage("java.util");
    cp.importPackage("com.liferay.portal.kernel.servlet");
    cp.importPackage(KERNEL_UPGRADE_PROCESS_UTIL);
    cp.importPackage("com.liferay.portal.kernel.util");
    cp.importPackage("com.liferay.portal.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.liferay.util");

    // One editor serves both initCustomJspDir and doInvokeDeploy and covers two code shapes: a
    // getCustomJsps call, or construction of a class whose name ends in CustomJspBagImpl. The
    // injected code names servletContextName, servletContext and _customJspBagsMap, so those must
    // be visible where it lands.
    ExprEditor registerAdditionalWebResources = new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if("getCustomJsps".equals(m.getMethodName())) {
          // The original getCustomJsps call moves inside the branch. It runs only when the monitor
          // is inactive for this context name or the name has no entry in _customJspBagsMap, and
          // then only after the hook is registered with the call's third argument.
          // getContextMethodName runs now, while instrumenting, and its result is spliced into the
          // text.
          m.replace(""
            + "{ "
            + " LoggerFactory.getLogger(\"Liferay\").info(\"Trying to replace getCustomJsps call\"); "
            + " if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)"
            + " || !_customJspBagsMap.containsKey(servletContextName)) { "
            + "   RebelServletContext servletContextPortal = (RebelServletContext)ServletContextPool.get(PortalUtil." + getContextMethodName(cp) + "()); "
            + "   servletContextPortal = LiferayHookUtil.unwrap(servletContextPortal); "
            + "   LoggerFactory.getLogger(\"Liferay\").info(\"Register additional web resoruce: {} {} {}\", new Object[] {servletContextPortal, (RebelServletContext)servletContext, $3}); "
            + "   "
            + "   LiferayHookUtil.registerHook(servletContextPortal, (RebelServletContext)servletContext, $3);"
            + "   $proceed($$); "
            + " }"
            + "}");
        }
      }
      
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("CustomJspBagImpl")) {
          // Unlike the getCustomJsps case, the constructor always runs and its result is kept.
          // Only the registration, which uses the constructor's second argument, is skipped while
          // the monitor is active.
          e.replace(""
            + "{ "
            + " $_ = $proceed($$); "
            + " LoggerFactory.getLogger(\"Liferay\").info(\"Trying to replace getCustomJsps call\"); "
            + " if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) { "
            + "   RebelServletContext servletContextPortal = (RebelServletContext)ServletContextPool.get(PortalUtil." + getContextMethodName(cp) + "()); "
            + "   servletContextPortal = LiferayHookUtil.unwrap(servletContextPortal); "
            + "   LoggerFactory.getLogger(\"Liferay\").info(\"Register additional web resoruce: {} {} {}\", new Object[] {servletContextPortal, (RebelServletContext)servletContext, $2}); "
            + "   "
            + "   LiferayHookUtil.registerHook(servletContextPortal, (RebelServletContext)servletContext, $2);"
            + " }"
            + "}");
        }
      }
      
    };
    
    ctClass.getDeclaredMethod("initCustomJspDir").instrument(registerAdditionalWebResources);
    
    CtMethod deploy = ctClass.getDeclaredMethod("doInvokeDeploy");
    deploy.instrument(registerAdditionalWebResources);
    
    // unregister hooks
    CtMethod undeploy = ctClass.getDeclaredMethod("doInvokeUndeploy");
    undeploy.instrument(new ExprEditor() {

      // Javassist visits calls in bytecode order. Once the first destroyCustomJspBag call is seen,
      // values() calls after it are no longer rewritten, while earlier ones already were.
      boolean notFound = true;
      
      public void edit(MethodCall m) throws CannotCompileException {
        
        if ("destroyCustomJspBag".equals(m.getMethodName())) {

          // notFound used to prevent forced destroying in next portion of code
          notFound = false;

          // The hook is unregistered from the unwrapped portal context before the original
          // destroyCustomJspBag call runs, and both are skipped while the monitor is active for
          // this context name.
          m.replace(""
              + "{ "
              + " if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) { "
              + "   RebelServletContext servletContextPortal = (RebelServletContext)ServletContextPool.get(PortalUtil." + getContextMethodName(cp) + "()); "
              + "   servletContextPortal = LiferayHookUtil.unwrap(servletContextPortal); "
              + "   "
              + "   LiferayHookUtil.unregisterHook(servletContextPortal, (RebelServletContext)servletContext);"
              + "   $proceed($$); "
              + " }"
              + "}");
        } else if (notFound && "values".equals(m.getMethodName())) {

          // No destroyCustomJspBag call seen yet: unregister before reading the map values
          m.replace(""
              + "{ "
              + " if ($0.containsKey(\"customJsp\") && !MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) { "
              + "   RebelServletContext servletContextPortal = (RebelServletContext)ServletContextPool.get(PortalUtil." + getContextMethodName(cp) + "()); "
              + "   servletContextPortal = LiferayHookUtil.unwrap(servletContextPortal); "
              + "   LiferayHookUtil.unregisterHook(servletContextPortal, (RebelServletContext)servletContext); "
              + "   "
              + " }"
              + " $_ = $proceed($$);"
              + "}");
        }
      }
    });
    
    // Each elementText or getText call becomes elementTextTrim or getTextTrim on the same receiver
    // with the same arguments; for example, getText() becomes getTextTrim(). The receiver type
    // must declare that method, or replace throws CannotCompileException.
    ExprEditor addTrim = new ExprEditor() {
      
      public void edit(MethodCall m) throws CannotCompileException {
        if ("elementText".equals(m.getMethodName()) || "getText".equals(m.getMethodName())) {
          m.replace("$_ = $0."+ m.getMethodName() + "Trim($$);");
        }
      }
    };
    
    // This runs on doInvokeDeploy after registerAdditionalWebResources, so it sees the code that
    // edit already produced. initCustomJspDir reads the custom JSP folder where it has that method.
    deploy.instrument(addTrim);
    ctClass.getDeclaredMethod("initCustomJspDir").instrument(addTrim);
    
    trackPortalProperties(cp, ctClass);

    if (TEST_MODE) {
      forceUpgradeProcess(cp, ctClass);
    }
  }
  
  /**
   * Prefers the kernel PortalUtil and falls back to the older package. If neither exists, the
   * second NotFoundException propagates to the caller.
   */
  private CtClass getPortalUtilClass(ClassPool cp) throws NotFoundException {
    try {
      return cp.get("com.liferay.portal.kernel.util.PortalUtil");
    }
    catch(NotFoundException e) {
      return cp.get("com.liferay.portal.util.PortalUtil");
    }
  }
  
  /**
   * Returns getServletContextName when PortalUtil declares it, and getPathContext otherwise. The
   * fallback also applies when no PortalUtil class is found, because the exception from
   * getPortalUtilClass is caught here too.
   */
  private final String getContextMethodName(ClassPool cp) {
    try {
      String methodName = "getServletContextName";
      getPortalUtilClass(cp).getDeclaredMethod(methodName);
      return methodName;
    }
    catch(NotFoundException e) {
      return "getPathContext";
    }
  }
  
  private void trackPortalProperties(ClassPool cp, CtClass ctClass) throws Exception {
    // Wrap the loaded portal properties so their source can be tracked
    CtMethod initMethod = ctClass.getDeclaredMethod("initPortalProperties", cp.get(INIT_PORTAL_PROPERTIES_PARAMS));
    // These locals carry the arguments of the latest getConfiguration call to later getProperties
    // calls within the same invocation.
    initMethod.addLocalVariable("_jrConfName", cp.get("java.lang.String"));
    initMethod.addLocalVariable("_jrConfCl", cp.get("java.lang.ClassLoader"));
    // Both start null, so a getProperties call reached before any getConfiguration call proceeds
    // unwrapped.
    initMethod.insertBefore("{"
        + "  _jrConfCl = null;"
        + "  _jrConfName = null;"
        + "}");
    initMethod.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getConfiguration".equals(m.getMethodName())) {
          // Records the first argument as the class loader and the second as the configuration
          // name, once the call has returned.
          m.replace("{"
              + "  $_ = $proceed($$);"
              + "  _jrConfCl = $1;"
              + "  _jrConfName = $2;"
              + "}");
        } else if ("getProperties".equals(m.getMethodName())) {
          // Any getProperties call in the method is matched by name. Its result is wrapped with
          // the recorded loader and name only when both were set.
          m.replace("if (_jrConfCl != null && _jrConfName != null) {"
              + "  $_ = new " + PropertiesWrapper.class.getName() + "($proceed($$), _jrConfCl, _jrConfName); "
              + "} else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
      
    }
);
  }
  
  private void forceUpgradeProcess(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Add UpgradeProcessUtil.upgradeProcess(int, List) if it was absent
    CtMethod initPortalProperties = JavassistUtil.getDeclaredMethod(ctClass, "initPortalProperties", new String[]{
        String.class.getName(), ClassLoader.class.getName(), Properties.class.getName(), Properties.class.getName()});
    // A one-element array lets the anonymous editor set the flag. This pass only scans calls and
    // replaces nothing.
    final boolean[] callsInitUpgradeProcesses = {false};
    initPortalProperties.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("initUpgradeProcesses".equals(m.getMethodName())) {
          callsInitUpgradeProcesses[0] = true;
        }
      }
    });
    // This targets the four-argument initPortalProperties overload, not the three-argument one
    // used for property tracking. Code is appended only when that overload makes no
    // initUpgradeProcesses call of its own.
    if (!callsInitUpgradeProcesses[0]) {
      // $2 is the class loader and $4 the second Properties argument. The upgrade runs only when
      // the build number or the upgrade.processes key is present. Up to 6.2 the portal's own
      // UpgradeProcessUtil takes the class names and the class loader.
      String upgrade = JavassistUtil.hasClass(cp, KERNEL_UPGRADE_PROCESS_UTIL)
          ? "    List upgradeProcesses = UpgradeProcessUtil.initUpgradeProcesses($2, upgradeProcessClassNames);"+
            "    UpgradeProcessUtil.upgradeProcess(GetterUtil.getInteger($4.getProperty(\"release.info.build.number\")), upgradeProcesses);"
          : "    com.liferay.portal.upgrade.UpgradeProcessUtil.upgradeProcess(GetterUtil.getInteger($4.getProperty(\"release.info.build.number\")), upgradeProcessClassNames, $2);";
      // insertAfter places this code at the method's normal return, after the original body has
      // finished.
      initPortalProperties.insertAfter(""+
        "{"+
        "  if ($4.containsKey(\"release.info.build.number\") || $4.containsKey(\"upgrade.processes\")) {"+
        "    String[] upgradeProcessClassNames = StringUtil.split($4.getProperty(\"upgrade.processes\"));"+
        "    LoggerFactory.getLogger(\"Liferay\").trace(\"Upgrade process class names: {}\", Arrays.toString(upgradeProcessClassNames));"+
        upgrade +
        "  }"+
        "}"
      );
    }
  }
  
  /**
   * The cached bytecode depends on which PortalUtil and UpgradeProcessUtil packages exist and on
   * the test flag, so all are part of the key.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
        JavassistUtil.hasClass(cp, "com.liferay.portal.kernel.util.PortalUtil"),
        TEST_MODE,
        JavassistUtil.hasClass(cp, KERNEL_UPGRADE_PROCESS_UTIL)
    });
  }
  
}
