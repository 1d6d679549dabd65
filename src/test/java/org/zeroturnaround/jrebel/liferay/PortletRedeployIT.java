/*
 * Checks what Liferay's portlet deployment does to portlet instances and configs when a webapp is
 * reloaded. The portlet instance and config factories are replaced by objects from Webapp.standIn
 * that append each called method's name to the static cleared list. The test deploys a portlet.xml
 * through PortletLocalServiceImpl.initWAR several times and compares the recorded calls. Deploys
 * made while the webapp's reload monitor is entered count as a reload; the monitor is exited in
 * finally. Last, it checks that PortletBagFactory reuses a pooled portlet instance.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.liferay.portal.kernel.portlet.PortletBag;
import com.liferay.portal.kernel.portlet.PortletBagPool;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.model.ModelHints;
import com.liferay.portal.model.ModelHintsUtil;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.service.impl.PortletLocalServiceImpl;
import com.liferay.portal.xml.SAXReaderImpl;
import com.liferay.portlet.PortletBagFactory;
import com.liferay.portlet.PortletConfigFactory;
import com.liferay.portlet.PortletConfigFactoryUtil;
import com.liferay.portlet.PortletInstanceFactory;
import com.liferay.portlet.PortletInstanceFactoryUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Field;
import com.liferay.portal.deploy.hot.PortletHotDeployListener;
import com.liferay.portal.kernel.deploy.hot.HotDeployEvent;
import com.liferay.portal.kernel.javadoc.JavadocManager;
import com.liferay.portal.kernel.javadoc.JavadocManagerUtil;
import com.liferay.portal.kernel.servlet.DirectServletRegistry;
import com.liferay.portal.kernel.servlet.DirectServletRegistryUtil;

import javax.portlet.GenericPortlet;

import org.junit.Test;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * J3: what a redeploy does to the portlets of a webapp.
 */
public class PortletRedeployIT {

  /**
   * An empty portlet class. Together with OtherPortlet it lets a deploy change only the portlet
   * class.
   */
  public static class HelloPortlet extends GenericPortlet {
  }

  public static class OtherPortlet extends GenericPortlet {
  }

  /**
   * Shared by the recording handlers below. The first assertion needs it to be empty when the test
   * starts, and the test clears it before each later step.
   */
  static final List<String> cleared = new ArrayList<String>();

  /**
   * Builds a descriptor with one portlet. Its name is wrapped in newlines and spaces, and its
   * class and greeting init-param are chosen by the caller.
   */
  static String portletXml(String portletClass, String param) {
    return "<?xml version=\"1.0\"?>\n<portlet-app xmlns=\"http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd\" version=\"2.0\">\n"
        + "  <portlet>\n    <portlet-name>\n      hello\n    </portlet-name>\n"
        + "    <portlet-class>" + portletClass + "</portlet-class>\n"
        + "    <init-param><name>greeting</name><value>" + param + "</value></init-param>\n"
        + "  </portlet>\n</portlet-app>";
  }

  List<Portlet> initWar(PortletLocalServiceImpl service, Webapp webapp, String portletClass, String param) {
    // The array is positional: the portlet.xml text, a null entry, an empty liferay-portlet-app
    // document and an empty web-app document. The name and servlet context come from the Webapp.
    return service.initWAR(webapp.name, webapp.context, new String[] {
        portletXml(portletClass, param), null, "<liferay-portlet-app/>", "<web-app/>" }, null);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void redeployKeepsPortletsUnlessTheirDefinitionChanged() throws Exception {
    RedeployIT.standInServices();
    new SAXReaderUtil().setSAXReader(new SAXReaderImpl());
    // Every ModelHints method that returns int answers 255; all other methods answer null.
    new ModelHintsUtil().setModelHints(Webapp.standIn(ModelHints.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getReturnType() == int.class ? 255 : null;
      }
    }));
    // The same handler serves both factories, so the list holds their calls in the order they were
    // made. Every call returns null.
    InvocationHandler record = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        cleared.add(method.getName());
        return null;
      }
    };
    new PortletInstanceFactoryUtil().setPortletInstanceFactory(Webapp.standIn(PortletInstanceFactory.class, record));
    new PortletConfigFactoryUtil().setPortletConfigFactory(Webapp.standIn(PortletConfigFactory.class, record));
    Webapp webapp = new Webapp("hello-portlet");
    PortletLocalServiceImpl service = new PortletLocalServiceImpl();
    service.setPortletLocalService(service);

    // The indented portlet name reaches Liferay trimmed. A first deploy clears the new instance.
    List<Portlet> portlets = initWar(service, webapp, HelloPortlet.class.getName(), "hi");
    // The name "\n      hello\n    " arrives trimmed as "hello" and is joined with "_WAR_" and the
    // webapp name into hello_WAR_hello-portlet.
    assertEquals("hello_WAR_hello-portlet", portlets.get(0).getPortletId());
    assertEquals(Arrays.asList("clear", "clear", "destroy"), cleared);

    // During a reload the instance stays while the class and the String init params stay.
    MonitorUtil.enter(LiferayReloader.MONITOR + webapp.name);
    try {
      cleared.clear();
      initWar(service, webapp, HelloPortlet.class.getName(), "hi");
      // Same class and same init param: only destroy is recorded, with no clear.
      assertEquals(Arrays.asList("destroy"), cleared);

      cleared.clear();
      initWar(service, webapp, HelloPortlet.class.getName(), "hello");
      // Only the greeting changed from hi to hello, and clear is recorded again.
      assertEquals(Arrays.asList("clear", "destroy"), cleared);

      cleared.clear();
      initWar(service, webapp, OtherPortlet.class.getName(), "hello");
      // Only the class changed, with the same param, and clear is recorded again.
      assertEquals(Arrays.asList("clear", "destroy"), cleared);

      // Undeploying the portlets leaves them alone.
      Field deployed = PortletHotDeployListener.class.getDeclaredField("_portlets");
      deployed.setAccessible(true);
      PortletHotDeployListener listener = new PortletHotDeployListener();
      new JavadocManagerUtil().setJavadocManager(Webapp.standIn(JavadocManager.class, record));
      new DirectServletRegistryUtil().setDirectServletRegistry(Webapp.standIn(DirectServletRegistry.class, record));
      ((Map<String, List<Portlet>>) deployed.get(listener)).put(webapp.name, Arrays.asList(Webapp.standIn(Portlet.class, record)));
      cleared.clear();
      listener.invokeUndeploy(new HotDeployEvent(webapp.context, getClass().getClassLoader()));
      // Only two recorded calls reach the recording objects while undeploying under the monitor.
      assertEquals(Arrays.asList("unload", "clearServlets"), cleared);
    } finally {
      // Exited in finally, so a failed assertion does not leave the webapp marked as reloading for
      // other tests.
      MonitorUtil.exit(LiferayReloader.MONITOR + webapp.name);
    }

    // A new bag for a pooled portlet gets the pooled portlet instance.
    final javax.portlet.Portlet pooled = new HelloPortlet();
    // The pool key is the root portlet id. The pooled bag answers getPortletInstance with the
    // pooled portlet and null to everything else.
    PortletBagPool.put(portlets.get(0).getRootPortletId(), Webapp.standIn(PortletBag.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("getPortletInstance") ? pooled : null;
      }
    }));
    PortletBagFactory factory = new PortletBagFactory();
    factory.setClassLoader(getClass().getClassLoader());
    factory.setServletContext(webapp.context);
    factory.setWARFile(true);
    // assertSame needs the very same object, so a newly made HelloPortlet would fail.
    assertSame(pooled, factory.create(portlets.get(0)).getPortletInstance());
  }
}
