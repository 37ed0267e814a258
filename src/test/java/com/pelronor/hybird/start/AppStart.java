package com.pelronor.hybird.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import stubs.GeocoderServer;
import stubs.XmppServer;

/**
 * The start: boots the app under Robolectric from its launcher as a device does, prints what shows,
 * then reads lines from stdin and plays the page's and the user's part:
 *   module.method {json}   call the top window's page bridge as page script would
 *   back | menu | online | offline | wait MS | tap TEXT
 *   link URI               an incoming mdlife: link;  notify EXTRA   a local notification click
 *   fix LAT LNG            a location fix from the GPS
 * After each line it prints every script the engine sent to a page, then what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        for (Failure failure : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        // the stand-ins on loopback: the reverse geocoder (reached as the HTTP proxy) and the XMPP server
        GeocoderServer geocoder = new GeocoderServer().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geocoder.port()));
        XmppServer xmpp = new XmppServer().start(5222); // the port the shipped config.json names
        AppDriver driver = new AppDriver().launch();
        show(driver);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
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
            case "fix": // a location fix from the device's GPS: fix LAT LNG
                String[] at = arg.split(" ");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(at[0]));
                fix.setLongitude(Double.parseDouble(at[1]));
                shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                driver.settle();
                break;
            case "notify":
                driver.deliver(new Intent("com.pelronor.sendLocalNotification").putExtra("extra", arg)
                        .setClass(driver.app, MDMainActivity.class));
                break;
            default:
                int dot = word.indexOf('.');
                String answer = driver.call(word.substring(0, dot), word.substring(dot + 1), arg.isEmpty() ? "{}" : arg);
                if (answer != null && !answer.isEmpty()) {
                    System.out.println("returned: " + answer);
                }
        }
    }

    private static void show(AppDriver driver) {
        for (String script : driver.scripts()) {
            System.out.println("script: " + script);
        }
        for (Intent intent : driver.external) {
            System.out.println("intent: " + intent);
        }
        driver.external.clear();
        System.out.print(driver.describe());
    }
}
