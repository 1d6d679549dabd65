/*
 * The first test follows one hook through its life: the portal times a JSP, the hook is deployed,
 * its JSP edited, the hook reloaded under the reloader's monitor and finally undeployed, checking
 * the JSP's time and the portal's rebel sources at each step. It shares the portal webapp of
 * RedeployIT and sets the static registries ServletContextPool and DirectServletRegistryUtil. The
 * second test checks that CustomJspBagRegistryUtilCBP patches the registry in two later portal
 * builds.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.deploy.hot.HookHotDeployListener;
import com.liferay.portal.kernel.deploy.hot.HotDeployEvent;
import com.liferay.portal.kernel.servlet.DirectServletRegistryUtil;
import com.liferay.portal.kernel.servlet.ServletContextPool;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.plugin.PluginPackageImpl;
import com.liferay.portal.servlet.DirectServletRegistryImpl;
import com.liferay.portal.util.FileImpl;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.stub.Agent;

/**
 * J4: the JSPs of a hook are served from the hook's sources.
 */
public class HookIT {

  @Test
  public void hookJspsAreServedFromTheHookSources() throws Exception {
    RedeployIT.standInServices();
    new FileUtil().setFile(new FileImpl());
    DirectServletRegistryImpl registry = new DirectServletRegistryImpl();
    new DirectServletRegistryUtil().setDirectServletRegistry(registry);
    Webapp portal = RedeployIT.portal;
    // The pooled portal context is a proxy over the real one, as Liferay's ProxyUtil makes them.
    URLClassLoader kernel = new URLClassLoader(new java.net.URL[] { Jars.jar("com.liferay.portal.kernel-146.0.1") });
    // The handler's constructor is not public, so it is opened with setAccessible; it gets the
    // interface, a plain Object and the real portal context.
    Constructor<?> handler = kernel.loadClass("com.liferay.portal.kernel.util.ProxyUtil$DelegateInvocationHandler")
        .getDeclaredConstructor(Class.class, Object.class, Object.class);
    handler.setAccessible(true);
    ServletContextPool.put("portal", (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ServletContext.class, RebelServletContext.class }, (InvocationHandler) handler.newInstance(ServletContext.class, new Object(), portal.context)));

    Webapp hook = new Webapp("my-hook");
    // The hook folder is made a rebel source of the hook context, which lets the deployment link
    // the hook's JSPs into the portal context.
    ServletIntegrationFactory.getInstance().addRebelSource((RebelServletContext) hook.context, hook.dir);
    // The custom-jsp-dir value sits indented on its own lines, and the deployment must still find
    // /META-INF/custom_jsps.
    hook.write("WEB-INF/liferay-hook.xml", "<hook>\n  <custom-jsp-dir>\n    /META-INF/custom_jsps\n  </custom-jsp-dir>\n</hook>");
    File jsp = hook.write("META-INF/custom_jsps/html/view.jsp", "hook");
    HotDeployEvent event = new HotDeployEvent(hook.context, getClass().getClassLoader());
    event.setPluginPackage(new PluginPackageImpl("test/my-hook/1.0/war"));

    // The portal has timed a JSP before the hook is deployed.
    Method lastModified = DirectServletRegistryImpl.class.getDeclaredMethod("getFileLastModified", String.class, Servlet.class);
    lastModified.setAccessible(true);
    // Any call on this config returns the portal context, and any call on the servlet returns the
    // config, so getServletConfig().getServletContext() gives the portal context.
    final ServletConfig config = Webapp.standIn(ServletConfig.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return RedeployIT.portal.context;
      }
    });
    Servlet servlet = Webapp.standIn(Servlet.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return config;
      }
    });
    // This first call times the JSP before the hook exists.
    lastModified.invoke(registry, "/html/view.jsp", servlet);
    HookHotDeployListener listener = new HookHotDeployListener();
    listener.invokeDeploy(event);

    // The portal times the JSP by the hook's file, which it copied.
    assertEquals(jsp.lastModified(), lastModified.invoke(registry, "/html/view.jsp", servlet));
    // jsp.lastModified() reads the disk again, so after the edit the expected value is the edited
    // file's time.
    hook.write("META-INF/custom_jsps/html/view.jsp", "edited");
    assertEquals(jsp.lastModified(), lastModified.invoke(registry, "/html/view.jsp", servlet));
    // The hook JSP was also copied into the portal folder.
    assertTrue(new File(portal.dir, "html/view.jsp").exists());

    // A reload keeps the hook registered, once, and its JSPs in place.
    MonitorUtil.enter(LiferayReloader.MONITOR + hook.name);
    // Under the monitor, undeploy then deploy is a reload; the portal must end with two rebel
    // sources, its own and the hook's, not three.
    try {
      listener.invokeUndeploy(event);
      listener.invokeDeploy(event);
    } finally {
      MonitorUtil.exit(LiferayReloader.MONITOR + hook.name);
    }
    assertEquals(2, ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) portal.context).length);
    assertTrue(new File(portal.dir, "html/view.jsp").exists());
    assertEquals(jsp.lastModified(), lastModified.invoke(registry, "/html/view.jsp", servlet));

    // Once the hook is gone, the portal's own file times the JSP again.
    listener.invokeUndeploy(event);
    // Once the hook is undeployed, getRebelSources answers null rather than an empty array.
    assertNull(ServletIntegrationFactory.getInstance().getRebelSources((RebelServletContext) portal.context));
    // With no rebel source holding the file, Liferay's own time is used, which comes from the copy
    // in the portal folder.
    assertEquals(new File(portal.dir, "html/view.jsp").lastModified(), lastModified.invoke(registry, "/html/view.jsp", servlet));
  }

  @Test
  public void customJspBagRegistryIsPatchedInLaterPortals() throws Exception {
    // Each row lists the jars of one portal build: a 3.0.0 build with the registry API, and a
    // 93.0.0 build with the OSGi jars.
    String[][] portals = { { "com.liferay.portal.impl-3.0.0", "com.liferay.portal.kernel-3.0.0", "com.liferay.registry.api-1.0.0" },
        { "com.liferay.portal.impl-93.0.0", "com.liferay.portal.kernel-146.0.1", "osgi.core-6.0.0", "org.osgi.util.tracker-1.5.4" } };
    for (String[] jars : portals) {
      ClassLoader loader = Jars.withPlugin(jars);
      Class<?> registry = Class.forName("com.liferay.portal.deploy.hot.CustomJspBagRegistryUtil", false, loader);
      registry.getDeclaredMethods();
      // In each build the registry class must carry exactly one patch,
      // CustomJspBagRegistryUtilCBP.
      assertEquals(java.util.Arrays.asList("CustomJspBagRegistryUtilCBP"), Agent.patchesOf(registry));
    }
  }
}
