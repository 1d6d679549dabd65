/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.support;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Keeps the bytecode it produced, keyed by the processor, the input bytes and the processor's
 * caching policy, so the same class in another loader is not patched again.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

  public static class CachingPolicy {
    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean[] flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /** Keyed on which of the classes the pool finds. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      boolean[] found = new boolean[classNames.length];
      for (int i = 0; i < found.length; i++) found[i] = cp.getOrNull(classNames[i]) != null;
      return keyOnFlags(found);
    }
  }

  /** By default the output depends on the input bytes alone. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[0]);
  }

  protected byte[] process(ClassPool cp, ClassLoader cl, CtClass ctClass, byte[] bytecode) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder key = new StringBuilder(toString()).append('|').append(ctClass.getName()).append('|')
        .append(getCachingPolicy(cp, cl).key).append('|');
    for (byte b : digest.digest(bytecode)) key.append(Integer.toHexString(b & 0xff));
    byte[] cached = CACHE.get(key.toString());
    if (cached == null) {
      CACHE.put(key.toString(), cached = super.process(cp, cl, ctClass, bytecode));
    }
    return cached;
  }

  /** A processor that leaves a class alone once this processor has patched it. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    final CacheAwareJavassistClassBytecodeProcessor delegate = this;
    return new CacheAwareJavassistClassBytecodeProcessor() {
      private final String marker = "__jrPatchedBy" + delegate.getClass().getSimpleName();

      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        if (JavassistUtil.hasDeclaredField(ctClass, marker)) return;
        byte[] before = write(ctClass);
        delegate.process(cp, cl, ctClass);
        if (!Arrays.equals(before, write(ctClass))) ctClass.addField(CtField.make("private static final boolean " + marker + " = true;", ctClass));
      }

      protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return delegate.getCachingPolicy(cp, cl);
      }

      public String toString() {
        return delegate.toString();
      }
    };
  }
}
