/*
 * Checks that edited Liferay properties are seen after the next request. Portal-ext values are
 * read through PropsUtil from a loader built by withPlugin, which puts the folder before the
 * portal jar. Older and newer configuration classes are loaded and counted for patches. Hook
 * properties go through HookHotDeployListener.initPortalProperties, after services from RedeployIT
 * and cache pools are set up. A PropsUtilReloader with a recording JrPropsUtil shows how each
 * company-file edit is applied. The hookLoader field keeps the hook's loader reachable while the
 * reloader holds it only weakly.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.configuration.ConfigurationFactoryImpl;
import com.liferay.portal.configuration.ConfigurationImpl;
import com.liferay.portal.deploy.hot.HookHotDeployListener;
import com.liferay.portal.kernel.cache.MultiVMPool;
import com.liferay.portal.kernel.cache.MultiVMPoolUtil;
import com.liferay.portal.kernel.cache.PortalCache;
import com.liferay.portal.kernel.cache.SingleVMPool;
import com.liferay.portal.kernel.cache.SingleVMPoolUtil;
import com.liferay.portal.kernel.configuration.ConfigurationFactoryUtil;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;
import com.liferay.portal.util.PropsUtil;
import com.liferay.portal.util.PropsValues;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.stub.Agent;
import org.zeroturnaround.jrebel.liferay.util.JrPropsUtil;
import org.zeroturnaround.jrebel.liferay.util.PropertiesWrapper;

/**
 * J5: edited portal properties are seen after the next request.
 */
public class PropsIT {

  static Object configuration(Class<?> propsUtil) throws Exception {
    Field instance = ReflectionUtil.getDeclaredField(propsUtil, "_instance");
    Field configuration = ReflectionUtil.getDeclaredField(propsUtil, "_configuration");
    // If no _instance field is found, _configuration is read as a static field by passing null.
    // Otherwise it is read from the singleton.
    return configuration.get(instance == null ? null : instance.get(null));
  }

  @Test
  public void editedPortalExtValueIsSeenAfterTheNextRequest() throws Exception {
    Webapp classes = new Webapp("classes");
    classes.write("portal-ext.properties", "jr.test.key=one");
    // The folder is listed before the portal jar, so portal-ext.properties is found there first.
    URLClassLoader loader = Jars.withPlugin(classes.dir.getPath(), "portal-impl-6.2.5");
    Class<?> props = loader.loadClass("com.liferay.portal.util.PropsUtil");
    Method get = props.getMethod("get", String.class);
    assertEquals("one", get.invoke(null, "jr.test.key"));

    Object before = configuration(props);
    RequestIntegrationFactory.fireRequest();
    // assertSame: a request without an edit must leave the very same configuration object.
    assertSame("nothing changed, nothing reloaded", before, configuration(props));

    classes.write("portal-ext.properties", "jr.test.key=two");
    RequestIntegrationFactory.fireRequest();
    // One edit plus one request is enough for the new value to show.
    assertEquals("two", get.invoke(null, "jr.test.key"));

    Object sources = configuration(props).getClass().getMethod("getLoadedSources").invoke(configuration(props));
    // Called by reflection because the class comes from another loader. File.toURI ends an
    // existing directory with "/", so the expected text looks like
    // file:/…/classes/portal-ext.properties.
    assertTrue(sources.toString(), sources.toString().contains(classes.dir.toURI() + "portal-ext.properties"));
  }

  @Test
  public void otherConfigurationShapesArePatched() throws Exception {
    // 6.0.6 reads each configuration through EasyConf, which is refreshed on every read.
    Webapp classes = new Webapp("classes");
    classes.write("jrtest.properties", "jr.test.key=one");
    ClassLoader loader = Jars.withPlugin(classes.dir.getPath(), "portal-impl-6.0.6", "portal-service-6.0.6");
    java.lang.reflect.Constructor<?> configuration = loader.loadClass("com.liferay.portal.configuration.ConfigurationImpl")
        .getConstructor(ClassLoader.class, String.class);
    Method get = configuration.getDeclaringClass().getMethod("get", String.class);
    // The name "jrtest" selects jrtest.properties from the folder, and each read uses a new
    // ConfigurationImpl.
    assertEquals("one", get.invoke(configuration.newInstance(loader, "jrtest"), "jr.test.key"));
    classes.write("jrtest.properties", "jr.test.key=two");
    assertEquals("two", get.invoke(configuration.newInstance(loader, "jrtest"), "jr.test.key"));

    // Later shapes are loaded only: their properties code needs petra.reflect, which fails on
    // Java 12 and later.
    String[][] portals = { { "com.liferay.portal.impl-3.0.0", "com.liferay.portal.kernel-3.0.0" },
        { "com.liferay.portal.impl-93.0.0", "com.liferay.portal.kernel-146.0.1" } };
    for (String[] jars : portals) {
      loader = Jars.withPlugin(jars);
      for (String name : new String[] { "com.liferay.portal.configuration.ConfigurationImpl", "com.liferay.portal.util.PropsUtil" }) {
        // Loaded without initialisation. getDeclaredMethods then resolves the types in the method
        // signatures, so a class that cannot link against these jars fails here.
        Class<?> c = Class.forName(name, false, loader);
        c.getDeclaredMethods();
        // Each class must carry exactly one patch.
        assertEquals(name, 1, Agent.patchesOf(c).size());
      }
    }
  }

