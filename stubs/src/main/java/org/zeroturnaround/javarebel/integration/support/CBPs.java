/* Stand-in for the JRebel agent: written from the Liferay plugin's calls, it does the plain work they expect. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewMethod;

/** Chained edits of one class. */
public class CBPs {
  private final ClassPool cp;
  private final CtClass ctClass;

  private CBPs(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(cp, ctClass);
  }

  /** Lets injected source name the class by its simple name. */
  public CBPs importClass(Class<?> c) {
    cp.importPackage(c.getName());
    return this;
  }

  public CBPs addInterface(Class<?> c) throws Exception {
    ctClass.addInterface(cp.get(c.getName()));
    return this;
  }

  public CBPs addMethod(String source) throws Exception {
    ctClass.addMethod(CtNewMethod.make(source, ctClass));
    return this;
  }

  /** Appends the source to each constructor that calls super(...) rather than this(...). */
  public CBPs insertAfterLeafCtors(String source) throws Exception {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) c.insertAfter(source);
    }
    return this;
  }
}
