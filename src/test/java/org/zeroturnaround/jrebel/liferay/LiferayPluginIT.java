package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.zeroturnaround.javarebel.stub.Agent;

/**
 * J1: the agent starts the plugin where Liferay is, and only there.
 */
public class LiferayPluginIT {

  @Test
  public void patchesLiferayClassesWhereLiferayIs() throws Exception {
    Class<?> listener = Class.forName("com.liferay.portal.deploy.hot.HookHotDeployListener");

    assertEquals(Arrays.asList("HookHotDeployListenerCBP", "HotDeployListenerCBP"), Agent.patchesOf(listener));
    assertEquals(Boolean.TRUE, Agent.isActiveIn(listener.getClassLoader()));
  }

  @Test
  public void staysInactiveInALoaderWithoutLiferay() throws Exception {
    // ServletContextUtil of 6.2.1 is patched where the plugin is active, but this loader lacks
    // HookHotDeployListener.
    ClassLoader loader = Jars.alone("portal-service-6.2.1");
    Class<?> util = Class.forName("com.liferay.portal.kernel.servlet.ServletContextUtil", false, loader);

    assertEquals(Boolean.FALSE, Agent.isActiveIn(loader));
    assertTrue(Agent.patchesOf(util).isEmpty());
  }
}
