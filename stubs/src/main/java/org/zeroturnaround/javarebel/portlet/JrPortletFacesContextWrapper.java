/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.portlet;

public interface JrPortletFacesContextWrapper {
  Object jrUnwrap();
}
