/*
 * Declares the loaded-sources accessor that ConfigurationImplCBP adds to ConfigurationImpl.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.util.List;

public interface ConfigurationImplInterface {
	List<String> getLoadedSources();
}
