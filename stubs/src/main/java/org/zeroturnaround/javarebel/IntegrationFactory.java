/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IntegrationFactory implements Integration {
  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, List<ClassBytecodeProcessor>> processors = new LinkedHashMap<String, List<ClassBytecodeProcessor>>();

  public static Integration getInstance() {
    return INSTANCE;
  }

  /**
   * The loader is ignored, so the processor applies to the class in any loader, unlike JRebel,
   * which registers it for the given loader only.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public synchronized void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      processors.put(className, list = new ArrayList<ClassBytecodeProcessor>());
    }
    list.add(processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(className, processor);
    }
  }

  public boolean isResourceReplaced(ClassLoader cl, String resourceName) {
    URL url = cl.getResource(resourceName);
    return url != null && "file".equals(url.getProtocol());
  }

  /** Host side: the processors registered for a class, in registration order. */
  public static synchronized List<ClassBytecodeProcessor> getProcessors(String className) {
    List<ClassBytecodeProcessor> list = INSTANCE.processors.get(className);
    return list == null ? new ArrayList<ClassBytecodeProcessor>() : new ArrayList<ClassBytecodeProcessor>(list);
  }
}
