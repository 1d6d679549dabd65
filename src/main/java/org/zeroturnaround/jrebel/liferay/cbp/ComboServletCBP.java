/*
 * Makes each combo servlet instance empty its byte-array and file-content caches before JRebel
 * checks for reloads. The class is made Runnable, with a run method that clears both caches. Each
 * instance registers itself as a before-reload check at the end of its leaf constructors.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ComboServletCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Classes that lack the byte-array cache field are left unchanged.
		if (!JavassistUtil.hasDeclaredField(ctClass, "_bytesArrayPortalCache")) return;

		CBPs.process(cp, ctClass).importClass(ReloaderFactory.class)
				.addInterface(Runnable.class)
				.addMethod("public void run() {" +
						"  _bytesArrayPortalCache.removeAll();" +
						"   _fileContentBagPortalCache.removeAll();" +
						"}")
				.insertAfterLeafCtors("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
	}
}