  /** Reads the hook's portal.properties as HookHotDeployListener does on deploy. */
  static void initHookProperties(Webapp hook, ClassLoader hookLoader) throws Exception {
    RedeployIT.standInServices();
    new ConfigurationFactoryUtil().setConfigurationFactory(new ConfigurationFactoryImpl());
    // Every pool method returns a new PortalCache whose handler is UnwrapIT.NOTHING.
    InvocationHandler pool = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return Webapp.standIn(PortalCache.class, UnwrapIT.NOTHING);
      }
    };
    new MultiVMPoolUtil().setMultiVMPool(Webapp.standIn(MultiVMPool.class, pool));
    new SingleVMPoolUtil().setSingleVMPool(Webapp.standIn(SingleVMPool.class, pool));
    // A hook descriptor whose only entry names portal.properties as the hook's properties file.
    Element root = UnsecureSAXReaderUtil.read("<hook><portal-properties>portal.properties</portal-properties></hook>").getRootElement();
    Method init = HookHotDeployListener.class.getDeclaredMethod("initPortalProperties", String.class, ClassLoader.class, Element.class);
    init.setAccessible(true);
    init.invoke(new HookHotDeployListener(), hook.name, hookLoader, root);
  }

  /** Held while the hook is deployed, as its container would: the reloader holds it only weakly. */
  private ClassLoader hookLoader;

  @Test
  public void editedHookPropertiesAreSeenAfterTheNextRequest() throws Exception {
    Webapp hook = new Webapp("props-hook");
    // index.read.only=true stays in both versions of the file, so the check on PropsValues can
    // tell whether the hook's values were applied again.
    hook.write("WEB-INF/classes/portal.properties", "jr.hook.key=one\nindex.read.only=true");
    // A loader over WEB-INF/classes finds portal.properties at its root.
    hookLoader = Jars.alone(hook.dir.getPath() + "/WEB-INF/classes/");
    initHookProperties(hook, hookLoader);
    assertEquals("one", PropsUtil.get("jr.hook.key"));

    hook.write("WEB-INF/classes/portal.properties", "jr.hook.key=two\nindex.read.only=true");
    RequestIntegrationFactory.fireRequest();
    assertEquals("two", PropsUtil.get("jr.hook.key"));
    // After the reload, PropsValues.INDEX_READ_ONLY must still be true.
    assertTrue("PropsValues is read after the hook's values are back", PropsValues.INDEX_READ_ONLY);
  }

  @Test
  public void eachEditOfACompanyFileIsAddedToThatCompany() throws Exception {
    Webapp hook = new Webapp("company-hook");
    hook.write("WEB-INF/classes/portal.properties", "jr.company.key=one");
    hookLoader = Jars.alone(hook.dir.getPath() + "/WEB-INF/classes/");
    final List<String> added = new ArrayList<String>();
    // Only jrAddProperties records anything, as "company=value". The other clearing methods do
    // nothing.
    PropsUtilReloader reloader = new PropsUtilReloader(new JrPropsUtil() {
      public void jrClearProperties() {}
      public void jrClearCompanyProperties() {}
      public void jrAddProperties(Properties props, Object company) {
        added.add(company + "=" + props.get("jr.company.key"));
      }
      public ConfigurationImpl jrNewConfigurationImpl(ClassLoader cl, String name) {
        return new ConfigurationImpl(cl, name);
      }
    });
    reloader.start();
    // The source is registered under the company key "company", with empty starting properties and
    // the hook's loader.
    reloader.registerExternalSource(new PropertiesWrapper(new Properties(), hookLoader, "portal"), "company");
    for (String value : new String[] { "two", "three" }) {
      hook.write("WEB-INF/classes/portal.properties", "jr.company.key=" + value);
      RequestIntegrationFactory.fireRequest();
    }
    // Two edits, each followed by one request, add two entries. The first value, one, is never
    // recorded.
    assertEquals("[company=two, company=three]", added.toString());
  }
}
