/*
 * Drives Liferay's theme filters by reflection against proxied servlet objects and temporary
 * webapp folders, checking that editing a theme stylesheet or its imported Sass partial makes the
 * CSS rebuild and stops the header filter's 304. Requests and responses are proxies over the
 * shared request and response maps: the test writes answers into request, and response collects
 * whatever the code sets. The second test installs recording caches and file services, some inside
 * class loaders over specific Liferay jars, and checks cache clearing on a request, stream closing
 * while a resource is timed, and minifier reads from rebel sources.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.cache.key.SimpleCacheKeyGenerator;
import com.liferay.portal.kernel.cache.key.CacheKeyGeneratorUtil;
import com.liferay.portal.kernel.cache.SingleVMPool;
import com.liferay.portal.kernel.cache.SingleVMPoolUtil;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.servlet.ComboServlet;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.util.FastDateFormatFactoryImpl;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.servlet.filters.aggregate.AggregateFilter;
import com.liferay.portal.servlet.filters.cache.CacheFilter;
import com.liferay.portal.servlet.filters.dynamiccss.DynamicCSSFilter;
import com.liferay.portal.servlet.filters.dynamiccss.DynamicCSSUtil;
import com.liferay.portal.servlet.filters.header.HeaderFilter;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.FileImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.stub.Agent;

/**
 * J7: an edited theme css is regenerated, not served stale.
 */
public class ThemeIT {

  /**
   * Answers for request proxies, keyed by method name (getRequestURI) or by attribute or parameter
   * name (the ThemeDisplay key).
   */
  static final Map<String, Object> request = new HashMap<String, Object>();
  /**
   * Collects what response setters receive, keyed by setter name, so setStatus(304) leaves
   * "setStatus" mapped to 304; both tests share it, and the first removes each status after
   * checking it.
   */
  static final Map<String, Object> response = new HashMap<String, Object>();

