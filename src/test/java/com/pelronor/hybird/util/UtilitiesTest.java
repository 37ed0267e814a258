package com.pelronor.hybird.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Every path call below takes the Robolectric application as its context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String W = "file:///android_asset/widget/";

    /**
     * Reads the file from the source tree relative to the working directory, so the test must run
     * from the module folder. The expected text then does not go through the code under test.
     */
    private static String shipped() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/widget/config.json")), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) {
        // The "\\A" delimiter makes the whole stream one token. An empty stream makes next() throw
        // NoSuchElementException instead of returning "".
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void pathsResolveInAssetsMode() throws Exception {
        String base = StorageDirs.getBasePath();
        assertEquals("config.json", MDModlueUtil.getRealFilePath("wgt://config.json", ctx));
        assertEquals(new File(base, "d/a.txt"), new File(MDModlueUtil.getRealFilePath("fs://d/a.txt", ctx)));
        assertEquals("https://h.test/a", MDModlueUtil.getRealFilePath("https://h.test/a", ctx));

        assertEquals(shipped(), read(MDModlueUtil.getPathStream("wgt://config.json", ctx)));
        assertEquals(shipped(), read(MDModlueUtil.getPathStream(W + "config.json", ctx)));
        // mkdirs may return false when the folder is left from an earlier run, so its result is
        // not checked.
        new File(base, "d").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(base, "d/a.txt"))) {
            out.write("fs text".getBytes("UTF-8"));
        }
        assertEquals("fs text", read(MDModlueUtil.getPathStream("fs://d/a.txt", ctx)));
        assertNull(MDModlueUtil.getPathStream("fs://d/none.txt", ctx));
        assertNull(MDModlueUtil.getPathStream("http://h.test/a", ctx));
    }

    @Test
    public void shippedWidgetModeAndConfig() throws Exception {
        // The flags start opposite to what is expected, so the asserts prove that initWidgetMode
        // set them itself.
        EngineConstants.useAssetsWidget = false;
        EngineConstants.widgetNeedsUnpack = true;
        WidgetConfigLoader.initWidgetMode();
        assertTrue(EngineConstants.useAssetsWidget);
        assertFalse(EngineConstants.useLocalWidget || EngineConstants.useDefaultWidget || EngineConstants.widgetNeedsUnpack);

        ConfigInfo c = WidgetConfigLoader.loadConfig(ctx);
        assertEquals("index.html", c.defaultSrc);
        assertTrue(c.appSetting.autoLaunch && c.appSetting.debugMode);
        assertEquals("portrait", c.appSetting.appOrientation);
        // The thirdPartySDKConfig section is parsed independently of the loader and compared as a
        // whole. getThirdConfigInfo must return the JSON text of one entry in it.
        JsonObject sdk = new JsonParser().parse(shipped()).getAsJsonObject().getAsJsonObject("thirdPartySDKConfig");
        assertEquals(sdk, c.thirdPartySDKConfig);
        assertEquals(sdk.get("rsaEncrypt").toString(), MDModlueUtil.getThirdConfigInfo("rsaEncrypt", ctx));
    }

    @Test
    public void modulesAndTheirScripts() throws Exception {
        List<ModuleInfo> modules = WidgetConfigLoader.loadModules(ctx);
        // The scripts list runs in step with the modules list: entry i of each belongs to the same
        // module, in the shipped order below.
        assertEquals(4, modules.size());
        List<String> scripts = WidgetConfigLoader.getModuleScripts();
        String[] names = {"md", "yhxmpp", "rsaEncrypt", "docReader"};
        for (int i = 0; i < 4; i++) {
            ModuleInfo m = modules.get(i);
            assertEquals(names[i], m.name);
            // A className that is not on the classpath fails the test here with
            // ClassNotFoundException.
            Class<?> cls = Class.forName(m.className);
            String script = scripts.get(i);
            // Each script wraps one object m in a function that takes window. It adds one
            // forwarder per method, then publishes m as window.<name>. For module md and method x,
            // the forwarder reads m.x=function(){return md.mdp('md','x',arguments)};
            assertTrue(script.startsWith("javascript:(function(window){var m = {};"));
            assertTrue(script.endsWith("window." + m.name + "= m;})(window)"));
            for (String method : m.methods) {
                // Throws NoSuchMethodException unless the class has a public method taking
                // (String, String) for every listed name.
                cls.getMethod(method, String.class, String.class);
                assertTrue(script.contains("m." + method + "=function(){return md.mdp('" + m.name + "','" + method + "',arguments)};"));
            }
            // syncMethods is optional. When present, each entry must also be in methods, and its
            // Java method must return String.
            if (m.syncMethods != null) {
                for (String method : m.syncMethods) {
                    assertTrue(m.methods.contains(method));
                    assertEquals(String.class, cls.getMethod(method, String.class, String.class).getReturnType());
                }
            }
        }
    }
}
