/*
 * Registers JRebel integration processors against Liferay class names and reports this plugin's
 * identity to JRebel. All registration happens in one pass in preinit. Most processors are bound
 * by class name alone, some are bound to this plugin's own class loader, and a few are added only
 * when tracing, a test-hacks setting or a probe class allows. checkDependencies decides whether
 * the plugin applies by asking the class resource source for the hook hot deploy listener class.
 * The remaining getters return fixed identity strings and leave author and website null.
 */
package org.zeroturnaround.jrebel.liferay;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.liferay.cbp.AdvisedSupportAdapterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.AggregateFilterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.BaseAutoDeployListenerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.CacheFilterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.ComboServletCBP;
import org.zeroturnaround.jrebel.liferay.cbp.ConfigurationImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.CustomJspBagRegistryUtilCBP;
import org.zeroturnaround.jrebel.liferay.cbp.DelegateInvocationHandlerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.DirectServletRegistryImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.DynamicCSSFilterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.DynamicCSSUtilCBP;
import org.zeroturnaround.jrebel.liferay.cbp.FileUtilCBP;
import org.zeroturnaround.jrebel.liferay.cbp.FormTagCBP;
import org.zeroturnaround.jrebel.liferay.cbp.HeaderFilterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.HookHotDeployListenerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.HotDeployListenerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.I18NCBP;
import org.zeroturnaround.jrebel.liferay.cbp.IPGeocoderImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.LiferayResourceBundleCBP;
import org.zeroturnaround.jrebel.liferay.cbp.MainServletCBP;
import org.zeroturnaround.jrebel.liferay.cbp.MinifierFilterCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PortletBagFactoryCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PortletContextBridgeLiferayImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PortletContextImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PortletHotDeployListenerCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PortletLocalServiceImplCBP;
import org.zeroturnaround.jrebel.liferay.cbp.PropsUtilCBP;
import org.zeroturnaround.jrebel.liferay.cbp.RubyExecutorCBP;
import org.zeroturnaround.jrebel.liferay.cbp.ServiceBeanAopProxyCBP;
import org.zeroturnaround.jrebel.liferay.cbp.ServletContextUtilCBP;
import org.zeroturnaround.jrebel.liferay.cbp.UTF8ControlCBP;

public class LiferayPlugin implements Plugin {

    /**
     * Prefix passed to the logger factory so that log lines from this integration carry the
     * Liferay product label; LiferayReloader builds its logger with it.
     */
    public static final String PRODUCT_PREFIX = "Liferay";

