/*
 * Tests that depend on the test hacks: an auto-deploy zip check that must see an archive still
 * being written, a hook's upgrade process that must run although the release is current, and a
 * trace line of FileUtil.delete on stderr. The upgrade test shares the service map in
 * RedeployIT.beans and reads the static flag of RecordingUpgrade.
 */
package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.liferay.portal.kernel.deploy.auto.AutoDeployException;
import com.liferay.portal.kernel.deploy.auto.BaseAutoDeployListener;
import com.liferay.portal.kernel.deploy.auto.context.AutoDeploymentContext;
import com.liferay.portal.kernel.upgrade.UpgradeProcess;
import com.liferay.portal.model.Release;
import com.liferay.portal.service.ReleaseLocalService;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.util.FileImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.zeroturnaround.javarebel.stub.Agent;

/**
 * J9 with -Drebel.enable_test_hacks=true, and J10's FileUtil trace, in a JVM of their own.
 */
public class HacksEnabledIT {

  /**
   * Created by class name from the hook's upgrade.processes property, so its result can only be
   * seen through a static field.
   */
  public static class RecordingUpgrade extends UpgradeProcess {
    /**
     * Never reset, so it only shows that some upgrade in this JVM ran.
     */
    static boolean ran;

    @Override
    protected void doUpgrade() {
      ran = true;
    }
  }

  @Test
  public void zipThatIsNotYetReadableIsRetried() throws Exception {
    // The war first holds plain text, which does not parse as a zip.
    final File war = File.createTempFile("hook", ".war");
    Files.write(war.toPath(), "copying".getBytes());
    BaseAutoDeployListener listener = new BaseAutoDeployListener() {
      public int deploy(AutoDeploymentContext context) {
        return 0;
      }
    };
    // After 500 ms the war is overwritten with a real zip holding the entry, so isMatchingFile
    // only answers true if it read the file again after its first failed attempt.
    new Thread() {
      public void run() {
        try {
          Thread.sleep(500);
          ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war));
          zip.putNextEntry(new ZipEntry("WEB-INF/liferay-hook.xml"));
          zip.close();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    }.start();
    assertTrue(listener.isMatchingFile(war, "WEB-INF/liferay-hook.xml"));

    // A file that stays broken must end in AutoDeployException carrying the ZipException; fail()
    // catches the case where the call returns.
    Files.write(war.toPath(), "broken".getBytes());
    try {
      listener.isMatchingFile(war, "WEB-INF/liferay-hook.xml");
      fail();
    } catch (AutoDeployException e) {
      assertTrue(e.getCause() instanceof java.util.zip.ZipException);
    }

    // A later portal's helper class must carry exactly one patch, BaseAutoDeployListenerCBP.
    Class<?> helper = Class.forName("com.liferay.portal.deploy.auto.PluginAutoDeployListenerHelper", false,
        Jars.withPlugin("com.liferay.portal.impl-93.0.0", "com.liferay.portal.kernel-146.0.1"));
    helper.getDeclaredMethods();
    assertEquals(Arrays.asList("BaseAutoDeployListenerCBP"), Agent.patchesOf(helper));
  }

  @Test
  public void hookUpgradeProcessesRun() throws Exception {
    Webapp hook = new Webapp("upgrade-hook");
    hook.write("WEB-INF/classes/portal.properties",
        "release.info.build.number=6205\nupgrade.processes=" + RecordingUpgrade.class.getName());
    // The release is up to date, so only the test hack runs the upgrade.
    final Release release = Webapp.standIn(Release.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("getBuildNumber") ? 6205 : null;
      }
    });
    // The service is registered under its interface name, and fetchRelease hands back the release
    // above.
    RedeployIT.beans.put(ReleaseLocalService.class.getName(), Webapp.standIn(ReleaseLocalService.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("fetchRelease") ? release : null;
      }
    }));
    PropsIT.initHookProperties(hook, Jars.withPlugin(hook.dir + "/WEB-INF/classes"));
    assertTrue(RecordingUpgrade.ran);
  }

  @Test
  public void fileUtilChangesAreTraced() throws Exception {
    // FileUtil works through a static FileImpl, which must be set before delete is called.
    new FileUtil().setFile(new FileImpl());
    File file = File.createTempFile("traced", ".txt");
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // stderr is swapped for an autoflushing stream and restored in finally, so later output
    // reaches the console even if delete throws.
    System.setErr(new PrintStream(err, true));
    try {
      FileUtil.delete(file);
    } finally {
      System.setErr(stderr);
    }
    assertTrue(err.toString(), err.toString().contains("FileUtil.delete [" + file + "]"));
  }
}
