/*
 * Checks the plugin's remaining processors with the agent at its default settings. One test reads
 * FormTag's action bean property through a loader that links the plugin against Liferay 6.0.6. One
 * fires a request at a MainServlet whose config returns a webapp context, and expects the struts
 * processor attributes to be removed. One checks that FileUtil and BaseAutoDeployListener get no
 * processors.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.servlet.MainServlet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;

import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.stub.Agent;

/**
 * J10 and J9's default: the remaining processors, where the agent runs at info level without the
 * test hacks.
 */
public class ProcessorsIT {

  @Test
  public void formTagActionIsAlwaysTheStringSetter() throws Exception {
    Class<?> formTag = Jars.withPlugin("util-taglib-6.0.6", "portal-service-6.0.6").loadClass("com.liferay.taglib.aui.FormTag");
    // Both the getter's return type and the setter's parameter type must be String, so the
    // introspector has to pair the String accessors.
    for (PropertyDescriptor property : Introspector.getBeanInfo(formTag).getPropertyDescriptors()) {
      if (property.getName().equals("action")) {
        assertEquals(String.class, property.getReadMethod().getReturnType());
        assertEquals(String.class, property.getWriteMethod().getParameterTypes()[0]);
      }
    }
  }

  @Test
  public void mainServletDropsItsStrutsProcessorsBeforeReloadChecks() throws Exception {
    final Webapp portal = new Webapp("main");
    MainServlet servlet = new MainServlet();
    // GenericServlet's private config field is set directly, so the servlet is never initialised.
    Field config = GenericServlet.class.getDeclaredField("config");
    config.setAccessible(true);
    // Every ServletConfig method, including getServletContext, returns the portal webapp's
    // context.
    config.set(servlet, Webapp.standIn(ServletConfig.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return portal.context;
      }
    }));
    portal.attributes.put("PORTLET_STRUTS_PROCESSOR", "portlet processor");
    portal.attributes.put("org.apache.struts.action.REQUEST_PROCESSOR", "processor");
    RequestIntegrationFactory.fireRequest();
    // One request must remove both processor attributes. The remaining map is the failure message.
    assertTrue(portal.attributes.toString(), portal.attributes.isEmpty());
  }

  @Test
  public void traceAndTestHackProcessorsAreLeftOut() throws Exception {
    // Both the patch list and the processor list must be empty.
    assertTrue(Agent.patchesOf(FileUtil.class).isEmpty());
    assertTrue(IntegrationFactory.getProcessors("com.liferay.portal.kernel.deploy.auto.BaseAutoDeployListener").isEmpty());
  }
}
