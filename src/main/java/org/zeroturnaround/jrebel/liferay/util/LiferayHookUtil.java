package org.zeroturnaround.jrebel.liferay.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.liferay.JrDelegateInvocationHandler;

/**
 * Helper util for liferay hooks reloading
 */
public class LiferayHookUtil
{
	private static final Logger log = LoggerFactory.getLogger("Liferay");
	
	/**
	 * Weak keys let a context be collected after undeploy without clearing the cache; the
	 * synchronized wrapper guards the concurrent gets and puts.
	 */
	private static final Map<RebelServletContext, RebelSource[]> rebelSourcesByContexts = Collections
			.synchronizedMap(new WeakHashMap<RebelServletContext, RebelSource[]>());

	/**
	 * Registers the hook context's web resources on the base context.
	 * @param baseContext the base context
	 * @param hookContext the hook context
	 * @param customJspsPrefix the prefix of the custom jsps folder inside the hook
	 */
	public static void registerHook(RebelServletContext baseContext, RebelServletContext hookContext,
			String customJspsPrefix)
	{
		log.info("Attaching hook context {} to base context {} with custom jsps folder '{}'",
				new Object[] { hookContext, baseContext, customJspsPrefix });
		rebelSourcesByContexts.remove(baseContext);
		ServletIntegrationFactory.getInstance().registerAdditionalWebResourcesWithPrefix(baseContext, hookContext,
				customJspsPrefix);
		ServletIntegrationFactory.getInstance().registerAdditionalWebResources(baseContext, hookContext,
				customJspsPrefix);
	}

	/**
	 * Unregisters the hook context's web resources from the base context.
	 * @param baseContext the base context
	 * @param hookContext the hook context
	 */
	public static void unregisterHook(RebelServletContext baseContext, RebelServletContext hookContext)
	{
		log.info("Dettaching hook context {} from base context {}", hookContext, baseContext);
		rebelSourcesByContexts.remove(baseContext);
		ServletIntegrationFactory.getInstance().unregisterAdditionalWebResources(baseContext, hookContext);
	}

	/**
	 * Looks up the last modification time of a file in the rebel sources of the given context.
	 * @param path the path of the file relative to its webapp
	 * @param sc the servlet context
	 * @return the file last modify time, -1 if no rebel source contains the file
	 */
	public static long getFileLastModified(String path, RebelServletContext sc)
	{
		// Rebel sources are fetched once per context and cached until a hook is registered on or
		// unregistered from that context.
		RebelSource[] rs = rebelSourcesByContexts.get(sc);
		if (rs == null)
		{
			// The get and put are separate calls, so concurrent callers may both fetch the
			// sources; the later put replaces the earlier.
			rs = ServletIntegrationFactory.getInstance().getRebelSources(sc);
			if (rs == null)
			{
				// An empty array is cached so a context without sources is not looked up again and
				// always gets -1.
				rs = new RebelSource[0];
			}
			rebelSourcesByContexts.put(sc, rs);
			log.info("Cached {} RebelSources for {} it real path as {} from the original {}",
					new Object[] { Integer.valueOf(rs.length), MiscUtil.identityToString(sc), sc.getRealPath(""),
							ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, "") });
		}
		for (RebelSource r : rs)
		{
			// Sources are tried in array order; the first that accepts the path and actually has
			// the file decides the result.
			if (r.acceptPath(path))
			{
				File f = new File(r.getDir(), path);
				if (f.exists())
				{
					log.info("Cache servlet last modify for {} from {}", f, MiscUtil.identityToString(sc));
					return f.lastModified();
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the context one level inside sc, read from a declared "_default" field or a
	 * JrDelegateInvocationHandler proxy, else sc itself; null gives null.
	 */
	public static RebelServletContext unwrap(RebelServletContext sc)
	{
		if (sc != null)
		{
			Field realScField = ReflectionUtil.getDeclaredField(sc.getClass(), "_default");
			if (realScField != null)
			{
				try
				{
					Object realSc = realScField.get(sc);
					// A field holding null or a non-context value leaves sc as it is.
					if (!(realSc instanceof RebelServletContext))
					{
						return sc;
					}
					return (RebelServletContext) realSc;
				}
				catch (Exception e)
				{
					// On failure the proxy branch is not tried, since it is an else branch; sc is
					// returned.
					log.warn("Cannot get the value of {}._default: {}", sc.getClass(), e);
				}
			}
			// look for JrDelegateInvocationHandler
			else if (Proxy.isProxyClass(sc.getClass()))
			{
				InvocationHandler invocationHandler = Proxy.getInvocationHandler(sc);
				if (invocationHandler instanceof JrDelegateInvocationHandler)
				{
					Object defaultObject = ((JrDelegateInvocationHandler) invocationHandler).jrGetDefault();
					if (defaultObject instanceof RebelServletContext)
					{
						return (RebelServletContext) defaultObject;
					}
				}
				else
				{
					log.warn("Cannot get wrapped object of {} proxy. InvocationHandler handler type {}",
							sc.getClass(), invocationHandler.getClass());
				}
			}
		}
		return sc;
	}
}
