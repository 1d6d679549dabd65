package org.zeroturnaround.jrebel.liferay.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Watches changes of css files of a theme and tells whether generated css needs to be regenerated.
 */
public class ThemeCssReloader
{

	/**
	 * Instance logger.
	 */
	private static final Logger log = LoggerFactory.getLogger("Liferay");

	/**
	 * Read once at class load; when disabled, isDirty always returns true and css is regenerated
	 * on every request.
	 */
	private static final boolean enabled = ResourceIntegrationFactory.getInstance().isEnabled();


	/**
	 * Registry of all active monitors.
	 */
	private static final Map<String, ThemeCssReloader> monitorsByContexts = Collections
			.synchronizedMap(new HashMap<String, ThemeCssReloader>());

	/**
	 * Generation timestamps.
	 */
	private final Map<String, Long> generationTimestamps = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Extracted dependencies list (source files) for each modified file.
	 */
	private final Map<String, Set<String>> cssDependencies = Collections.synchronizedMap(new HashMap<String, Set<String>>());

	/**
	 * Servlet context.
	 */
	private final WeakReference<RebelServletContext> context;

	/**
	 * Context path.
	 */
	private final String contextPath;

	/**
	 * Web roots.
	 */
	private final List<String> roots;

	/**
	 * Creates new monitor for given context.
	 *
	 * @param rebelContext servlet context
	 * @param contextPath servlet context path
	 * @param roots web roots
	 */
	private ThemeCssReloader(RebelServletContext rebelContext, String contextPath, List<String> roots)
	{
		this.context = new WeakReference<RebelServletContext>(rebelContext);
		this.contextPath = contextPath;
		this.roots = roots;
	}

	/**
	 * Adds a monitor for given context path.
	 *
	 * @param context servlet context
	 * @param contextPath context path
	 * @return an instance of associated css reloader
	 */
	public static ThemeCssReloader addToServletContext(RebelServletContext context, String contextPath)
	{
		ThemeCssReloader themeFilesMonitor = getInstance(contextPath);
		if (themeFilesMonitor != null)
		{
			// A collected context gives null here, which never equals context, so a fresh monitor
			// replaces the old one.
			if (context.equals(themeFilesMonitor.context.get()))
			{
				// already monitoring this servlet context
				return themeFilesMonitor;
			}
			// this happens on redeployment of web application
			log.info("Application has been redeploy on: {}", contextPath);
		}
		// A new monitor starts with no timestamps or dependencies, so every css under this path
		// counts as dirty again.
		themeFilesMonitor = new ThemeCssReloader(context, contextPath, findWebRoots(context));

		// With a null or empty path the monitor is returned but not registered, so the static
		// methods never find it.
		if (contextPath != null && contextPath.length() > 0)
		{
			monitorsByContexts.put(contextPath, themeFilesMonitor);
		}
		log.info("Watching roots: {} for {}", themeFilesMonitor.roots, themeFilesMonitor.contextPath);

		return themeFilesMonitor;
	}

	private static List<String> findWebRoots(RebelServletContext context)
	{
		List<String> roots = new ArrayList<String>();

		RebelSource[] rebelSources = ServletIntegrationFactory.getInstance().getRebelSources(context);
		if (rebelSources != null)
		{
			for (RebelSource rebelSource : rebelSources)
			{

				File dir = rebelSource.getFile();
				// Only directory sources become roots; the transparent real path is appended after
				// them.
				if (dir.isDirectory())
				{
					roots.add(dir.getAbsolutePath());
				}
			}
		}
		String transparentPath = ServletIntegrationFactory.getInstance().getTransparentRealPath(context, "");
		if (transparentPath != null)
		{
			roots.add(transparentPath);
		}
		return roots;
	}

	public static boolean isContextMonitored(String contextPath, String servletPath)
	{
		// The match is case-insensitive, e.g. "/CSS/Main.CSS" qualifies; servletPath must not be
		// null.
		return getInstance(contextPath) != null && servletPath.toLowerCase().endsWith(".css") && servletPath.toLowerCase().startsWith("/css/");
	}

