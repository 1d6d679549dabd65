/*
 * Instruments the portal's hot-deploy listener so that resources read during a plugin deploy are
 * passed to LiferayReloader.registerResource. Each call also passes a per-listener map, the
 * listener and the deploy event. Covered sources are looked-up URLs, configuration names, friendly
 * URL route files, opened streams, language files and a portlet marker. process only delegates to
 * processResources. doInvokeUndeploy drops the map entry for the event's servlet context unless
 * the monitor is active for that context name. Optional methods are probed in try blocks, and
 * failures are logged at trace level.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import com.liferay.portal.kernel.deploy.hot.HotDeployEvent;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.liferay.LiferayPlugin;
import org.zeroturnaround.jrebel.liferay.LiferayReloader;

public class HotDeployListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix(LiferayPlugin.PRODUCT_PREFIX);
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    processResources(cp, cl, ctClass);
  }

  public void processResources(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // One map per listener instance. Entries are dropped on an undeploy outside a redeploy, keyed by
    // the servlet context of the event.
    ctClass.addField(CtField.make("private final Map __reloader = Collections.synchronizedMap(new WeakIdentityHashMap());",
            ctClass));

    CtMethod deploy = ctClass.getDeclaredMethod("doInvokeDeploy");
    
    CtClass eventType = cp.getCtClass(HotDeployEvent.class.getName());
    
    deploy.addLocalVariable("__event", eventType);
    // The event is copied into a local at entry so each replacement below can pass it on. $1 is
    // doInvokeDeploy's first argument.
    deploy.insertBefore("{"
        + "  __event = $1;"
        + "}");
    
    deploy.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResource".equals(m.getMethodName())) {
          // Registers the URL that getResource returns, passing it on even when it is null.
          m.replace("{"
              + "  $_ = $proceed($$);"
              + "  " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, $_);"
              + "}");
        } else if("getConfiguration".equals(m.getMethodName())) {
          // For getConfiguration, the second argument is registered, not the returned
          // configuration.
          m.replace("{"
              + "  $_ = $proceed($$);"
              + "  " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, $2);"
              + "}");
        } else if ("create".equals(m.getMethodName())){
          // Every call named create is matched. When it returns non-null and its first argument
          // has friendly URL routes, that path is resolved through the event's context class
          // loader and the URL is registered.
          m.replace("{  "
              + " $_ = $proceed($$);  "
              + " if ($_ != null && $1.getFriendlyURLRoutes() != null) { "
              + "    " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, __event.getContextClassLoader().getResource($1.getFriendlyURLRoutes())); "
              + "  } "
              + "}");
        } else if("getResourceAsStream".equals(m.getMethodName())) {
          // Register the resource behind the opened stream
          m.replace("{  "
              + " $_ = $proceed($$);  "
              + " URL u = $0.getResource($1);  "
              + " " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, u);"
              + "}");
        }
      }
      
    });

    CtMethod undeploy = ctClass.getDeclaredMethod("doInvokeUndeploy");
    
    // Runs before the original undeploy body. The undeploy of LiferayReloader's own redeploy keeps
    // the reloader, so the deploy after it registers into the same one.
    undeploy.insertBefore("if (!MonitorUtil.isActive(" + LiferayReloader.class.getName() + ".MONITOR + $1.getServletContextName()))"
        + "  __reloader.remove($1.getServletContext());");

    try {
      // Used only as a presence probe. When the method exists, deploy registers the marker string
      // portlet at its normal return; any failure here, including from insertAfter, is only
      // logged.
      ctClass.getDeclaredMethod("processPortletProperties");
      deploy.insertAfter("{"
          + "  " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, \"portlet\");"
          + "}");
    } catch(Exception e) {
      log.trace("processPortletProperties: {}", e.getMessage());
    }
    
    try {
      CtMethod initLanguageProperties = ctClass.getDeclaredMethod("initLanguageProperties");

      // Change this method to accept HotDeployEvent
      initLanguageProperties.addParameter(eventType);
      initLanguageProperties.addLocalVariable("__event", eventType);
      // addParameter appended the event as the last parameter, so its index equals the new
      // parameter count. A method that took two arguments now takes three and gets __event = $3.
      initLanguageProperties.insertBefore("__event = $" + initLanguageProperties.getParameterTypes().length + ";");
      initLanguageProperties.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Register the URL whose stream is opened
          if ("openStream".equals(m.getMethodName())) {
            // $0 is the URL being opened; it is registered once the stream is open.
            m.replace("{"
                     + "  $_ = $proceed($$);"
                     + "  " + LiferayReloader.class.getName() + ".registerResource(__reloader, this, __event, $0);"
                     + "}");
          }
        }
      });  
      // initLanguageProperties now takes one more argument, so every call to it in doInvokeDeploy,
      // matched by name, gets the deploy event appended. Without this, the callers would no longer
      // match the rewritten method.
      deploy.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (initLanguageProperties.getName().equals(m.getMethodName())) {
            m.replace("{$_ = $proceed($$, __event);}");
          }
        }
      });
    } catch(NotFoundException e) {
      log.trace("initLanguageProperties: {}", e.getMessage());
    }
    
  }
  
}
