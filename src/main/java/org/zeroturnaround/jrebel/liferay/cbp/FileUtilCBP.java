/*
 * Adds a trace line, through the "Liferay" logger, at the start of each declared method whose name
 * is in METHODS, overloads included, giving the method name and its arguments.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Logs at trace level each FileUtil call that changes files, with its arguments.
 */
public class FileUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Names are matched whole, so every overload of these names is traced.
   */
  private static final List<String> METHODS = Arrays.asList(
      "delete", "deltree", "copyFile", "copyDirectory", "move", "write", "mkdirs");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (METHODS.contains(m.getName())) {
        // deepToString prints array arguments by content, e.g. delete(file) traces
        // "FileUtil.delete [/tmp/traced1.txt]".
        m.insertBefore("LoggerFactory.getLogger(\"Liferay\").trace(\"FileUtil." + m.getName()
            + " {}\", java.util.Arrays.deepToString($args));");
      }
    }
  }
}
