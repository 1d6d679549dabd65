/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the rebel source folders of each servlet context. A context's own folders are given by
 * the host (the agent reads them from the application's configuration); a hook's folders are
 * added to a base context by registerAdditionalWebResources.
 */
public class ServletIntegrationFactory {
  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();

  private final Map<RebelServletContext, List<RebelSource>> own = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<RebelSource>>());
  private final Map<RebelServletContext, Map<RebelServletContext, List<RebelSource>>> added = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, Map<RebelServletContext, List<RebelSource>>>());

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** Host side: the folder that serves the context's paths. */
  public void addRebelSource(RebelServletContext context, File dir) {
    sources(own, context).add(new RebelSource(dir, ""));
  }

  /** The hook's paths under prefix are served as the base context's paths without it. */
  public void registerAdditionalWebResources(RebelServletContext base, RebelServletContext hook, String prefix) {
    for (RebelSource source : ownSources(hook)) {
      addOnce(sources(hookMap(base), hook), new RebelSource(new File(source.getDir(), prefix), ""));
    }
  }

  /** The hook's paths under prefix are served as the same paths of the base context. */
  public void registerAdditionalWebResourcesWithPrefix(RebelServletContext base, RebelServletContext hook, String prefix) {
    for (RebelSource source : ownSources(hook)) {
      addOnce(sources(hookMap(base), hook), new RebelSource(source.getDir(), prefix));
    }
  }

  public void unregisterAdditionalWebResources(RebelServletContext base, RebelServletContext hook) {
    hookMap(base).remove(hook);
  }

  /** The hooks' folders first, then the context's own; null when it has none. */
  public RebelSource[] getRebelSources(RebelServletContext context) {
    List<RebelSource> all = new ArrayList<RebelSource>();
    synchronized (added) {
      for (List<RebelSource> hookSources : hookMap(context).values()) all.addAll(hookSources);
    }
    all.addAll(ownSources(context));
    return all.isEmpty() ? null : all.toArray(new RebelSource[all.size()]);
  }

  /** The container's own real path of the context. */
  public String getTransparentRealPath(RebelServletContext context, String path) {
    return context.getRealPath(path);
  }

  private List<RebelSource> ownSources(RebelServletContext context) {
    List<RebelSource> list = own.get(context);
    return list == null ? new ArrayList<RebelSource>() : new ArrayList<RebelSource>(list);
  }

  private Map<RebelServletContext, List<RebelSource>> hookMap(RebelServletContext base) {
    synchronized (added) {
      Map<RebelServletContext, List<RebelSource>> map = added.get(base);
      if (map == null) added.put(base, map = new WeakHashMap<RebelServletContext, List<RebelSource>>());
      return map;
    }
  }

  /** Registering the same hook again adds nothing. */
  private static void addOnce(List<RebelSource> list, RebelSource source) {
    synchronized (list) {
      for (RebelSource known : list) {
        if (known.toString().equals(source.toString())) return;
      }
      list.add(source);
    }
  }

  private static List<RebelSource> sources(Map<RebelServletContext, List<RebelSource>> map, RebelServletContext context) {
    synchronized (map) {
      List<RebelSource> list = map.get(context);
      if (list == null) map.put(context, list = new ArrayList<RebelSource>());
      return list;
    }
  }
}
