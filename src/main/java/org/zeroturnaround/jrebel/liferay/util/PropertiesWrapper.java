/*
 * Copies every property from the given Properties into itself, then keeps the class loader weakly
 * and a name used to find "<name>.properties" through that loader. Equality and hash code combine
 * the copied contents with the name and whichever loader is still reachable, so once a loader is
 * collected its wrapper stops equalling one whose loader is alive.
 */
package org.zeroturnaround.jrebel.liferay.util;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Copy of {@link Properties} that remembers the class loader (weakly) and the bundle name
 * it was loaded from.
 */
public class PropertiesWrapper extends Properties
{

	private static final long serialVersionUID = 7590836030263290921L;

	private final WeakReference<ClassLoader> cl;

	private final String name;

	public PropertiesWrapper(Properties properties, ClassLoader cl, String name)
	{
		if ((properties == null) || (cl == null) || (name == null))
		{
			throw new IllegalArgumentException();
		}
		// propertyNames also yields keys from the source's defaults, so inherited defaults become
		// plain entries in this copy.
		Enumeration<?> propEnum = properties.propertyNames();
		while (propEnum.hasMoreElements())
		{
			String propName = (String) propEnum.nextElement();
			String propValue = properties.getProperty(propName);
			super.setProperty(propName, propValue);
		}
		this.cl = new WeakReference<ClassLoader>(cl);
		this.name = name;
	}

	public ClassLoader getClassLoader()
	{
		return cl.get();
	}

	public String getName()
	{
		return name;
	}

	public URL getResource()
	{
		ClassLoader cl = getClassLoader();
		return cl != null ? cl.getResource(name + ".properties") : null;
	}

	@Override
	public synchronized boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		PropertiesWrapper pw = (PropertiesWrapper) o;

		return super.equals(o) && name.equals(pw.name)
				&& MiscUtil.objectEquals(getClassLoader(), pw.getClassLoader());

	}

	@Override
	public synchronized int hashCode()
	{
		ClassLoader cl = getClassLoader();
		int hash = super.hashCode();
		hash = 31 * hash + name.hashCode();
		hash = 31 * hash + (cl != null ? cl.hashCode() : 0);
		return hash;
	}
}
