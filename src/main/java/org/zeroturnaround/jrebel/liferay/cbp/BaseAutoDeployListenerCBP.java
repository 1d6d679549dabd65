/*
 * Rewrites a class's isMatchingFile method so the ZipFile objects it creates are opened through an
 * injected helper. The helper retries when opening fails with a ZipException. Classes without that
 * method are left unchanged. Two static methods are added to the processed class: a recursive
 * retrying opener and an entry point that starts its counter at 2. Each ZipFile construction
 * inside isMatchingFile is then redirected to that entry point.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BaseAutoDeployListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source use short names such as File, ZipFile,
		// ZipException and LoggerFactory.
		cp.importPackage("java.io");
		cp.importPackage("java.util.zip");
		cp.importPackage("java.lang");

		cp.importPackage("org.zeroturnaround.javarebel");

		CtMethod method;
		try {
			method = ctClass.getDeclaredMethod("isMatchingFile");
		} catch (NotFoundException e) {
			return;
		}

		// Starting at counter 2, it waits 2, 3, then 4 seconds between tries, which is 9 seconds
		// over four attempts. A failure at counter 5 rethrows. Other IOExceptions propagate
		// without a retry. An interrupt stays set, so the remaining tries follow without a wait.
		ctClass.addMethod(CtMethod.make(
				"private static ZipFile jrOpenZipFileRec(File file, int counter) throws IOException {" +
				"    try {" +
				"      return new ZipFile(file);" +
				"    } catch (ZipException e) {" +
				"      if (counter < 5) {" +
				"        " + JR_LOGGER + ".warn(\"Opening ZipFile \"+file.getAbsolutePath()+\" failed, retrying in \"+counter+\" seconds... \");" +
				"        try {" +
				"          Thread.sleep((long)counter*1000);" +
				"        } catch (InterruptedException e1) {" +
				"          Thread.currentThread().interrupt();" +
				"          return jrOpenZipFileRec(file, counter+1);" +
				"        }" +
				"        return jrOpenZipFileRec(file, counter+1);" +
				"      } else {" +
				"        throw e;" +
				"      }" +
				"    }" +
				"  }"
			, ctClass));
		// Entry point for the rewritten constructions; starting at 2 makes the first wait 2
		// seconds.
		ctClass.addMethod(CtMethod.make(
				"private static ZipFile jrOpenZipFile(File file) throws IOException { return jrOpenZipFileRec(file, 2);}"
			, ctClass));

		method.instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				if (ZipFile.class.getName().equals(e.getClassName())) {
					// $1 is the first constructor argument, handed over as the File. $_ receives
					// the opened ZipFile in place of the original new expression.
					e.replace(" $_ = jrOpenZipFile($1);");
				}
			} });
	}

	/**
	 * Source expression pasted into the generated code. It compiles because
	 * org.zeroturnaround.javarebel is imported into the pool above.
	 */
	private static final String JR_LOGGER = "LoggerFactory.getLogger(\"Liferay\")";

}
