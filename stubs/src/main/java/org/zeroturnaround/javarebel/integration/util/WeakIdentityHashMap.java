/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity and held weakly. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
  private final Map<Key, V> map = new HashMap<Key, V>();

  private static final class Key extends WeakReference<Object> {
    private final int hash;

    Key(Object key, ReferenceQueue<Object> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      return o == this || o instanceof Key && ((Key) o).get() != null && ((Key) o).get() == get();
    }
  }

  private void expunge() {
    for (Object k; (k = queue.poll()) != null;) map.remove(k);
  }

  public V get(Object key) {
    expunge();
    return map.get(new Key(key, null));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new Key(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key(key, null));
  }

  @SuppressWarnings("unchecked")
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key, V> e : map.entrySet()) {
      K key = (K) e.getKey().get();
      if (key != null) entries.add(new SimpleEntry<K, V>(key, e.getValue()));
    }
    return entries;
  }
}
