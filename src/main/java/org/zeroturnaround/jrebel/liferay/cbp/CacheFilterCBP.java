/*
 * Changes a cache filter's processFilter so cached responses are bypassed for paths that
 * ThemeCssReloader reports as monitored. The getCacheKey call is wrapped to record the request's
 * context and servlet paths in two added locals. The later getCacheResponseData call consults
 * those locals. For a monitored context it yields null instead of the cached data; otherwise it
 * runs unchanged.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CacheFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.io");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.liferay.util");
		cp.importPackage("com.liferay.portal.kernel.util");
		cp.importPackage("com.liferay.portal.servlet.filters.cache");

	    CtMethod method = ctClass.getDeclaredMethod("processFilter");
		// Locals shared by the two rewritten calls. They carry the paths only after getCacheKey
		// has run earlier in the same invocation.
		method.addLocalVariable("_contextPath", cp.get("java.lang.String"));
		method.addLocalVariable("_servletPath", cp.get("java.lang.String"));

		method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
            	if("getCacheResponseData".equals(m.getMethodName())) {
            		m.replace("{ if (ThemeCssReloader.isContextMonitored(_contextPath, _servletPath)) {   $_ = null; } else {   $_ = $proceed($$); }}");
            	} else if ("getCacheKey".equals(m.getMethodName())) {
            		// $1 is the first argument of getCacheKey, and it must offer getContextPath
            		// and getServletPath.
            		m.replace("{ _contextPath = $1.getContextPath(); _servletPath = $1.getServletPath(); $_ = $proceed($$);}");
            	}
            }
        });
	}

}
