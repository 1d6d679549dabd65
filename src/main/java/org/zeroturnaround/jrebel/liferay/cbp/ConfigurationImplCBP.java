/*
 * Instruments Liferay's ConfigurationImpl so its property sources are refreshed on lookup and its
 * loaded sources can be queried. Processing first adds a static jrLogger field, then rewrites
 * calls inside every constructor. Streams passed to load are closed afterwards. Each
 * getConfiguration call first refreshes the EasyConf component it names, timed with a stopwatch.
 * Finally the class is made to implement ConfigurationImplInterface, adding getLoadedSources when
 * it is missing.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.LiferayPlugin;

public class ConfigurationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * Logs problems met while rewriting. The injected code uses the separate jrLogger at runtime.
	 */
	private static final Logger log =  LoggerFactory.getInstance().
			productPrefix(LiferayPlugin.PRODUCT_PREFIX);

	public void addLogger(CtClass ctClass) throws CannotCompileException {
		ctClass.addField(CtField.make(
				"private static final Logger jrLogger = " +
				"LoggerFactory.getInstance().productPrefix(\"Liferay\");", ctClass));
	}

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");

		// addLogger must run before processResources, because the injected getConfiguration code
		// refers to jrLogger.
		addLogger(ctClass);
		processResources(cp, cl, ctClass);
		implementConfigurationImplInterface(cp, cl, ctClass);
	}

	public void processResources(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.io");
		cp.importPackage("com.germinus.easyconf");
		CtConstructor[] cs = ctClass.getConstructors();
		for (int i = 0; i < cs.length; i++) {
			// Only call sites inside constructors are rewritten; other methods keep their load and
			// getConfiguration calls as they are.
			cs[i].instrument(new ExprEditor() {
		            @Override
		            public void edit(MethodCall m) throws CannotCompileException {
		            	if ("load".equals(m.getMethodName())) {
		            		// $1 is captured before the call, so the stream the original code
		            		// passed in is closed after load returns. $_ is set first, so the
		            		// result is kept. A null stream is skipped and close errors are
		            		// ignored.
		            		m.replace("{" +
		            				  "  InputStream is = (InputStream)$1;" +
		            				  "  $_ = $proceed($$);" +
		            				  "  try { if (is!= null) is.close(); } catch( Exception e ) {}}");
		            	} else if ("getConfiguration".equals(m.getMethodName())) {
		            		try {
								// The arity of the called method decides the component name. One
								// argument is used as is; two are joined with +, so a and b give
								// ab.
								if (m.getMethod().getParameterTypes().length == 1) {
									m.replace(
										  "{" +
										  "  StopWatch sw = jrLogger.createStopWatch(\"Liferay#refreshComponentFirst\");" +
						            	  "   try {" +
						            	  "    EasyConf.refreshComponent($1);" +
						            	  "    $_ = $proceed($$);" +
						            	  "  } finally {" +
						            	  "    sw.stop();" +
						            	  "  }" +
						            	  "}"
						              );
								} else {
									m.replace(
											  "{" +
							            	  "  StopWatch sw = jrLogger.createStopWatch(\"Liferay#refreshComponentSecond\");" +
							            	  "   try {" +
							            	  "    EasyConf.refreshComponent($1 + $2);" +
							            	  "    $_ = $proceed($$);" +
							            	  "  } finally {" +
							            	  "    sw.stop();" +
							            	  "  }" +
							            	  "}");
								}
							} catch (NotFoundException e) {
								// If the called method cannot be resolved, the call is left as it
								// was and the error is only logged.
								if (log.isEnabled()) log.error(e);
							}
		            	}
		            }
		        });
		}
	}

	public void implementConfigurationImplInterface(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		// The interface is added in every case. The branches below supply getLoadedSources only
		// when the class does not already declare it.
		ctClass.addInterface(cp.get(ConfigurationImplInterface.class.getName()));
		boolean hasGetLoadedSources = JavassistUtil.hasDeclaredMethod(ctClass, "getLoadedSources");
		log.debug("ConfigurationImpl has getLoadedSources: {}", hasGetLoadedSources);

		if (hasGetLoadedSources) {
			return;
		}

		// Where the list comes from depends on which field the class declares; without either
		// field it falls back to getComponentProperties().
		if (JavassistUtil.hasDeclaredField(ctClass, "_componentProperties")) {
			ctClass.addMethod(CtNewMethod.make(
					"public List getLoadedSources() {" +
					"   return _componentProperties.getLoadedSources();}"
				, ctClass));
		} else if (JavassistUtil.hasDeclaredField(ctClass, "_classLoaderAggregateProperties")) {
			ctClass.addMethod(CtNewMethod.make(
					"public List getLoadedSources() {" +
					"   return _classLoaderAggregateProperties.loadedSources();}"
				, ctClass));
		} else {
			ctClass.addMethod(CtNewMethod.make(
					"public List getLoadedSources() {" +
					"   return getComponentProperties().getLoadedSources();}"
				, ctClass));
		}
	}

}
