/*
 * Watches resource files that a Liferay hot deploy listener registered for one web application,
 * and when any of them changes, runs that listener's undeploy and deploy again. Callers keep one
 * reloader per ServletContext in their own map, going through registerResource. The constructor
 * adds a request listener, so checks run at the start of requests, subject to a throttler. The
 * class loader and ServletContext are held weakly; once either is gone, or a Tomcat loader reports
 * it is no longer started, the request listener removes itself. A redeploy that fails with
 * HotDeployException restores the previous resource list.
 */
package org.zeroturnaround.jrebel.liferay;

import com.liferay.portal.kernel.deploy.hot.HotDeployEvent;
import com.liferay.portal.kernel.deploy.hot.HotDeployException;
import com.liferay.portal.kernel.deploy.hot.HotDeployListener;
import com.liferay.portal.kernel.plugin.PluginPackage;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Monitors resources of a web application and redeploys it through its hot deploy listener when they are modified.
 */
public class LiferayReloader {

    /**
     * Prefix for the monitor name; the servlet context name is appended, e.g.
     * "LiferayPluginReload" + "my-portlet", so each application has its own entry while it
     * redeploys.
     */
    public static final String MONITOR = "LiferayPluginReload";
    private static final Logger log = LoggerFactory.getInstance().productPrefix(LiferayPlugin.PRODUCT_PREFIX);
    /**
     * Read once, when the class loads, from rebel.liferay.monitor with a default of true; when it
     * is false, registerResource does nothing.
     */
    private static final boolean ENABLED = ConfigurationFactory.getInstance().getBoolean("rebel.liferay.monitor", true);
    private final HotDeployListener listener;
    /**
     * Holding the loader and the context weakly lets them be collected after undeploy;
     * beforeRequest treats a cleared reference as the end of monitoring.
     */
    private final WeakReference<ClassLoader> contextClassLoader;
    /**
     * Computed once at construction, so isStopped attempts the reflective isStarted call only on
     * Tomcat's WebappClassLoader.
     */
    private final boolean isWebAppClassloader;
    private final WeakReference<ServletContext> servletContext;
    private final String servletContextName;
    private final PluginPackage pluginPackage;
    /**
     * Synchronized because addResource and redeploy change it while request threads read it; code
     * that walks the whole list still copies it first.
     */
    private final List<MonitoredResource> resources = Collections.synchronizedList(new ArrayList<MonitoredResource>());
    private final RequestListener registeredListener;

    public static void registerResource(
            Map<ServletContext, LiferayReloader> reloaders,
            HotDeployListener listener,
            HotDeployEvent event,
            String resource) {
        // The name gets a .properties suffix and is looked up through the application's class
        // loader, e.g. "portlet" becomes "portlet.properties". A missing file yields null, which
        // the URL overload ignores.
        URL url = event.getContextClassLoader().getResource(resource + ".properties");

        registerResource(reloaders, listener, event, url);
    }

    /**
     * Reuses the map entry for the event's ServletContext or creates one, so all resources of one
     * application land in one reloader. The caller supplies the map, and it is read and written
     * here without locking.
     */
    public static void registerResource(
            Map<ServletContext, LiferayReloader> reloaders,
            HotDeployListener listener,
            HotDeployEvent event,
            URL url) {
        if (!ENABLED || url == null) {
            return;
        }

        ServletContext servletContext = event.getServletContext();

        try {
            LiferayReloader reloader = reloaders.get(servletContext);
            if (reloader == null) {
                reloader = new LiferayReloader(listener, event);
                reloaders.put(servletContext, reloader);
            }

            reloader.addResource(url);
        }
        catch (Exception e) {
            // Any failure is logged and swallowed. If the constructor throws, for example on a
            // null context name, nothing is put into the map.
            log.error("registerResource failed on " + listener.getClass() + " for " + MiscUtil.identityToString(servletContext), e);
        }
    }

    private LiferayReloader(HotDeployListener listener, HotDeployEvent event) {
        this.listener = listener;
        this.contextClassLoader = new WeakReference<ClassLoader>(event.getContextClassLoader());
        this.isWebAppClassloader = isWebAppClassLoader(event.getContextClassLoader());
        this.servletContext = new WeakReference<ServletContext>(event.getServletContext());
        this.servletContextName = event.getServletContextName();
        this.pluginPackage = event.getPluginPackage();

        // Checked before the request listener is added, so a rejected event leaves no listener
        // registered.
        if (servletContextName == null) {
            throw new IllegalArgumentException("servletContextName");
        }

        // rl is declared further down, but as an instance field initializer it is already assigned
        // before this constructor body runs.
        registeredListener = RequestListenerUtil.bindContextClassLoader(rl);
        RequestIntegrationFactory.getInstance().addRequestListener(registeredListener);
        log.info("Registered reloader on {} ({}), listener {}",
                MiscUtil.identityToString(event.getServletContext()), servletContextName, listener.getClass().getName());
    }

    void addResource(URL url) {
        resources.add(new MonitoredResource(ResourceUtil.asResource(url)));
        log.info("Listening '" + url + "' for changes on " + listener.getClass() + " in " + servletContextName);
    }

    /**
     * Wraps beforeRequest so that calls the throttler rejects return at once, and times each real
     * check with a stop watch.
     */
    private final RequestListenerAdapter rl = new RequestListenerAdapter(0) {
        private final ReRunThrottler throttler = new ReRunThrottler();

        @Override
        public void beforeRequest() throws Exception {
            if (throttler.shouldThrottle()) {
                return;
            }

            StopWatch sw = log.createStopWatch("LiferayReloader#beforeRequest");
            try {
                LiferayReloader.this.beforeRequest();
            }
            finally {
                sw.stop();
            }
        }
    };

