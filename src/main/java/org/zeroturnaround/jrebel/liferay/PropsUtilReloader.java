/*
 * Keeps Liferay's PropsUtil configuration in step with its property files while the application
 * runs. Sources are registered as watched resources, either global or per company. External
 * PropertiesWrapper files are also remembered so they can be re-read. Once started, the reloader
 * runs before requests, at most once per check interval, and checks company resources first, then
 * global ones. It rebuilds the matching configurations through its JrPropsUtil. The shared static
 * instance uses a reflective JrPropsUtil that swaps and extends the private static configuration
 * fields of PropsUtil.
 */
package org.zeroturnaround.jrebel.liferay;

import com.liferay.portal.configuration.ConfigurationImpl;
import com.liferay.portal.kernel.configuration.Configuration;
import com.liferay.portal.util.PropsUtil;
import com.liferay.portal.util.PropsValues;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.jrebel.liferay.util.JrPropsUtil;
import org.zeroturnaround.jrebel.liferay.util.PropertiesWrapper;

/**
 * Reloads the PropsUtil properties when their monitored sources change.
 */
public class PropsUtilReloader extends RequestListenerAdapter {
	private static final Logger log = LoggerFactory.getLogger("Liferay");

	/**
	 * Minimum gap between checks. It is compared with System.currentTimeMillis, so it is treated
	 * as milliseconds. It is read once at class initialization, so a later change to the setting
	 * is not picked up.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

	private final JrPropsUtil propsUtil;
	/**
	 * Watched global sources, keyed by each resource's toString. Registering the same source twice
	 * leaves one entry, the latest.
	 */
	private final Map<String, MonitoredResource> commonResources = new HashMap<String, MonitoredResource>();
	/**
	 * Per-company watched sources, keyed the same way. checkCompanyResources empties this map and
	 * refills it in part.
	 */
	private final Map<String, MonitoredResource> companyResources = new HashMap<String, MonitoredResource>();

	/**
	 * External global files in registration order. Each reload re-reads them in this order, so a
	 * later file's properties are added after an earlier one's.
	 */
	private final List<PropertiesWrapper> propertiesWrappers = new ArrayList<PropertiesWrapper>();
	/**
	 * One wrapped file per company key. A second registration for the same company replaces the
	 * wrapper, but the earlier file's resource stays watched until a company reload clears the
	 * map.
	 */
	private final Map<Object, PropertiesWrapper> companyPropertiesWrappers = new HashMap<Object, PropertiesWrapper>();

	/**
	 * Time of the last completed check. It starts at 0, so with any ordinary interval the first
	 * request runs a check. It is volatile so a value written by one request thread is seen by
	 * others.
	 */
	private volatile long lastCheck;

	/**
	 * Returns the one shared reloader. The holder class initializes on the first call: it builds
	 * the reflective helper and starts the reloader. Later calls reuse that instance without
	 * starting it again.
	 */
	public static PropsUtilReloader createStaticReloader() {
		return StaticReloaderHolder.INSTANCE;
	}

	/**
	 * Creating an instance does not hook it into requests; start must be called before any checks
	 * run.
	 */
	public PropsUtilReloader(JrPropsUtil propsUtil) {
		this.propsUtil = propsUtil;
	}

	public void start() {
		// Registers this listener, wrapped by bindContextClassLoader, so beforeRequest is called
		// for incoming requests.
		RequestIntegrationFactory.getInstance().addRequestListener(RequestListenerUtil.bindContextClassLoader(this));
	}

