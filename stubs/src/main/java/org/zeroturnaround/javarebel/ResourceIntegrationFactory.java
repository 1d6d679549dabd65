/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

public class ResourceIntegrationFactory {
  private static final ResourceIntegrationFactory INSTANCE = new ResourceIntegrationFactory();

  public static ResourceIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** Whether resources are reloaded at all; rebel.resource_reloading turns it off. */
  public boolean isEnabled() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.resource_reloading", true);
  }
}