    @Override
    public void preinit() {
        // This plugin's own class loader, passed to the overloads that take one; the calls that
        // leave it out register by class name only.
        ClassLoader cl = getClass().getClassLoader();
        Integration integration = IntegrationFactory.getInstance();

        // Each call pairs a target class name, or an array of names, with a freshly created
        // processor instance, so no processor object is shared between registrations.
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.language.LiferayResourceBundle",
                new LiferayResourceBundleCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.HookHotDeployListener",
                new HookHotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.CustomJspBagRegistryUtil",
                new CustomJspBagRegistryUtilCBP());
        // HookHotDeployListener already got HookHotDeployListenerCBP above and gets a second
        // processor here. The four listener classes that follow also use HotDeployListenerCBP,
        // each with its own instance.
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.HookHotDeployListener",
                new HotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.ThemeLoaderHotDeployListener",
                new HotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.ThemeHotDeployListener",
                new HotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.LayoutTemplateHotDeployListener",
                new HotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.PortletHotDeployListener",
                new HotDeployListenerCBP());
        // PortletHotDeployListener likewise ends up with two processors: the HotDeployListenerCBP
        // just above and this portlet-specific one.
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.deploy.hot.PortletHotDeployListener",
                new PortletHotDeployListenerCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.service.impl.PortletLocalServiceImpl",
                new PortletLocalServiceImplCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portlet.PortletBagFactory",
                new PortletBagFactoryCBP());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.configuration.ConfigurationImpl",
                new ConfigurationImplCBP());
        // From here on most registrations omit the class loader argument and wrap the processor
        // with withDuplicatePatchingProtection(); the registrations before this one use the
        // class-loader overload without that wrapper.
        integration.addIntegrationProcessor(
                "com.liferay.portal.kernel.servlet.ServletContextUtil",
                new ServletContextUtilCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                cl, "com.liferay.portal.util.PropsUtil",
                new PropsUtilCBP());
        integration.addIntegrationProcessor(
                "com.liferay.taglib.aui.FormTag",
                new FormTagCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.portal.spring.aop.ServiceBeanAopProxy",
                new ServiceBeanAopProxyCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.DirectServletRegistryImpl",
                new DirectServletRegistryImplCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.minifier.MinifierFilter",
                new MinifierFilterCBP().withDuplicatePatchingProtection());
        // FileUtil is hooked only when the JRebel logger has trace enabled at this moment; turning
        // trace on afterwards does not add it.
        if (LoggerFactory.getInstance().isTraceEnabled()) {
          integration.addIntegrationProcessor(
                  "com.liferay.portal.kernel.util.FileUtil",
                  new FileUtilCBP().withDuplicatePatchingProtection());
        }
        integration.addIntegrationProcessor(
                "com.liferay.faces.portal.el.I18N",
                new I18NCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.faces.bridge.filter.internal.PortletContextBridgeLiferayImpl",
                new PortletContextBridgeLiferayImplCBP().withDuplicatePatchingProtection());
        // An array of names registers one processor under both package locations of
        // PortletContextImpl, so whichever one the running Liferay has is matched.
        integration.addIntegrationProcessor(
            new String[] {
              "com.liferay.portlet.PortletContextImpl",
              "com.liferay.portlet.internal.PortletContextImpl"
            },
            new PortletContextImplCBP().withDuplicatePatchingProtection());

        // ServletAggregateContext serves as a probe. If Class.forName can load it through this
        // plugin class's defining loader, the five filter processors below are registered. If it
        // throws ClassNotFoundException, none of them are, and preinit carries on with the rest.
        try {
            Class.forName("com.liferay.portal.servlet.filters.aggregate.ServletAggregateContext");

            integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.dynamiccss.DynamicCSSFilter",
                new DynamicCSSFilterCBP().withDuplicatePatchingProtection());
            integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.dynamiccss.DynamicCSSUtil",
                new DynamicCSSUtilCBP().withDuplicatePatchingProtection());
            integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.cache.CacheFilter",
                new CacheFilterCBP().withDuplicatePatchingProtection());
            integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.aggregate.AggregateFilter",
                new AggregateFilterCBP().withDuplicatePatchingProtection());
            integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.filters.header.HeaderFilter",
                new HeaderFilterCBP().withDuplicatePatchingProtection());
        } catch (ClassNotFoundException e) {
          // ServletAggregateContext is not available; these filters are not patched.
        }

        integration.addIntegrationProcessor(
                "com.liferay.portal.scripting.ruby.RubyExecutor",
                new RubyExecutorCBP().withDuplicatePatchingProtection());
        // The auto deploy listener classes are hooked only when the rebel.enable_test_hacks
        // setting is true; this call passes no default.
        if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
                integration.addIntegrationProcessor(
                        new String[]{
                                "com.liferay.portal.kernel.deploy.auto.BaseAutoDeployListener",
                                "com.liferay.portal.deploy.auto.PluginAutoDeployListenerHelper"
                        },
                        new BaseAutoDeployListenerCBP().withDuplicatePatchingProtection());
        }
        // MainServlet is matched under both its older package name and its internal package name.
        integration.addIntegrationProcessor(
                new String[]{
                        "com.liferay.portal.servlet.MainServlet",
                        "com.liferay.portal.internal.servlet.MainServlet"
                },
                new MainServletCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.portal.kernel.language.UTF8Control",
                new UTF8ControlCBP().withDuplicatePatchingProtection());
        integration.addIntegrationProcessor(
                "com.liferay.portal.servlet.ComboServlet",
                new ComboServletCBP().withDuplicatePatchingProtection());
        // The last three registrations use the plain name overload without duplicate patching
        // protection.
        integration.addIntegrationProcessor(
                "com.liferay.ip.geocoder.internal.IPGeocoderImpl",
                new IPGeocoderImplCBP());
        integration.addIntegrationProcessor(
                "com.liferay.portal.spring.aop.AdvisedSupportAdapter",
                new AdvisedSupportAdapterCBP());
        integration.addIntegrationProcessor(
                "com.liferay.portal.kernel.util.ProxyUtil$DelegateInvocationHandler",
                new DelegateInvocationHandlerCBP());
    }

    @Override
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        // The plugin counts as applicable only when the class resource source can produce a
        // resource for HookHotDeployListener; the passed ClassLoader is not consulted.
        return crs.getClassResource("com.liferay.portal.deploy.hot.HookHotDeployListener") != null;
    }

    @Override
    public String getId() {
        return "liferay_plugin";
    }

    @Override
    public String getName() {
        return "Liferay plugin";
    }

    @Override
    public String getDescription() {
        // An HTML fragment made of two li items with no enclosing list element.
        return "<li>Reloading of JSP hooks</li>" +
                "<li>Reloading of portlet properties and xml configuration files</li>";
    }

    @Override
    public String getAuthor() {
        // No author or website is reported; both getters return null.
        return null;
    }

    @Override
    public String getWebsite() {
        return null;
    }
}