	public static String[] remapThemePath(RebelServletContext rebelContext, Map<String, Object> inputObjects)
	{
		// inputObjects must hold a String "cssThemePath", since it is used for startsWith below.
		String cssThemePath = (String) inputObjects.get("cssThemePath");

		List<String> result = new ArrayList<String>();
		for (String root : findWebRoots(rebelContext))
		{
			// Each root with a css folder is added, e.g. root "/work/theme" gives
			// "/work/theme/css".
			File candidate = new File(root, "/css");
			if (candidate.exists())
			{
				result.add(candidate.getAbsolutePath());
			}
		}
		String transparent = ServletIntegrationFactory.getInstance().getTransparentRealPath(rebelContext, "");
		String rebel = rebelContext.getRealPath("");
		// Maps the deployed path back under the transparent path: rebel "/deploy/t" and
		// cssThemePath "/deploy/t/css" give transparent + "/css".
		if (rebel != null && transparent != null && cssThemePath.startsWith(rebel))
		{
			File original = new File(transparent, cssThemePath.substring(rebel.length()));
			if (original.exists())
			{
				result.add(original.getAbsolutePath());
			}
		}

		// Falls back to the unchanged path so the result always has at least one entry.
		if (result.isEmpty())
		{
			result.add(cssThemePath);
		} else
		{
			log.info("Changed SASS eval path to: {}", result);
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Updates the set of dependencies of given css.
	 *
	 * @param resourcePath - file which was modified
	 * @param dependencies - list of files for more information see {@link ThemeCssReloader#cssDependencies}
	 */
	public static void updateDependencies(String contextPath, String resourcePath, Set<String> dependencies)
	{
		ThemeCssReloader instance = getInstance(contextPath);
		if (instance != null)
		{
			instance.updatePathDependencies(resourcePath, dependencies);
		}
	}

	private void updatePathDependencies(String resourcePath, Set<String> dependencies)
	{
		resourcePath = sanitizePath(resourcePath);

		Set<String> relativeDependencies = new HashSet<String>();
		// Dependencies outside every root are dropped; one under nested roots is kept once per
		// matching root, e.g. "/src/web/css/_a.scss" under root "/src/web" becomes "/css/_a.scss".
		for (String dependency : dependencies)
		{
			for (String root : roots)
			{
				if (dependency.startsWith(root))
				{
					relativeDependencies.add(dependency.substring(root.length()));
				}
			}
		}
		log.trace("Dependencies for {}{} are {}", new Object[] { contextPath, resourcePath, relativeDependencies });

		// Replaces the previous set for this css instead of merging.
		cssDependencies.put(resourcePath, relativeDependencies);
	}

	public static boolean isDirty(String contextPath, String requestPath, Class<?> filterClazz)
	{
		ThemeCssReloader monitor = getInstance(contextPath);
		return monitor != null && monitor.isDirty(requestPath, filterClazz);
	}

	/**
	 * Checks if given resource is dirty (need to be reloaded)
	 *
	 * @param requestPath - url of requested resource, for example: /css/aui.css
	 * @param filterClazz - class of the calling filter, used only for logging, may be null
	 * @return true if the requested css was modified
	 */
	public synchronized boolean isDirty(String requestPath, Class<?> filterClazz)
	{
		requestPath = sanitizePath(requestPath);
		Long reloadTimestamp = generationTimestamps.get(requestPath);

		// Dirty when never reset, or when the css or any recorded dependency changed after the
		// last reset.
		boolean dirty = (reloadTimestamp == null || (reloadTimestamp < getLastChangeTime(requestPath)));
		String prefix = filterClazz == null ? "" : "Filter class \"" + filterClazz.getSimpleName() + "\": ";
		log.debug("{}Resource {}{} is {}", new Object[] { prefix, contextPath, requestPath, dirty ? "dirty" : "clean" });
		// The logged state ignores the enabled flag.
		return !enabled || dirty;
	}

	private long getLastChangeTime(String requestPath)
	{
		RebelServletContext context = this.context.get();

		if (context == null)
		{
			// Thrown to callers of the static isDirty when the context has been collected.
			throw new IllegalStateException("context");
		}

		// A failed lookup yields 0, so by itself it never makes a resource dirty.
		long latest = getLastModified(context, requestPath);

		Set<String> dependencies = cssDependencies.get(requestPath);
		if (dependencies != null)
		{
			for (String dependency : dependencies)
			{
				latest = Math.max(latest, getLastModified(context, dependency));
			}
		}

		return latest;
	}

	private long getLastModified(RebelServletContext context, String resourcePath)
	{
		InputStream closeReference = null;
		String id = null;
		try
		{
			URL resource = context.getResource(resourcePath);
			log.trace("Got resource {}", resource);

			// A missing resource gives a null URL; the exception is caught and 0 is returned.
			URLConnection urlConnection = resource.openConnection();
			id = urlConnection.toString();
			log.trace("Opened connection to {}", id);

			long lastModified = urlConnection.getLastModified();
			// keep a reference to the stream so the connection can be closed below
			closeReference = urlConnection.getInputStream();

			log.trace("Got last modification date of {}", Long.valueOf(lastModified));
			return lastModified;
		} catch (Exception e)
		{
			log.warnEcho("failed to check timestamp of '" + resourcePath + "': " + e.getMessage());
			log.error(e);
		} finally
		{
			if (closeReference != null)
			{
				try
				{
					closeReference.close();
					log.trace("Closed connection to {}", id);
				} catch (IOException e)
				{
					log.error(e);
				}
			}
		}
		return 0;
	}

	/**
	 * Resets dirty flag of given resource to current timestamp.
	 *
	 * @param contextPath - context path
	 * @param resourcePath - file which was modified
	 */
	public static void reset(String contextPath, String resourcePath)
	{
		ThemeCssReloader instance = getInstance(contextPath);
		if (instance != null)
		{
			instance.reset(resourcePath);
		}
	}

	/**
	 * Resets dirty flag of given resource to current timestamp.
	 *
	 * @param requestPath - file which was modified
	 */
	public synchronized void reset(String requestPath)
	{
		requestPath = sanitizePath(requestPath);
		// Uses the time after generation, so files changed before this moment, even during
		// generation, count as clean.
		generationTimestamps.put(requestPath, System.currentTimeMillis());
		log.debug("Resetting resource {}{}", contextPath, requestPath);
	}

	/**
	 * Sanitizes path.
	 *
	 * @param path path to trim and collapse double slashes in
	 * @return sanitized path
	 */
	private static String sanitizePath(String path)
	{
		// Example: " /css//main.css " becomes "/css/main.css"; a run of three slashes only shrinks
		// to two. A null path throws.
		return path.trim().replace("//", "/");
	}

	/**
	 * Returns an instance.
	 *
	 * @param contextPath context path
	 * @return css reloader, or {@code null} if not found
	 */
	private static ThemeCssReloader getInstance(String contextPath)
	{
		// A null or empty path always yields null, since such paths are never registered.
		return monitorsByContexts.get(contextPath);
	}
}
