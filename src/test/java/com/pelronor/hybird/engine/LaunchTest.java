/*
 * Robolectric tests that drive the app through AppDriver from launcher start to a shown page,
 * covering the splash hand-off, widget config applied to windows, widget.zip unpacking, update
 * prompts and local-widget mode. Each test changes static state: the cached widget config,
 * EngineConstants flags, the current app key, log switches and the proxy system properties. setUp
 * and tearDown put all of these back so tests can run in any order. serve() writes a widget onto
 * disk and sends every HTTP request to a stub UpdateServer through the JVM proxy properties.
 */
package com.pelronor.hybird.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.DeviceUtil;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.PropertyCache;
import com.pelronor.hybird.md.engine.util.StatusBarUtil;
import com.pelronor.hybird.md.engine.util.StorageDirs;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;
import com.pelronor.hybird.md.engine.util.cache.CacheManager;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import log.DebugSwitch;
import log.MessageLogger;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * A new driver is built for each test, after the config cache has been cleared.
     */
    private AppDriver driver;
    /**
     * Set only by serve(), so it stays null in tests that need no HTTP; tearDown stops it only
     * when it was started.
     */
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Tests edit the object that loadConfig returns (see setting()), so the static cache is
        // cleared to keep one test's edits out of the next.
        resetConfig();
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        resetConfig();
        // These flags are static and live for the whole JVM, so a mode one test turns on would
        // otherwise carry into the next.
        EngineConstants.useLocalWidget = EngineConstants.widgetNeedsUnpack = false;
        CacheManager.getInstance().setCurrentAppKey(null);
        DebugSwitch.enabled = false;
        MessageLogger.enabled = true;
        // serve() points the proxy at the stub's port; leaving it set would send later tests' HTTP
        // to a server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The field is private and static, so it is opened by reflection and set with a null target.
     */
    private static void resetConfig() throws Exception {
        Field config = WidgetConfigLoader.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    /** As when the app ships widget.zip (unpacked to external storage). */
    private void unpackMode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EngineConstants.widgetNeedsUnpack = true;
        EngineConstants.useAssetsWidget = false;
    }

    /**
     * Returns the cached config's settings object, so several setting() calls in one test edit the
     * same instance before launch reads it.
     */
    private AppSetting setting() {
        return WidgetConfigLoader.loadConfig(driver.app).appSetting;
    }

    /**
     * Builds a minimal widget in widgetDir (config.json and an empty index.html) and starts the
     * update stub that all HTTP is proxied to.
     */
    private void serve(String appInfo, File widgetDir) throws Exception {
        widgetDir.mkdirs();
        // appInfo is spliced in as raw text, so callers must pass valid JSON object text, such as
        // "{}".
        Files.write(new File(widgetDir, "config.json").toPath(), ("{\"defaultSrc\":\"index.html\",\"appSetting\":{},"
                + "\"appInfo\":" + appInfo + "}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(widgetDir, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // Other tests depend on these values: the update prompt must show "9.9", the downloaded
        // file must hold "APK", and "2.1" must be stored as the widget version.
        server = new UpdateServer(99, "9.9", "APK".getBytes(StandardCharsets.UTF_8), "2.1");
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Test
    public void launcherWaitsThenOpensRootPageAndClosesSplashes() throws Exception {
        // Starts the app the way the launcher does, with a MAIN intent aimed at the splash.
        driver.deliver(new Intent(Intent.ACTION_MAIN).setClass(driver.app, SplashActivity.class));
        // At 900 ms only the splash exists; by 1100 ms the main activity has taken its place. So
        // the hand-off happens between those two times.
        driver.waitFor(900);
        assertEquals(1, driver.activities().size());
        assertTrue(driver.top() instanceof SplashActivity);
        driver.waitFor(200);
        assertEquals(1, driver.activities().size());
        assertTrue(driver.top() instanceof MDMainActivity);
        assertEquals("file:///android_asset/widget/index.html", driver.page().getUrl());
    }

    @Test
    public void withoutATaskListTheSplashStopsWithoutAWarning() throws Exception {
        // An empty task list; the splash must still hand over, and the describe text must not
        // contain the warning string.
        shadowOf((ActivityManager) driver.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<>());
        driver.launch();
        assertTrue(driver.top() instanceof MDMainActivity);
        assertFalse(driver.describe().contains("劫持"));
    }

    @Test
    public void withoutAutoLaunchOnlyThePageClosesSplashes() throws Exception {
        // With autoLaunch off, the splashes stay until the page calls removeLaunchView.
        // Whitelisting this device's id keeps the permission message from showing.
        setting().autoLaunch = false;
        setting().whitelist = new JsonArray();
        setting().whitelist.add(DeviceUtil.getDeviceId(driver.app));
        driver.launch();
        // Two launch activities plus the main one.
        assertEquals(3, driver.activities().size());
        driver.call("md", "removeLaunchView", "{}");
        assertEquals(Arrays.asList(driver.main()), driver.activities());
        assertFalse(driver.describe().contains("dialog"));
    }

    @Test
    public void configIsAppliedOnRootWindow() throws Exception {
        AppSetting s = setting();
        s.appOrientation = "landscapeLeft";
        // The chained assignment sets all three flags to true.
        s.fullScreen = s.statusBarAppearance = s.showProgress = true;
        s.frameBackground = "#123456";
        s.whitelist = new JsonArray();
        // A whitelist that does not hold this device's id triggers the bracketed message checked
        // below.
        s.whitelist.add("another-device");
        driver.launch();
        String shows = driver.describe();
        assertTrue(shows.contains("activity MDMainActivity (landscape, fullscreen)\n"));
        assertTrue(shows.contains("[本手机没有该APP的使用权限]"));
        MDMainActivity main = driver.main();
        // The "landscapeLeft" setting must map to SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        int flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);

        MDWebview root = driver.page();
        // Reloading with a query shows the progress bar as the browser's second child; after
        // settle() it has been removed, leaving one child.
        root.loadUrl(root.getUrl() + "?again");
        assertTrue(root.getMdBrowser().getChildAt(1) instanceof ProgressBar);
        driver.settle();
        assertEquals(1, root.getMdBrowser().getChildCount());

        driver.call("md", "openFrame", "{\"name\":\"f\",\"url\":\"f.html\"}");
        MDWebview frame = main.getTopWindow().getFrames().get("f").getMdWebview();
        // "#123456" has no alpha, so the frame gets it as opaque: 0xff123456.
        assertEquals(0xff123456, shadowOf(frame).getBackgroundColor());

        driver.waitFor(500);
        driver.call("md", "openWin", "{\"name\":\"w2\",\"url\":\"b.html\",\"navigationBar\":{\"title\":\"T\"}}");
        assertTrue(driver.describe().contains("window w2 file:///android_asset/widget/b.html [nav: T]\n"));
        ViewGroup container = (ViewGroup) driver.page().getMdBrowser().getParent();
        // With the status-bar setting on, each new window's container pads its second child by the
        // status bar height.
        int statusBar = StatusBarUtil.getStatusBarHeight(main);
        assertTrue(statusBar > 0);
        assertEquals(statusBar, container.getChildAt(1).getPaddingTop());
    }

    @Test
    public void unpackModeFinishesWhenWidgetZipFailsToUnpack() throws Exception {
        unpackMode();
        driver.launch();
        // No widget.zip ships in the assets, so unpacking fails: every activity finishes and no
        // app key is stored.
        assertTrue(driver.until(() -> driver.activities().isEmpty()));
        assertNull(CacheManager.getInstance().getCurrentAppKey());
    }

    @Test
    public void unpackModeUnpacksWidgetZipStoresTheKeyAndOpensIt() throws Exception {
        unpackMode();
        // the app ships assets/widget.zip
        File apk = File.createTempFile("widget", ".apk");
        try (ZipOutputStream outer = new ZipOutputStream(new FileOutputStream(apk))) {
            outer.putNextEntry(new ZipEntry("assets/widget.zip"));
            // The inner stream writes through the outer entry. finish() completes the inner zip
            // without closing the outer stream, which try-with-resources then closes.
            ZipOutputStream inner = new ZipOutputStream(outer);
            inner.putNextEntry(new ZipEntry("config.json"));
            inner.write(("{\"defaultSrc\":\"index.html\",\"appInfo\":{\"signInfo\":\""
                    + DeviceUtil.getSignatureMd5(driver.app) + "\"}}").getBytes(StandardCharsets.UTF_8));
            inner.finish();
        }
        // Appending the temp APK to the AssetManager makes assets/widget.zip visible to the app.
        // The finally block restores the shipped set so no other test sees it.
        AssetManager assets = driver.app.getAssets();
        ApkAssets[] shipped = assets.getApkAssets();
        List<ApkAssets> all = new ArrayList<>(Arrays.asList(shipped));
        all.add(ApkAssets.loadFromPath(apk.getPath()));
        assets.setApkAssets(all.toArray(new ApkAssets[0]), true);
        try {
            driver.launch();
            // Waits until the main activity exists and is the only activity, meaning unpacking
            // finished and the splash closed.
            assertTrue(driver.until(() -> driver.main() != null && driver.activities().size() == 1));
            assertTrue(new File(StorageDirs.getWidgetDir(driver.app), "config.json").exists());
            // A successful unpack records the app key, unlike the failed case above where it stays
            // null.
            assertEquals(DeviceUtil.getAppKey(driver.app), CacheManager.getInstance().getCurrentAppKey());
            assertTrue(driver.page().getUrl().endsWith("/widget/index.html"));
            assertFalse(driver.describe().contains("dialog"));
        } finally {
            assets.setApkAssets(shipped, true);
        }
    }

    @Test
    public void unpackedWidgetAsksToInstallANewerBuild() throws Exception {
        unpackMode();
        // Sets the app key a finished unpack would store, and serves files straight into the
        // widget dir, so launch opens them instead of unpacking.
        CacheManager.getInstance().setCurrentAppKey(DeviceUtil.getAppKey(driver.app));
        serve("{\"appuid\":\"a1\",\"useruid\":\"u1\",\"signInfo\":\"" + DeviceUtil.getSignatureMd5(driver.app) + "\"}",
                StorageDirs.getWidgetDir(driver.app));
        driver.launch();
        assertTrue(driver.page().getUrl().endsWith("/widget/index.html"));
        assertTrue(driver.until(() -> driver.describe().contains("9.9")));
        // Taps the update button that the "9.9" prompt shows.
        driver.tap("更新");
        // Intents that leave the app are collected in driver.external; the first one is the
        // installer.
        assertTrue(driver.until(() -> !driver.external.isEmpty()));
        Intent install = driver.external.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        // The download is saved as local.apk and holds exactly the bytes the stub served.
        assertTrue(install.getData().getPath().endsWith("/local.apk"));
    }

    @Test
    public void localWidgetModeWithoutWidgetOpensNothing() throws Exception {
        EngineConstants.useLocalWidget = true;
        driver.launch();
        // With local-widget mode on and no widget files, the main activity opens but has no
        // window, and the expected error is logged.
        assertNull(driver.main().getTopWindow());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Ors over every log entry, so the message may appear anywhere in the log.
            logged |= "同步html文件出错".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    public void localWidgetModeStoresTheWidgetVersion() throws Exception {
        EngineConstants.useLocalWidget = true;
        // Local-widget mode reads from the internal widget dir, so the files are served there.
        serve("{}", StorageDirs.getInternalWidgetDir(driver.app));
        driver.launch();
        assertTrue(driver.page().getUrl().endsWith("/widget/index.html"));
        // The version "2.1" comes from the stub and is stored asynchronously, hence the polling.
        assertTrue(driver.until(() -> "2.1".equals(PropertyCache.getWidgetVersion(driver.app))));
    }
}
