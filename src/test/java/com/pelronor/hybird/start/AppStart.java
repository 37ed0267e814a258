package com.pelronor.hybird.start;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import stubs.GeocoderServer;
import stubs.MediaStoreStandIn;
import stubs.UpdateServer;
import stubs.XmppServer;

/**
 * The start: boots the app under Robolectric from its launcher as a device does, prints what shows,
 * then reads lines from stdin and plays the page's and the user's part:
 *   module.method {json}   call the top window's page bridge as page script would
 *   back | menu | online | offline | wait MS | tap TEXT
 *   link URI               an incoming mdlife: link;  push DATA   a push notification click
 *   notify ID              a click on posted notification ID;  fix LAT LNG   a location fix from the GPS
 *   media PATH MS          a media file of MS milliseconds;  reply FILE | reply cancel   the gallery or camera answers
 * After each line it prints every script the engine sent to a page, then what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs the test through JUnit so the class can start as a plain program. It prints failure
     * traces and always exits with 0.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (Failure failure : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        // the stand-ins on loopback: one HTTP proxy for the reverse geocoder and the update server
        // (offering a newer build), and the XMPP server
        GeocoderServer geocoder = new GeocoderServer().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geocoder.port()));
        XmppServer xmpp = new XmppServer().start(5222); // the port the shipped config.json names
        AppDriver driver = new AppDriver();
        int installed = driver.app.getPackageManager().getPackageInfo(driver.app.getPackageName(), 0).versionCode;
        // version code installed + 1 makes the offer newer than the running build. The update stub
        // joins the geocoder's server so one proxy serves both.
        new UpdateServer(installed + 1, "next", "APK".getBytes("UTF-8"), "1").addTo(geocoder.server());
        // a phone's mounted external storage, and its media store
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        driver.launch();
        show(driver);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so input files can hold notes.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only, so JSON and text arguments keep their spaces.
            String[] parts = line.split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            try {
                act(driver, parts[0], arg);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            show(driver);
        }
        geocoder.stop();
        xmpp.stop();
    }

    private static void act(AppDriver driver, String word, String arg) throws Exception {
        switch (word) {
            case "back": driver.back(); break;
            case "menu": driver.menuKey(); break;
            case "online": driver.connectivity(true); break;
            case "offline": driver.connectivity(false); break;
            case "wait": driver.waitFor(Long.parseLong(arg)); break;
            case "tap": System.out.println(driver.tap(arg) ? "tapped " + arg : "no button " + arg); break;
            case "link":
                driver.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setClass(driver.app, MDMainActivity.class));
                break;
            case "fix":
                // Expects "LAT LNG" separated by a single space.
                String[] at = arg.split(" ");
                driver.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                break;
            case "notify": driver.clickNotification(Integer.parseInt(arg)); break;
            case "push": // the push service's notification click opens the app afresh with its payload
                driver.deliver(new Intent("jpush").putExtra("jpushData", arg).setClass(driver.app, MDMainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case "media":
                String[] media = arg.split(" ");
                driver.media(MDModlueUtil.getRealFilePath(media[0], driver.app), Integer.parseInt(media[1]));
                break;
            // "cancel" answers the pending gallery or camera request with null.
            case "reply": driver.reply(arg.equals("cancel") ? null : MDModlueUtil.getRealFilePath(arg, driver.app)); break;
            default:
                // Anything else is module.method, split at the first dot. A word without a dot
                // throws here, and the caller prints that.
                int dot = word.indexOf('.');
                // An empty argument becomes "{}", so methods always get a JSON object.
                String answer = driver.call(word.substring(0, dot), word.substring(dot + 1), arg.isEmpty() ? "{}" : arg);
                if (answer != null && !answer.isEmpty()) {
                    System.out.println("returned: " + answer);
                }
        }
    }

    private static void show(AppDriver driver) {
        // scripts() returns what was sent since its last call, so each script prints once.
        for (String script : driver.scripts()) {
            System.out.println("script: " + script);
        }
        for (Intent intent : driver.external) {
            System.out.println("intent: " + intent);
        }
        // Cleared so each intent prints only once.
        driver.external.clear();
        System.out.print(driver.describe());
    }
}
