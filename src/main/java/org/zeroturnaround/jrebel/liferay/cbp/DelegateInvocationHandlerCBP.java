/*
 * Lets other code read the two objects held by an invocation handler. The processed class is made
 * to implement JrDelegateInvocationHandler: jrGetDelegate returns its _delegateObject field and
 * jrGetDefault returns its _defaultObject field.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.liferay.JrDelegateInvocationHandler;

public class DelegateInvocationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CBPs.process(cp, ctClass).addInterface(JrDelegateInvocationHandler.class)
			.addMethod("public Object jrGetDelegate() { return _delegateObject; }")
			.addMethod("public Object jrGetDefault() { return _defaultObject; }");
	}
}
