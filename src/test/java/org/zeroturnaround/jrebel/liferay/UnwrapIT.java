/*
 * Checks that Liferay service proxies and portlet contexts hand back the object they wrap, across
 * Liferay versions. Each test first uses the classes on the test classpath through interfaces
 * compiled into the tests, then loads other Liferay and faces bridge versions through
 * Jars.withPlugin loaders and calls the unwrap method by name, since those classes are not visible
 * at compile time. Every assertion checks identity with the object passed in.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertSame;

import com.liferay.portal.model.Portlet;
import com.liferay.portal.spring.aop.ServiceBeanAopProxy;
import com.liferay.portlet.PortletContextImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.portlet.PortletContext;

import org.junit.Test;
import org.springframework.aop.framework.AdvisedSupport;
import org.zeroturnaround.javarebel.portlet.JrPortletFacesContextWrapper;

/**
 * J8: service proxies and portlet contexts expose what they wrap.
 */
public class UnwrapIT {

  /**
   * Answers null to every call; the wrapped objects are only stored, so nothing needs real
   * answers.
   */
  static final InvocationHandler NOTHING = new InvocationHandler() {
    public Object invoke(Object proxy, Method method, Object[] args) {
      return null;
    }
  };

  /**
   * Calls a public no-argument method looked up on the object's runtime class, which lets the test
   * reach methods that exist only on classes from the version loaders.
   */
  static Object call(Object target, String method) throws Exception {
    return target.getClass().getMethod(method).invoke(target);
  }

  @Test
  public void serviceProxiesExposeTheirAdvisedSupport() throws Exception {
    AdvisedSupport advisedSupport = new AdvisedSupport();
    // The cast succeeds only if the proxy class implements this interface, and unwrap must return
    // the Spring AdvisedSupport itself.
    assertSame(advisedSupport, ((JrAdvisedSupportAdapter) new ServiceBeanAopProxy(advisedSupport, null, null)).unwrap());

    ClassLoader loader = Jars.withPlugin("com.liferay.portal.impl-3.0.0", "com.liferay.portal.kernel-3.0.0");
    Class<?> kernelAdvisedSupport = loader.loadClass("com.liferay.portal.kernel.spring.aop.AdvisedSupport");
    Object adapter = loader.loadClass("com.liferay.portal.spring.aop.AdvisedSupportAdapter")
        .getConstructor(AdvisedSupport.class).newInstance(advisedSupport);
    // The 3.0.0 proxy takes the kernel's AdvisedSupport, so the Spring object is wrapped in an
    // AdvisedSupportAdapter; unwrap must still reach the Spring object, not the adapter.
    Object proxy = loader.loadClass("com.liferay.portal.spring.aop.ServiceBeanAopProxy")
        .getConstructor(kernelAdvisedSupport, org.aopalliance.intercept.MethodInterceptor.class,
            loader.loadClass("com.liferay.portal.spring.aop.ServiceBeanAopCacheManager"))
        .newInstance(adapter, null, null);
    assertSame(advisedSupport, call(proxy, "unwrap"));
  }

  @Test
  public void portletContextsExposeWhatTheyWrap() throws Exception {
    Webapp webapp = new Webapp("unwrap");
    Portlet portlet = Webapp.standIn(Portlet.class, NOTHING);
    assertSame(webapp.context, ((JrPortletFacesContextWrapper) new PortletContextImpl(portlet, webapp.context)).jrUnwrap());

    ClassLoader loader = Jars.withPlugin("com.liferay.portal.impl-93.0.0", "com.liferay.portal.kernel-146.0.1", "com.liferay.petra.string-1.0.0", "com.liferay.petra.lang-1.0.0");
    Class<?> kernelPortlet = loader.loadClass("com.liferay.portal.kernel.model.Portlet");
    Object context = loader.loadClass("com.liferay.portlet.internal.PortletContextImpl")
        .getConstructor(kernelPortlet, javax.servlet.ServletContext.class)
        .newInstance(Proxy.newProxyInstance(loader, new Class<?>[] { kernelPortlet }, NOTHING), webapp.context);
    assertSame(webapp.context, call(context, "jrUnwrap"));

    PortletContext portletContext = Webapp.standIn(PortletContext.class, NOTHING);
    loader = Jars.withPlugin("liferay-faces-bridge-impl-3.2.5-ga6", "javax.faces-api-2.1");
    Object bridge = loader.loadClass("com.liferay.faces.bridge.filter.internal.PortletContextBridgeLiferayImpl")
        .getConstructor(PortletContext.class).newInstance(portletContext);
    assertSame(portletContext, call(bridge, "jrUnwrap"));
  }
}
