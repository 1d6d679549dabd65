/*
 * Declares methods to clear properties, add properties from a source, and build a
 * ConfigurationImpl for a class loader and name.
 */
package org.zeroturnaround.jrebel.liferay.util;

import com.liferay.portal.configuration.ConfigurationImpl;

import java.util.Properties;

/**
 * Holder for plugin specific properties utilities
 */
public interface JrPropsUtil
{
	public void jrClearProperties();
	
	public void jrClearCompanyProperties();
	
	public void jrAddProperties(Properties props, Object source);

	public ConfigurationImpl jrNewConfigurationImpl(ClassLoader cl, String name);
}
