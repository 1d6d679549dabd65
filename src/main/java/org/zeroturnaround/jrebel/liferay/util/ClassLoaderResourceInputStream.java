package org.zeroturnaround.jrebel.liferay.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of a class loader resource that remembers where it was read from, so the bundle built
 * from it can watch the resource.
 */
public class ClassLoaderResourceInputStream extends FilterInputStream
{
	public final ClassLoader classLoader;

	/**
	 * The loader resource name, e.g. content/Language_de.properties.
	 */
	public final String resourceName;

	public ClassLoaderResourceInputStream(ClassLoader classLoader, String resourceName, InputStream in)
	{
		super(in);
		this.classLoader = classLoader;
		this.resourceName = resourceName;
	}
}
