/*
 * Rewrites a Liferay portlet local service class with Javassist as it is loaded. At the start of
 * initWAR and initEAR, each XML string in their String[] argument is replaced by its
 * XMLFormatter.format result. Inside initWAR, clear calls and destroy calls (except destroy on
 * PortletConfigFactoryUtil) run only while the LiferayReloader monitor for the servlet context
 * name is inactive. In the portlet XML reading method, the model's CSS, JavaScript and class lists
 * are emptied before setTimestamp or setPortletApp. The portlet instance is cleared when the
 * portlet class or a String init parameter changes.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import com.liferay.portal.kernel.plugin.PluginPackage;
import com.liferay.portal.kernel.xml.Element;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.LiferayPlugin;
import org.zeroturnaround.jrebel.liferay.LiferayReloader;
import org.zeroturnaround.jrebel.liferay.util.XMLFormatter;

public class PortletLocalServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Used only while instrumenting; the injected snippets build their own Logger at run time.
   */
  private static final Logger log = LoggerFactory.getInstance().productPrefix(LiferayPlugin.PRODUCT_PREFIX);

  /**
   * The imported packages let the source strings below use unqualified names such as Logger,
   * LoggerFactory, MonitorUtil and PortletInstanceFactoryUtil.
   */
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("com.liferay.portlet");
    cp.importPackage("com.liferay.portal.kernel.portlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Javassist's getDeclaredMethod throws when the name is absent, so both initWAR and initEAR
    // must exist or processing stops before any change is made.
    CtMethod initWarMethod = ctClass.getDeclaredMethod("initWAR");
    CtMethod initEARMethod = ctClass.getDeclaredMethod("initEAR");
    // In the four-argument initWAR (String, ServletContext, String[], PluginPackage), the XML
    // array is the third parameter ($3), and initEAR's array is taken as $2; otherwise they are $2
    // and $1. Both jakarta and javax ServletContext names are checked, and either one selects the
    // first branch.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "initWAR", new String[] {
        String.class.getName(), "jakarta.servlet.ServletContext", String[].class.getName(),
        "com.liferay.portal.kernel.plugin.PluginPackage" })
        || JavassistUtil.hasDeclaredMethod(cp, ctClass, "initWAR", new String[] {
            String.class.getName(), "javax.servlet.ServletContext", String[].class.getName(),
            "com.liferay.portal.kernel.plugin.PluginPackage" })) {
      formatXmlFiles(initWarMethod, "$3");
      formatXmlFiles(initEARMethod, "$2");
    } else {
      formatXmlFiles(initWarMethod, "$2");
      formatXmlFiles(initEARMethod, "$1");
    }

    // Each replacement wraps the original call in a guard keyed by LiferayReloader.MONITOR
    // concatenated with servletContextName, so the call is skipped while that monitor is active.
    initWarMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches a clear call on any receiver type, not only one class.
        if ("clear".equals(m.getMethodName())) {
          m.replace("{"
              + "  if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) {"
              + "    $proceed($$);" + "  }" + "}");
        } else if ("destroy".equals(m.getMethodName())
            && !"com.liferay.portlet.PortletConfigFactoryUtil".equals(m.getClassName())) {
          m.replace("{"
              + "  if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + servletContextName)) {"
              + "    $proceed($$);" + "  }" + "}");
        }
      }
    });

    // If no signature matches, the initWAR and initEAR changes above stay in place, and only the
    // XML reading method is left untouched.
    CtMethod readPortletXmlMethod = findReadPortletXmlMethod(cp, ctClass);
    if (readPortletXmlMethod == null) {
      log.error("Cannot instrument PortletLocalServiceImpl, method '_readPortletXML' not found!");
      return;
    }

    readPortletXmlMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The lists are emptied just before the call so that portletModel holds no earlier entries
        // when setTimestamp or setPortletApp runs.
        if ("setTimestamp".equals(m.getMethodName()) || "setPortletApp".equals(m.getMethodName())) {
          try {
            m.replace("{"
                + "  portletModel.getAssetRendererFactoryClasses().clear();"
                + "  portletModel.getCustomAttributesDisplayClasses().clear();"
                + "  portletModel.getWorkflowHandlerClasses().clear();"
                + "  portletModel.getHeaderPortalCss().clear();"
                + "  portletModel.getHeaderPortletCss().clear();"
                + "  portletModel.getHeaderPortalJavaScript().clear();"
                + "  portletModel.getHeaderPortletJavaScript().clear();"
                + "  portletModel.getFooterPortalCss().clear();"
                + "  portletModel.getFooterPortletCss().clear();"
                + "  portletModel.getFooterPortalJavaScript().clear();"
                + "  portletModel.getFooterPortletJavaScript().clear();"
                + "  $proceed($$);"
                + "}");
          } catch (CannotCompileException e) {
            // Fallback for when the first snippet fails to compile, for example when the model
            // type lacks getAssetRendererFactoryClasses, getCustomAttributesDisplayClasses or
            // getWorkflowHandlerClasses; only the eight header and footer lists are cleared.
            m.replace("{"
                + "  portletModel.getHeaderPortalCss().clear();"
                + "  portletModel.getHeaderPortletCss().clear();"
                + "  portletModel.getHeaderPortalJavaScript().clear();"
                + "  portletModel.getHeaderPortletJavaScript().clear();"
                + "  portletModel.getFooterPortalCss().clear();"
                + "  portletModel.getFooterPortletCss().clear();"
                + "  portletModel.getFooterPortalJavaScript().clear();"
                + "  portletModel.getFooterPortletJavaScript().clear();" + "  $proceed($$);" + "}");
          }
        } else if ("setPortletClass".equals(m.getMethodName())) {
          // If this snippet does not compile, setPortletClass is left unchanged and only a trace
          // message is logged.
          try {
            // The instance is cleared only when a class was already set and the new name differs.
            // Setting "A" when the model has null does nothing, "A" over "A" does nothing, and "B"
            // over "A" clears the instance and then sets "B".
            m.replace("{"
                + "  if (portletModel.getPortletClass() != null && !portletModel.getPortletClass().equals($1)) {"
                + "    Logger log = LoggerFactory.getInstance().productPrefix(\"Liferay\");"
                + "    if (log.isTraceEnabled()) {"
                + "      log.trace(\"Reinit portlet class for '\" + servletContextName + \" old=\" + portletModel.getPortletClass() + \" new=\" + $1);"
                + "    }"
                + "    PortletInstanceFactoryUtil.clear(portletModel);"
                + "  }"
                + "  $proceed($$);"
                + "}");
          } catch (CannotCompileException e) {
            // skip adding interruption
            if (log.isTraceEnabled()) log.trace("setPortletClass: " + e.getMessage());
          }
        } else if ("put".equals(m.getMethodName())) {
          // initParam - interrupt only if params updated
          try {
            // Every put call in the method is rewritten. jrOld is the model's value before the
            // call (Liferay may fill a fresh map and set it on the model afterwards). For example,
            // putting "x" over "x" clears nothing, while putting "x" over "y" or over no entry
            // clears the instance; non-String values never clear it.
            m.replace("{"
                + "  Object jrOld = portletModel.getInitParams().get($1);"
                + "  $_ = $proceed($$);"
                + "  if ($2 != null && $2 instanceof String && !$2.equals(jrOld)){"
                + "    Logger log = LoggerFactory.getInstance().productPrefix(\"Liferay\");"
                + "    if (log.isTraceEnabled()) {"
                + "      log.trace(\"Reinit portlet param for '\" + servletContextName + \" old=\" + jrOld + \" new=\" + $2);"
                + "    }"
                + "    PortletInstanceFactoryUtil.clear(portletModel);"
                + "  }"
                + "}");
          } catch (CannotCompileException e) {
            // skip adding interruption
            if (log.isTraceEnabled()) log.trace("put: " + e.getMessage());
          }
        }
      }
    });
  }

  /**
   * The code is inserted at method entry, so the body sees the formatted strings. Elements are
   * overwritten in the caller's own array, and the snippet expects that array parameter to be
   * non-null.
   */
  private static void formatXmlFiles(CtMethod initMethod, String xmlArray) throws CannotCompileException {
    initMethod
        .insertBefore("{" + "  String[] xmls = " + xmlArray    + ";" + "  for (int i = 0; i < xmls.length; i++) {" + "    xmls[i] = "
            + XMLFormatter.class.getName() + ".format(xmls[i]);" + "  }" + "}");
  }

  /**
   * Each lookup receives the result found so far, and the candidates run from top to bottom. They
   * cover the readPortletXML and _readPortletXML names and the PortletApp types from
   * com.liferay.portal.kernel.model and com.liferay.portal.model. The last candidate is given as
   * Class objects, not type names. If nothing matches, m stays null, which process handles.
   */
  private static CtMethod findReadPortletXmlMethod(ClassPool cp, CtClass ctClass) {
    CtMethod m = null;
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "readPortletXML", new String[] { String.class.getName(),
        PluginPackage.class.getName(), "com.liferay.portal.kernel.model.PortletApp", "com.liferay.portal.kernel.xml.Element",
        Map.class.getName(), Set.class.getName() });
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "readPortletXML", new String[] { String.class.getName(),
        PluginPackage.class.getName(), "com.liferay.portal.kernel.model.PortletApp", "com.liferay.portal.kernel.xml.Element",
        Map.class.getName() });
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "_readPortletXML", new String[] { String.class.getName(),
        Map.class.getName(), PluginPackage.class.getName(), "com.liferay.portal.model.PortletApp", Set.class.getName(),
        Element.class.getName() });
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "_readPortletXML", new String[] { String.class.getName(),
        Map.class.getName(), PluginPackage.class.getName(), "com.liferay.portal.model.PortletApp", Set.class.getName(), long.class.getName(),
        Element.class.getName() });
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "_readPortletXML", new String[] { String.class.getName(),
        "javax.servlet.ServletContext", String.class.getName(), Map.class.getName(), List.class.getName(), PluginPackage.class.getName() });
    m = JavassistUtil.getFirstExistingMethod(m, cp, ctClass, "_readPortletXML", new Class[] { String.class, String.class, Map.class,
        List.class, PluginPackage.class });
    return m;
  }
}
