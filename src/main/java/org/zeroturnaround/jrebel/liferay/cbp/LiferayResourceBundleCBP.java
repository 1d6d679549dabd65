/*
 * Makes the portal's language resource bundle reload its entries when the file it was read from
 * changes. The (ResourceBundle, InputStream, String) constructor records the charset. For a
 * ClassLoaderResourceInputStream whose resource the integration reports as replaced, it also
 * records a MonitoredResource, then closes the stream. handleGetObject then checks that resource
 * before each lookup and reloads the properties from its URL. Reloaded entries are merged through
 * _map where that field exists; otherwise _properties is replaced.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.io.InputStream;
import java.util.ResourceBundle;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.util.ClassLoaderResourceInputStream;

public class LiferayResourceBundleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("com.liferay.portal.kernel.util");
    cp.importPackage("com.liferay.portal.language");

    // Both fields stay null unless the constructor fills them. A null jrMonitoredResource turns
    // the reload check in handleGetObject into a no-op.
    ctClass.addField(CtField.make("private MonitoredResource jrMonitoredResource;", ctClass));
    ctClass.addField(CtField.make("private String jrCharsetName;", ctClass));

    // Only this three-argument constructor is patched; getDeclaredConstructor throws
    // NotFoundException if the class lacks it.
    CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[] {
        cp.get(ResourceBundle.class.getName()),
        cp.get(InputStream.class.getName()),
        cp.get(String.class.getName()),
    });

    // Monitor the resource if the stream came from a class loader resource, then close the stream
    constructor.insertAfter("if ($2 instanceof " + ClassLoaderResourceInputStream.class.getName() + ") {"
        + "  " + ClassLoaderResourceInputStream.class.getName() + " is = (" + ClassLoaderResourceInputStream.class.getName() + ") $2;"
        + "  jrCharsetName = $3;"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced(is.classLoader, is.resourceName)) {"
        + "    Resource resource = ResourceUtil.asResource(is.classLoader.getResource(is.resourceName));"
        + "    if (resource != null) {"
        + "      jrMonitoredResource = new MonitoredResource(resource);"
        + "    }"
        + "  }"
        + "}"
        + "try {"
        + "  $2.close();"
        + "} catch (IOException ex) { }"
        );
    
    // The two branches cover two field layouts. With _map present, the reloaded properties are
    // handed to LanguageResources.fixValues together with _map; otherwise _properties is
    // reassigned.
    if (JavassistUtil.hasDeclaredField(ctClass, "_map")) {
      ctClass.getDeclaredMethod("handleGetObject").insertBefore(""
          + "if (jrMonitoredResource != null"
          + " && jrMonitoredResource.modified()) {"
          + "  InputStream is = jrMonitoredResource.res.toURL().openConnection().getInputStream();"
          + "  try {"
          + "    Properties properties = PropertiesUtil.load(is, jrCharsetName);"
          + "    LanguageResources.fixValues(_map, properties);"
          + "  } finally {"
          + "    if (is != null) is.close();"
          + "  }"
          + "}");
    } else {
      CtField f = JavassistUtil.getDeclaredField(ctClass, "_properties");
      // Hack to allow modification of the final field
      if((f.getModifiers() & Modifier.FINAL) != 0) {
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
      }
      
      // Before every lookup, when modified() reports a change, the file is read again from the
      // resource URL with the recorded charset and replaces _properties.
      ctClass.getDeclaredMethod("handleGetObject").insertBefore(""
          + "if (jrMonitoredResource != null"
          + " && jrMonitoredResource.modified()) {"
          + "  InputStream is = jrMonitoredResource.res.toURL().openConnection().getInputStream();"
          + "  try {"
          + "    _properties = PropertiesUtil.load(is, jrCharsetName);"
          + "  } finally {"
          + "    if (is != null) is.close();"
          + "  }"
          + "}");
    }
    
  }

}
