/*
 * Checks that language resource bundles pick up edits to their property files. portletBundle
 * builds a bundle by calling PortletBagFactory's initResourceBundle reflectively, with a loader
 * over either a folder or a jar. The test then rewrites the file and reads the same bundle object
 * again. The UTF-8 test makes a UTF8Control from a loader that links the plugin against each of
 * two kernel versions, and fires a request after every edit. The faces test plants a stale cache
 * in I18N and checks that a lookup replaces it.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.model.impl.PortletImpl;
import com.liferay.portlet.PortletBagFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * J6: edited language bundles are seen.
 */
public class LanguageIT {

  /**
   * The portlet gets the base name content.Language. The result is read from the null key, which
   * HashMap allows; the locale passed to initResourceBundle is also null.
   */
  static ResourceBundle portletBundle(ClassLoader loader) throws Exception {
    PortletImpl portlet = new PortletImpl(0, "language");
    portlet.setResourceBundle("content.Language");
    PortletBagFactory factory = new PortletBagFactory();
    factory.setClassLoader(loader);
    // The lookup needs the exact parameter types, and throws NoSuchMethodException if this Liferay
    // version declares another signature. setAccessible lets the test call the method even if it
    // is not public.
    Method init = PortletBagFactory.class.getDeclaredMethod("initResourceBundle", Map.class, com.liferay.portal.model.Portlet.class, Locale.class);
    init.setAccessible(true);
    Map<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();
    init.invoke(factory, bundles, portlet, null);
    return bundles.get(null);
  }

  @Test
  public void editedPortletLanguageFileIsSeen() throws Exception {
    // Registers the shared Liferay services from RedeployIT before any Liferay code runs here.
    RedeployIT.standInServices();
    Webapp classes = new Webapp("language");
    classes.write("content/Language.properties", "greeting=Hello");
    // Jars.alone takes an existing path as it is, so this loader sees only the webapp folder and
    // the JDK, not the test classpath.
    ResourceBundle bundle = portletBundle(Jars.alone(classes.dir.getPath()));
    assertEquals("Hello", bundle.getString("greeting"));
    classes.write("content/Language.properties", "greeting=Tere");
    // No request is fired between the edit and this read, so a folder-backed bundle must show the
    // new value straight away.
    assertEquals("Tere", bundle.getString("greeting"));

    // A bundle read from a jar cannot change and is not watched.
    File jar = new File(classes.dir, "language.jar");
    // The jar is a single entry holding the first value, written inside the same folder.
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry("content/Language.properties"));
    out.write("greeting=Hello".getBytes("UTF-8"));
    out.close();
    bundle = portletBundle(Jars.alone(jar.getPath()));
    assertEquals("Hello", bundle.getString("greeting"));
    // The bundle's jrMonitoredResource field is read reflectively and must be null for a
    // jar-backed bundle.
    assertNull(ReflectionUtil.getDeclaredField(bundle.getClass(), "jrMonitoredResource").get(bundle));
  }

  @Test
  public void newUtf8BundlesFollowTheirFile() throws Exception {
    Webapp classes = new Webapp("utf8");
    // Each pass rewrites the file to the first value, so the second kernel starts from the same
    // state even though the first pass left the file edited.
    for (String kernel : new String[] { "com.liferay.portal.kernel-3.0.0", "com.liferay.portal.kernel-146.0.1" }) {
      String[] petra = { "com.liferay.petra.concurrent-1.0.0", "com.liferay.petra.memory-1.0.0" };
      classes.write("content/Language.properties", "greeting=Tere \u00f5htust");
      // withPlugin defines the plugin and these three jars itself, so UTF8Control and the plugin's
      // changes to it come from this kernel version.
      ClassLoader loader = Jars.withPlugin(kernel, petra[0], petra[1]);
      ResourceBundle.Control control = (ResourceBundle.Control) loader.loadClass("com.liferay.portal.kernel.language.UTF8Control").newInstance();
      // The bundle comes from a separate loader over the folder, using the java.properties format
      // and no reload.
      ResourceBundle bundle = control.newBundle("content.Language", Locale.ROOT, "java.properties", Jars.alone(classes.dir.getPath()), false);
      assertEquals("Tere \u00f5htust", bundle.getString("greeting"));
      classes.write("content/Language.properties", "greeting=Head \u00f6\u00f6d");
      RequestIntegrationFactory.fireRequest();
      // Here the new value is expected only after a request has been fired. The kernel name is the
      // assertion message, so a failure shows which version broke.
      assertEquals(kernel, "Head \u00f6\u00f6d", bundle.getString("greeting"));
    }
  }

  @Test
  public void facesMessagesAreNotCached() throws Exception {
    ClassLoader loader = Jars.withPlugin("liferay-faces-portal-3.2.4-ga5");
    ResourceBundle i18n = (ResourceBundle) loader.loadClass("com.liferay.faces.portal.el.I18N").newInstance();
    // cacheHashMap is replaced with a map whose only entry is greeting=stale.
    Field cache = ReflectionUtil.getDeclaredField(i18n.getClass(), "cacheHashMap");
    Map<String, String> stale = new HashMap<String, String>();
    stale.put("greeting", "stale");
    cache.set(i18n, stale);
    Method handleGetObject = i18n.getClass().getDeclaredMethod("handleGetObject", String.class);
    handleGetObject.setAccessible(true);
    try {
      handleGetObject.invoke(i18n, "greeting");
    } catch (Exception noFacesContextHere) {
      // the lookup needs a running JSF application; the cache was dropped before it
    }
    // The check is by identity: it passes only if the field now holds a different map. Emptying
    // the planted map in place would still fail.
    assertTrue(cache.get(i18n) != stale);
  }
}
