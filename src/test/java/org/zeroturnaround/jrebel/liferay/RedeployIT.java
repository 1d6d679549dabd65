/*
 * Checks that a layout template webapp is redeployed through LayoutTemplateHotDeployListener on
 * the first request after its descriptor changes. standInServices is shared with other tests. It
 * installs objects from Webapp.standIn in Liferay's static holders: a portal with fixed names and
 * paths, an Http that splits query strings and reads file URLs, and a bean locator that serves the
 * beans map. That map holds a layout template service which records each call in calls, noting
 * whether the reload monitor is active. The test deploys once, edits the descriptor, fires
 * requests and counts the calls.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.deploy.hot.LayoutTemplateHotDeployListener;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.deploy.hot.DependencyManagementThreadLocal;
import com.liferay.portal.kernel.deploy.hot.HotDeployEvent;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.model.LayoutTemplate;
import com.liferay.portal.service.LayoutTemplateLocalService;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portal.util.PropsImpl;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.xml.SAXReaderImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * J2: a plugin webapp is redeployed through its hot deploy listener on the first request after a
 * file that the listener read changes.
 */
public class RedeployIT {

  /** The layout template service calls that the listener made, with the monitor state. */
  static final List<String> calls = new ArrayList<String>();

  /**
   * Created on the first standInServices call and kept for all later calls.
   */
  static Webapp portal;

  /** The Liferay services that PortalBeanLocatorUtil finds, by name. */
  static final Map<Object, Object> beans = new HashMap<Object, Object>();

  /**
   * Safe to call more than once: each call installs the services again, while portal, calls and
   * beans persist across calls.
   */
  static void standInServices() throws Exception {
    if (portal == null) portal = new Webapp("portal");
    new com.liferay.portal.kernel.util.PropsUtil().setProps(new PropsImpl());
    // A thread-local switch, so it is off only for the thread that runs the test.
    DependencyManagementThreadLocal.setEnabled(false);
    PortalClassLoaderUtil.setClassLoader(RedeployIT.class.getClassLoader());
    new PortalUtil().setPortal(Webapp.standIn(Portal.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // getJsSafePortletId returns its argument unchanged. getPortalWebDir returns the portal
        // folder with a trailing slash, getServletContextName returns "portal" and getPathContext
        // returns "". Every other method returns null.
        if (method.getName().equals("getJsSafePortletId")) return args[0];
        if (method.getName().equals("getPortalWebDir")) return portal.dir.getPath() + "/";
        return method.getName().equals("getServletContextName") ? "portal" : method.getName().equals("getPathContext") ? "" : null;
      }
    }));
    new UnsecureSAXReaderUtil().setSAXReader(new SAXReaderImpl());
    new HttpUtil().setHttp(Webapp.standIn(Http.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getName().equals("getParameterMap")) {
          Map<String, String[]> parameters = new HashMap<String, String[]>();
          // For example, "a=1&b=2" becomes {a=[1], b=[2]}. A pair without "=" throws
          // ArrayIndexOutOfBoundsException.
          for (String pair : ((String) args[0]).split("&")) parameters.put(pair.split("=")[0], new String[] { pair.split("=")[1] });
          return parameters;
        }
        if (!method.getName().equals("URLtoString")) return null;
        // Only file URLs work here, because Paths.get(URI) needs one. The content is decoded as
        // UTF-8.
        return new String(Files.readAllBytes(Paths.get(((URL) args[0]).toURI())), "UTF-8");
      }
    }));
    final LayoutTemplateLocalService layoutTemplates = Webapp.standIn(LayoutTemplateLocalService.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // The suffix marks calls made while the monitor named LiferayPluginReloadlayouts is
        // entered.
        calls.add(method.getName() + (MonitorUtil.isActive("LiferayPluginReloadlayouts") ? " while reloading" : ""));
        // init fails when the first descriptor text contains "broken", which the last step uses.
        if (method.getName().equals("init") && ((String[]) args[2])[0].contains("broken")) throw new IllegalArgumentException("broken");
        // Every call returns one layout template that answers TRUE to each boolean method.
        return Collections.singletonList(Webapp.standIn(LayoutTemplate.class, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
          }
        }));
      }
    });
    beans.put(LayoutTemplateLocalService.class.getName(), layoutTemplates);
    PortalBeanLocatorUtil.setBeanLocator(Webapp.standIn(BeanLocator.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Beans are looked up by the first argument. A call with no arguments gets null.
        return args == null ? null : beans.get(args[0]);
      }
    }));
  }

  @Test
  public void redeploysOnTheRequestAfterAReadFileChanges() throws Exception {
    standInServices();
    Webapp webapp = new Webapp("layouts");
    webapp.write("WEB-INF/liferay-layout-templates.xml", "<layout-templates/>");
    new LayoutTemplateHotDeployListener().invokeDeploy(new HotDeployEvent(webapp.context, getClass().getClassLoader()));
    assertEquals(Collections.singletonList("init"), calls);

    RequestIntegrationFactory.fireRequest();
    // A request without an edit adds no calls.
    assertEquals("no change, no redeploy", 1, calls.size());

    webapp.write("WEB-INF/liferay-layout-templates.xml", "<layout-templates></layout-templates>");
    RequestIntegrationFactory.fireRequest();
    // An edit is redeployed as an uninstall followed by an init, both under the monitor.
    assertEquals(java.util.Arrays.asList("init", "uninstallLayoutTemplate while reloading", "init while reloading"), calls);

    // A redeploy that fails before the listener reads anything keeps watching the old files.
    webapp.failGetResource = true;
    webapp.write("WEB-INF/liferay-layout-templates.xml", "<layout-templates/>");
    RequestIntegrationFactory.fireRequest();
    webapp.write("WEB-INF/liferay-layout-templates.xml", "<layout-templates></layout-templates>");
    RequestIntegrationFactory.fireRequest();
    assertEquals("init while reloading", calls.get(calls.size() - 1));
    // Two edits take the count from 3 to 6, and the last call is still an init under the monitor.
    assertEquals(6, calls.size());

    // A redeploy that fails after reading the file keeps one reloader: the next edit redeploys once.
    webapp.write("WEB-INF/liferay-layout-templates.xml", "<broken/>");
    RequestIntegrationFactory.fireRequest();
    webapp.write("WEB-INF/liferay-layout-templates.xml", "<layout-templates/>");
    RequestIntegrationFactory.fireRequest();
    // From 6 to 10 calls across the failing edit and the one after it.
    assertEquals(10, calls.size());
  }
}
