/*
 * Patches getMinifiedBundleContent in the portal's minifier filter so that bundle files missing at
 * the built path are looked up again through the servlet context. getRealPath calls record the
 * resolved prefix, the context and the requested path in locals. new File and read(String) then
 * check existence and, if the file is missing, rebuild the path with jrFormat. getCacheFileName
 * and toString results record a cache file name that File never redirects.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MinifierFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOGGER = "LoggerFactory.getLogger(\"Liferay\")";
  /**
   * Picks only the read overload that takes one String and returns a String.
   */
  public static final String READ_METHOD_WITH_STRING_SIGNATURE = "(Ljava/lang/String;)Ljava/lang/String;"; // javassist signature

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    CtMethod m = ctClass.getDeclaredMethod("getMinifiedBundleContent");
    
    // Swaps fullprefix for prefix. With fullprefix "/srv/app", prefix "/html/js/" and original
    // "/srv/app/a.js", substring(9) gives "a.js", so the result is "/html/js/a.js". With prefix
    // "/html/js", substring(8) gives "/a.js", producing the same result. When original is too
    // short, the exception is logged and original is returned unchanged.
    ctClass.addMethod(
        CtNewMethod.make(
            "public String jrFormat(String fullprefix, String prefix, String original) {"
            +"  try {"
            +"    if (prefix.endsWith(\"/\")) {"
            +"      original = prefix + original.substring(fullprefix.length() + 1);"
            +"    } else {"
            +"      original = prefix + original.substring(fullprefix.length());"
            +"    }"
            +"  } catch (StringIndexOutOfBoundsException e) {"
            +"    " + JR_LOGGER +".info(\"Problem substringing '{}' with '{}'\",original, fullprefix);"
            +"  }"
            +"  return original;"
            +"}", ctClass));
    
    m.addLocalVariable("jrFixedPrefix", cp.get(String.class.getName()));
    m.addLocalVariable("jrServletContext", cp.get(RebelServletContext.class.getName()));
    m.addLocalVariable("jrOriginalPath", cp.get(String.class.getName()));
    m.addLocalVariable("jrCacheFileName", cp.get(String.class.getName()));
    
    // Starting empty means the File check treats "no cache name yet" as a path that may be
    // redirected.
    m.insertBefore(""
        +"{ "
        +" jrCacheFileName = \"\"; "
        + "}");

    m.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        LoggerFactory.getLogger("Liferay").info("newxp test: " + e.getClassName() + " " + e.getLineNumber());
        // Keeps the constructed File unless it is missing and its path does not end with the last
        // recorded cache name. In that case the path is rebuilt by jrFormat and resolved through
        // the recorded servlet context.
        if ("java.io.File".equals(e.getClassName())) {
          // Fall back to the servlet context path when the file does not exist
          e.replace(""
              + "$_ = $proceed($$);"
              + " if ((jrCacheFileName.length() == 0 || !$1.endsWith(jrCacheFileName)) && !$_.exists()) { "
              + " $_ = new File(jrServletContext.getRealPath(jrFormat(jrFixedPrefix, jrOriginalPath, $1)));"
              + "}");
        }
      }
      
      public void edit(MethodCall m) throws CannotCompileException {
        LoggerFactory.getLogger("Liferay").info("Method test: " + m.getMethodName() + " " + m.getClassName() + " " + m.getLineNumber());
        if ("getRealPath".equals(m.getMethodName())) {
          // Records what the File and read replacements need: the returned real path as the prefix
          // to cut, the first argument as the context and the second argument as the requested
          // path.
          m.replace("$_ = $proceed($$);"
              + "jrFixedPrefix = $_;"
              + "jrServletContext = (RebelServletContext) $1;"
              + "jrOriginalPath = $2;");

        } else if ("read".equals(m.getMethodName()) && READ_METHOD_WITH_STRING_SIGNATURE.equals(m.getSignature())) {
          // When no file exists at the path argument, the argument is swapped for the
          // servlet-context location before read runs.
          m.replace(""
              + "File f = new File($1);"
              + "if (!f.exists()) {"
              + "  $1 = jrServletContext.getRealPath(jrFormat(jrFixedPrefix, jrOriginalPath, $1));"
              + "}"
              + "$_ = $proceed($$);");
        } else if ("getCacheFileName".equals(m.getMethodName())
            || ("toString".equals(m.getMethodName()) && !StringBuilder.class.getName().equals(m.getClassName()))) {
          // Every toString result also overwrites jrCacheFileName, so it holds the most recent
          // value. StringBuilder.toString is left out: it builds each bundle file path just
          // before new File(path), which would then never fall back.
          m.replace("$_ = $proceed($$);"
            + "jrCacheFileName = $_;"
            );
        }
      }
    });
    
  }

}