  /**
   * Proxies type over answers; going through Webapp.standIn means an absent answer for a primitive
   * result becomes false or zero instead of a null that could not be unboxed.
   */
  static <T> T http(Class<T> type, final Map<String, Object> answers) {
    return Webapp.standIn(type, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Only the last argument is kept, so setHeader(name, value) stores the value under
        // "setHeader" and the header name is lost.
        if (method.getName().startsWith("set")) answers.put(method.getName(), args[args.length - 1]);
        if (method.getName().equals("getAttribute") || method.getName().equals("getParameter")) return answers.get(args[0]);
        if (method.getName().startsWith("getInitParameterNames")) return Collections.emptyEnumeration();
        return answers.get(method.getName());
      }
    });
  }

  @Test
  public void editedThemeCssIsRegenerated() throws Exception {
    RedeployIT.standInServices();
    // These setters are instance methods, so a throwaway instance is made only to call each one.
    new FileUtil().setFile(new FileImpl());
    new FastDateFormatFactoryUtil().setFastDateFormatFactory(new FastDateFormatFactoryImpl());
    new CacheKeyGeneratorUtil().setDefaultCacheKeyGenerator(new SimpleCacheKeyGenerator());
    Webapp theme = new Webapp("theme");
    // Registering theme.dir as a rebel source makes Webapp.getRealPath look there before anywhere
    // else.
    ServletIntegrationFactory.getInstance().addRebelSource((RebelServletContext) theme.context, theme.dir);
    theme.attributes.put("javax.servlet.context.tempdir", Files.createTempDirectory("work").toFile());
    theme.write("css/main.css", "@import \"partial\";\nbody { color: red; }");
    theme.write("css/_partial.scss", ".a { color: blue; }");
    theme.write("WEB-INF/web.xml", "<web-app/>");

    Map<String, Object> config = new HashMap<String, Object>();
    config.put("getServletContext", theme.context);
    DynamicCSSFilter filter = new DynamicCSSFilter();
    filter.init(http(FilterConfig.class, config));
    // The private static Ruby script field is filled from the sass.rb test resource, read as
    // UTF-8.
    Field script = DynamicCSSUtil.class.getDeclaredField("_rubyScript");
    script.setAccessible(true);
    script.set(null, new String(Files.readAllBytes(Paths.get(getClass().getResource("/sass.rb").toURI())), "UTF-8"));

    ThemeDisplay themeDisplay = new ThemeDisplay();
    themeDisplay.setPathThemeCss(new File(theme.dir, "deployed/css").getPath());
    request.put(WebKeys.THEME_DISPLAY, themeDisplay);
    request.put("getRequestURI", "/theme/css/main.css");
    request.put("getContextPath", "/theme");
    // The filter chain argument is null; this method is only reached through reflection.
    Method content = DynamicCSSFilter.class.getDeclaredMethod("getDynamicContent", HttpServletRequest.class, HttpServletResponse.class, FilterChain.class);
    content.setAccessible(true);
    Object[] args = { http(HttpServletRequest.class, request), http(HttpServletResponse.class, response), null };

    // Sass finds the partial in the theme's sources, not in the deployed path.
    Object css = content.invoke(filter, args);
    assertTrue(String.valueOf(css), String.valueOf(css).contains(".a { color: blue; }"));
    // With nothing edited, the next call yields a File instead of a built String; the loop below
    // reads String-then-File as one rebuild followed by reuse.
    assertTrue(content.invoke(filter, args) instanceof File);

    HeaderFilter header = new HeaderFilter();
    header.init(http(FilterConfig.class, config));
    Method headers = HeaderFilter.class.getDeclaredMethod("processFilter", HttpServletRequest.class, HttpServletResponse.class, FilterChain.class);
    headers.setAccessible(true);
    // Every getDateHeader call answers 2000 whatever header is asked for, and the query carries
    // t=1000; with no file edited, the filter must answer 304.
    request.put("getQueryString", "t=1000");
    request.put("getDateHeader", 2000L);
    // The chain proxy looks up "doFilter" in the response map, finds nothing and returns null, so
    // the chain does no work.
    Object[] headerArgs = { args[0], args[1], http(FilterChain.class, response) };
    headers.invoke(header, headerArgs);
    // Removing the status makes a later null mean that no status was set at all.
    assertEquals(304, response.remove("setStatus"));

    for (String edited : new String[] { "css/main.css", "css/_partial.scss" }) {
      // Appending a space changes the content, and Webapp.write moves the file time past any
      // earlier check.
      theme.write(edited, new String(Files.readAllBytes(new File(theme.dir, edited).toPath()), "UTF-8") + " ");
      headers.invoke(header, headerArgs);
      // An edit to the main file or to the partial alone must stop the 304; the edited path serves
      // as the failure message.
      assertEquals(edited, null, response.remove("setStatus"));
      // After each edit exactly one call rebuilds (String) before reuse (File) resumes.
      assertTrue(edited, content.invoke(filter, args) instanceof String);
      assertTrue(edited, content.invoke(filter, args) instanceof File);
    }

    // Their css minifier is not served: these two are loaded and patched only.
    assertEquals(Arrays.asList("AggregateFilterCBP"), Agent.patchesOf(AggregateFilter.class));
    assertEquals(Arrays.asList("CacheFilterCBP"), Agent.patchesOf(CacheFilter.class));
  }

  /** A stand-in for the named interface of that loader. */
  static Object standIn(ClassLoader loader, String type, InvocationHandler handler) throws Exception {
    // The interface is loaded through the given loader because classes from the plugin jars are
    // distinct from same-named classes on the test classpath, and their setters accept only the
    // loader's own type.
    return Proxy.newProxyInstance(loader, new Class<?>[] { loader.loadClass(type) }, handler);
  }

  /**
   * Calls every public setter of the class whose first parameter accepts value, each on a fresh
   * no-argument instance, so all matching setters receive it.
   */
  static void set(ClassLoader loader, String util, Object value) throws Exception {
    for (Method setter : loader.loadClass(util).getMethods()) {
      if (setter.getName().startsWith("set") && setter.getParameterTypes()[0].isInstance(value)) setter.invoke(setter.getDeclaringClass().newInstance(), value);
    }
  }

  @Test
  public void cachesAndStreamsOfOtherPortalsAreLetGo() throws Exception {
    final List<String> calls = new ArrayList<String>();
    final InvocationHandler record = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Records the method name plus the first argument, such as "read /tmp/.../a.js", or the
        // name alone when there are no arguments.
        calls.add(method.getName() + (args == null ? "" : " " + args[0]));
        // getLastModified answers 42 and read answers an empty string; every other call gets null.
        return method.getName().equals("getLastModified") ? (Object) 42L : method.getName().equals("read") ? "" : null;
      }
    };
    InvocationHandler pool = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        // Every pool method, such as a cache lookup, returns a proxy of its declared return type
        // whose calls are recorded.
        return Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class<?>[] { method.getReturnType() }, record);
      }
    };
    new SingleVMPoolUtil().setSingleVMPool(Webapp.standIn(SingleVMPool.class, pool));
    ComboServlet combo = new ComboServlet();
    RequestIntegrationFactory.fireRequest();
    // Creating the servlet takes its caches from the pool; the fired request must then produce
    // exactly two removeAll calls and nothing else.
    assertEquals(Arrays.asList("removeAll", "removeAll"), calls);

    // 6.2.1's ServletContextUtil closes the stream that it opens to time a resource.
    final URL url = new URL(null, "test:/main.css", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
          public void connect() {
          }

          public long getLastModified() {
            return 42;
          }

          public InputStream getInputStream() {
            return new ByteArrayInputStream(new byte[0]) {
              public void close() {
                calls.add("close");
              }
            };
          }
        };
      }
    });
    // Every context method returns the test URL, so whatever lookup the utility makes lands on the
    // fake connection.
    ServletContext context = Webapp.standIn(ServletContext.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return url;
      }
    });
    Method lastModified = Jars.withPlugin("portal-service-6.2.1").loadClass("com.liferay.portal.kernel.servlet.ServletContextUtil")
        .getMethod("getLastModified", ServletContext.class, String.class, boolean.class);
    assertEquals(42L, lastModified.invoke(null, context, "/main.css", false));
    // The close must be the most recent recorded call.
    assertEquals("close", calls.get(calls.size() - 1));

    // 6.1.1's MinifierFilter finds a bundle's files in the portal's sources.
    Webapp portal = new Webapp("minifier");
    portal.attributes.put("javax.servlet.context.tempdir", Files.createTempDirectory("work").toFile());
    // PropsImpl loads this file from the loader's first path: bundle jrbundle lives in /html/js
    // and contains a.js.
    portal.write("classes/portal-ext.properties", "javascript.bundle.ids=jrbundle\njavascript.bundle.dir[jrbundle]=/html/js\njrbundle=a.js");
    ClassLoader loader = Jars.withPlugin(portal.dir + "/classes", "portal-impl-6.1.1", "portal-service-6.1.1");
    set(loader, "com.liferay.portal.kernel.util.PropsUtil", loader.loadClass("com.liferay.portal.util.PropsImpl").newInstance());
    set(loader, "com.liferay.portal.kernel.cache.SingleVMPoolUtil", standIn(loader, "com.liferay.portal.kernel.cache.SingleVMPool", pool));
    set(loader, "com.liferay.portal.kernel.util.FileUtil", standIn(loader, "com.liferay.portal.kernel.util.File", record));
    set(loader, "com.liferay.portal.kernel.cache.key.CacheKeyGeneratorUtil",
        loader.loadClass("com.liferay.portal.cache.key.SimpleCacheKeyGenerator").newInstance());
    // The deployed html/js folder exists but stays empty; a.js exists only in the sources webapp.
    new File(portal.dir, "html/js").mkdirs();
    Webapp sources = new Webapp("sources");
    File source = sources.write("html/js/a.js", "var a;");
    // Once sources.dir is a rebel source of the portal context, getRealPath("/html/js/a.js")
    // resolves to the sources copy.
    ServletIntegrationFactory.getInstance().addRebelSource((RebelServletContext) portal.context, sources.dir);
    Map<String, Object> config = new HashMap<String, Object>();
    config.put("getServletContext", portal.context);
    Class<?> minifierClass = loader.loadClass("com.liferay.portal.servlet.filters.minifier.MinifierFilter");
    Object minifier = minifierClass.newInstance();
    minifierClass.getMethod("init", FilterConfig.class).invoke(minifier, http(FilterConfig.class, config));
    // Request attributes tell the filter to treat the request as the js bundle jrbundle.
    Map<String, Object> bundle = new HashMap<String, Object>();
    bundle.put("minifierType", "js");
    bundle.put("minifierBundleId", "jrbundle");
    bundle.put("getRequestURI", "/minifier/js/a.js");
    HttpServletRequest request = http(HttpServletRequest.class, bundle);
    Method cacheFileName = minifierClass.getDeclaredMethod("getCacheFileName", HttpServletRequest.class);
    cacheFileName.setAccessible(true);
    File cacheFile = new File((String) cacheFileName.invoke(minifier, request));
    cacheFile.getParentFile().mkdirs();
    cacheFile.createNewFile();
    // Dating the cache file 60 seconds before the source makes it older than the source, so the
    // minifier does not reuse it and rereads the bundle files.
    cacheFile.setLastModified(source.lastModified() - 60000);
    Method content = minifierClass.getDeclaredMethod("getMinifiedBundleContent", HttpServletRequest.class, HttpServletResponse.class);
    content.setAccessible(true);
    try {
      content.invoke(minifier, request, http(HttpServletResponse.class, response));
    } catch (Exception minifierNotServed) {
      // the JavaScript minifier is not served; the files were read before it ran
    }
    // The read must name the file in the sources folder, not the deployed one.
    assertTrue(calls.toString(), calls.contains("read " + source.getPath()));
  }
}