	@Override
	public void beforeRequest() {
		// With an interval of 3000 and lastCheck at 10000, a request at 12000 returns here because
		// 13000 > 12000. A request at 13500 runs the checks.
		if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) return;
		checkCompanyResources();
		checkCommonResources();
		// Stamped after both checks, so time spent reloading does not count toward the next
		// interval.
		lastCheck = System.currentTimeMillis();
	}

	/**
	 * Unlike the company check, this loop does not stop at the first change, so every modified
	 * resource is logged.
	 */
	private void checkCommonResources() {
		boolean modified = false;
		for (MonitoredResource resource : commonResources.values()) {
			if (resource.modified()) {
				log.info("Resource modified : {}", resource);
				modified = true;
			}
		}
		// On a change, the global configuration is replaced and every registered external file is
		// re-read and added on top, in registration order. PropsValues is then reinitialized.
		if (modified) {
			propsUtil.jrClearProperties();
			for (PropertiesWrapper wrapper : propertiesWrappers) {
				ConfigurationImpl ci = propsUtil.jrNewConfigurationImpl(wrapper.getClassLoader(), wrapper.getName());
				// A file whose configuration cannot be built is skipped, and the remaining files
				// are still added.
				if (ci == null) continue;
				// A null company selects the global configuration that jrClearProperties has just
				// replaced.
				propsUtil.jrAddProperties(ci.getProperties(), null);
			}
			ReloaderFactory.getInstance().reinitClass(PropsValues.class);
		}
	}

	/**
	 * Stops at the first change. The company resource set is then emptied: each wrapped file is
	 * watched again as it is re-read, and other company sources once they are registered again.
	 * All per-company configurations are rebuilt from the wrapped files.
	 */
	private void checkCompanyResources() {
		boolean modified = false;
		for (MonitoredResource resource : companyResources.values()) {
			if (resource.modified()) {
				log.info("Company resource modified : {}", resource);
				modified = true;
				break;
			}
		}
		if (modified) {
			companyResources.clear();
			propsUtil.jrClearCompanyProperties();
			for (Map.Entry<Object, PropertiesWrapper> e : companyPropertiesWrappers.entrySet()) {
				ConfigurationImpl ci = propsUtil.jrNewConfigurationImpl(e.getValue().getClassLoader(), e.getValue().getName());
				if (ci == null) continue;
				// Only wrappers whose configuration was built are watched again.
				MonitoredResource mr = new MonitoredResource(ResourceUtil.asResource(e.getValue().getResource()));
				companyResources.put(mr.toString(), mr);
				propsUtil.jrAddProperties(ci.getProperties(), e.getKey());
			}
		}
	}

	/**
	 * Watches each URL string as a global source; a change to one triggers the rebuild in
	 * checkCommonResources.
	 */
	public void registerSource(List<String> sources) {
		registerMonitoredResources(sources, commonResources);
	}

	public void registerCompanySources(List<String> sources) {
		registerMonitoredResources(sources, companyResources);
	}

	/**
	 * Ignored unless the Properties is a PropertiesWrapper. Only a wrapper supplies the resource
	 * to watch, plus the class loader and name needed to re-read it.
	 */
	public void registerExternalSource(Properties properties) {
		if (properties instanceof PropertiesWrapper) {
			PropertiesWrapper wrapper = (PropertiesWrapper) properties;
			MonitoredResource mr = new MonitoredResource(ResourceUtil.asResource(wrapper.getResource()));
			commonResources.put(mr.toString(), mr);
			log.info("Watching resource {}", wrapper.getResource());
			propertiesWrappers.add(wrapper);
		}
	}

	/**
	 * Same as the global variant, but the file is tied to the given company key and watched among
	 * the company resources.
	 */
	public void registerExternalSource(Properties properties, Object company) {
		if (properties instanceof PropertiesWrapper) {
			PropertiesWrapper wrapper = (PropertiesWrapper) properties;
			MonitoredResource mr = new MonitoredResource(ResourceUtil.asResource(wrapper.getResource()));
			companyResources.put(mr.toString(), mr);
			log.info("Watching company resource {}", wrapper.getResource());
			companyPropertiesWrappers.put(company, wrapper);
		}
	}

	/**
	 * An invalid URL is logged and skipped, so one bad entry does not stop the rest from being
	 * registered.
	 */
	private void registerMonitoredResources(List<String> sources, Map<String, MonitoredResource> monitoredResources) {
		for (String source : sources) {
			log.info("Monitored: {}", source);
			try {
				MonitoredResource mr = new MonitoredResource(ResourceUtil.asResource(new URL(source)));
				monitoredResources.put(mr.toString(), mr);
			} catch (MalformedURLException e) {
				log.error("{} isn't a valid URL", source);
			}
		}
	}

	/**
	 * Lazy holder: INSTANCE is created once, under the JVM's class-initialization lock, the first
	 * time createStaticReloader reads it.
	 */
	private static class StaticReloaderHolder {
		static final PropsUtilReloader INSTANCE = initPropsUtilInstance();

		private static PropsUtilReloader initPropsUtilInstance() {
			PropsUtilReloader reloader = new PropsUtilReloader(new ReflectionJrPropsUtil());
			reloader.start();
			return reloader;
		}
	}

	/**
	 * JrPropsUtil that works by reflection on PropsUtil's private statics. It replaces
	 * _configuration for global reloads and clears the _configurations map for company reloads.
	 */
	private static class ReflectionJrPropsUtil implements JrPropsUtil {

		private final Class<?> propsUtilClass = PropsUtil.class;
		private final Field configurationField = ReflectionUtil.getDeclaredField(propsUtilClass, "_configuration");
		private final Field configurationsField = ReflectionUtil.getDeclaredField(propsUtilClass, "_configurations");

		/**
		 * Null when neither supported ConfigurationImpl constructor exists. jrClearProperties and
		 * jrNewConfigurationImpl then do nothing, and the latter returns null.
		 */
		private final Constructor<?> configurationConstructor;

		public ReflectionJrPropsUtil() {
			// Tries the (ClassLoader, String) constructor first, then falls back to (ClassLoader,
			// String, long, String).
			Constructor<?> c = ReflectionUtil.getDeclaredConstructor(
					ConfigurationImpl.class, new Class[] { ClassLoader.class, String.class });
			if (c == null) {
				c = ReflectionUtil.getDeclaredConstructor(ConfigurationImpl.class,
					new Class[] { ClassLoader.class, String.class, long.class, String.class });
			}
			configurationConstructor = c;

			if (configurationConstructor == null) {
				log.error("Failed to find suitable constructor in ConfigurationImpl, reloading of properties won't work.");
			}
		}

		public void jrClearCompanyProperties() {
			// If the value is not a Map, or the field cannot be read, nothing is cleared.
			Object configurations = getValueSilently(configurationsField);
			if (configurations instanceof Map) {
				((Map) configurations).clear();
			}
		}

		/**
		 * Builds a fresh configuration named portal with PropsUtil's own class loader and swaps it
		 * into _configuration. If it cannot be built, the old one stays in place.
		 */
		public void jrClearProperties() {
			if (configurationConstructor == null) return;
			Object old = getValueSilently(configurationField);
			Object newConf = jrNewConfigurationImpl(propsUtilClass.getClassLoader(), "portal");
			if (newConf == null) return;
			setValueSilently(configurationField, newConf);
			log.info("Update gloabl properties conf: {} -> {}", old, newConf);
		}

		/**
		 * Looks up the target through PropsUtil's private static _getConfiguration: with no
		 * argument for global, or with the company key otherwise. If the lookup returns null,
		 * nothing is added.
		 */
		public void jrAddProperties(Properties properties, Object company) {
			Configuration conf;
			if (company == null) {
				conf = (Configuration) ReflectionUtil.invokeStaticByArgs(propsUtilClass, "_getConfiguration",  new Object[0]);
			} else {
				conf = (Configuration) ReflectionUtil.invokeStaticByArgs(propsUtilClass, "_getConfiguration",  new Object[] { company });
			}
			log.info("Properties conf: {} will have " + properties.size() + " props", conf);
			if (conf != null) conf.addProperties(properties);
		}

		/**
		 * Reads a static field. Any failure is logged and reported as null.
		 */
		private Object getValueSilently(Field field) {
			try {
				return field.get(null);
			} catch (Exception e) {
				log.error(e);
				return null;
			}
		}

		/**
		 * A failure is logged and the field keeps its old value.
		 */
		private void setValueSilently(Field field, Object obj) {
			try {
				field.set(null, obj);
			} catch (Exception e) {
				log.error(e);
			}
		}

		/**
		 * Passes arguments to match the chosen constructor's arity. Two parameters get (cl, name);
		 * the four-parameter form gets (cl, name, 0L, null). Any construction failure is logged
		 * and yields null.
		 */
		public ConfigurationImpl jrNewConfigurationImpl(ClassLoader cl, String name) {
			if (configurationConstructor == null) return null;
			try {
				return (ConfigurationImpl) ((configurationConstructor.getParameterTypes().length == 2)
						? configurationConstructor.newInstance(cl, name) : configurationConstructor.newInstance(cl, name, 0L, null));
			} catch (Exception e) {
				log.error("Failed to construct new instance of ConfigurationImpl.", e);
			}
			return null;
		}
	}


}