    /**
     * Runs on request threads after throttling. Monitoring stops for good once the loader or
     * context has been collected or the loader has stopped; otherwise a redeploy runs when any
     * resource changed.
     */
    void beforeRequest() {
        ClassLoader contextClassLoader = this.contextClassLoader.get();
        ServletContext servletContext = this.servletContext.get();
        if (servletContext == null || contextClassLoader == null) {
            RequestIntegrationFactory.getInstance().removeRequestListener(registeredListener);
            return;
        }
        else if (isStopped(contextClassLoader)) {
            log.trace("Removing listener from old instance of " + servletContextName + ", cl stopped " + MiscUtil.identityToString(contextClassLoader));
            RequestIntegrationFactory.getInstance().removeRequestListener(registeredListener);
            return;
        }

        log.trace("Checking {} resources in {} {}", resources.size(), servletContextName, listener.getClass());
        if (hasModifiedResources()) {
            StopWatch swrd = log.createStopWatch("LiferayReloader#redeploy");
            MonitorUtil.enter(MONITOR + servletContextName);
            try {
                log.info("Starting redeploy of " + servletContextName);
                redeploy(contextClassLoader, servletContext);
            }
            finally {
                MonitorUtil.exit(MONITOR + servletContextName);
                swrd.stop();
            }
        }
    }

    /**
     * Loaders other than Tomcat's are always treated as running. A failed reflective call also
     * counts as running, so monitoring continues.
     */
    private boolean isStopped(ClassLoader contextClassLoader) {
        if (!isWebAppClassloader) {
            return false;
        }

        try {
            return ! (Boolean) ReflectionUtil.invoke(contextClassLoader, "isStarted");
        }
        catch (Exception e) {
            log.trace("Failed to check isStarted() on " + MiscUtil.identityToString(contextClassLoader), e);
            return false;
        }
    }

    private boolean isWebAppClassLoader(ClassLoader cl) {
        return "org.apache.catalina.loader.WebappClassLoader".equals(cl.getClass().getName());
    }

    /**
     * Checks every resource rather than returning at the first change. A resource whose check
     * throws is dropped from the list; iterating a copy keeps that removal from disturbing the
     * loop.
     */
    private boolean hasModifiedResources() {
        boolean modified = false;
        for (MonitoredResource res : new ArrayList<MonitoredResource>(resources)) {
            try {
                if (res.modified()) {
                    if (log.isTraceEnabled()) log.trace("Modified: " + res);
                    modified = true;
                }
            }
            catch (Exception e) {
                if (log.isEnabled()) log.log("Resource has been removed: " + res);
                resources.remove(res);
            }
        }

        return modified;
    }

    private void redeploy(ClassLoader contextClassLoader, ServletContext servletContext) {
           // Snapshot that is restored if the deploy fails with HotDeployException.
           List<MonitoredResource> resourceOld = new ArrayList<MonitoredResource>(resources);
           try {
               // Emptied before undeploy and deploy run, so afterwards only resources added during
               // this redeploy are watched. If none are added, the reloader stays registered but
               // watches nothing.
               resources.clear();
               HotDeployEvent event = new HotDeployEvent(servletContext, contextClassLoader);
               event.setPluginPackage(pluginPackage);
               try {
                   // HACK: Mark context is being reloaded.
                   markContextForReload(servletContext.getServletContextName());
                   listener.invokeUndeploy(event);
                   listener.invokeDeploy(event);
               } finally {
                   // HACK: Unmark context is being reloaded.
                   markContextReloaded(servletContext.getServletContextName());
               }
           }
           catch(IllegalStateException e) {
               // IllegalStateException ends monitoring for this reloader, and the resource list is
               // left as it is at that point.
               RequestIntegrationFactory.getInstance().removeRequestListener(registeredListener);
               log.info("Redeploy aborted on " + listener.getClass() + " for " + MiscUtil.identityToString(servletContext));
           }
           catch (HotDeployException e) {
               // The pre-redeploy resources replace anything added during the partial deploy, so a
               // later change to them triggers another attempt.
               log.error("Reloading failed on " + listener.getClass() + " for " + MiscUtil.identityToString(servletContext), e);
               resources.clear();
               resources.addAll(resourceOld);
           }
        }

    /**
     * Reaches LiferayDeployStatus reflectively through this class's loader and does nothing when
     * it cannot be loaded. It receives the name from the live ServletContext, not the stored
     * servletContextName.
     */
    private static void markContextForReload(String contextPath) {
      try {
        Class<?> clazz = LiferayReloader.class.getClassLoader().loadClass(
            "org.zeroturnaround.jrebel.liferay.util.LiferayDeployStatus");
        ReflectionUtil.invokeStaticByArgs(clazz, "setReloading", new Object[] { contextPath });
      } catch (ClassNotFoundException e) {
          // LiferayDeployStatus is not available.
      }
    }

    /**
     * Counterpart of markContextForReload, run from the finally block so the mark is cleared even
     * when undeploy or deploy throws.
     */
    private static void markContextReloaded(String contextPath) {
      try {
        Class<?> clazz = LiferayReloader.class.getClassLoader().loadClass(
            "org.zeroturnaround.jrebel.liferay.util.LiferayDeployStatus");
        ReflectionUtil.invokeStaticByArgs(
          clazz, "setContextPortalEnvInitialized", new Object[] { contextPath });
      } catch (ClassNotFoundException e) {
          // LiferayDeployStatus is not available.
      }
    }
}
