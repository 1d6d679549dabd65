/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Makes a CtClass of the bytes in a pool that sees the defining loader first, then the system
 * class path, and hands it to process.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = newPool(cl);
      return process(cp, cl, cp.makeClass(new ByteArrayInputStream(bytecode)), bytecode);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected byte[] process(ClassPool cp, ClassLoader cl, CtClass ctClass, byte[] bytecode) throws Exception {
    byte[] before = write(ctClass);
    process(cp, cl, ctClass);
    byte[] after = ctClass.toBytecode();
    return Arrays.equals(before, after) ? bytecode : after;
  }

  /** The class as it stands, without freezing it. */
  static byte[] write(CtClass ctClass) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctClass.getClassFile().write(new DataOutputStream(out));
    return out.toByteArray();
  }

  static ClassPool newPool(ClassLoader cl) {
    ClassPool cp = new ClassPool();
    cp.appendSystemPath();
    cp.appendClassPath(new LoaderClassPath(ClassLoader.getSystemClassLoader()));
    if (cl != null) cp.insertClassPath(new LoaderClassPath(cl));
    return cp;
  }

  public String toString() {
    return getClass().getSimpleName();
  }
}
