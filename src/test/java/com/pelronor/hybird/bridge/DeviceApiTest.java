/*
 * Robolectric tests drive the md bridge's device APIs through AppDriver: location fixes, reverse
 * geocoding against a local stub server, dial, SMS and mail intents, and installing, opening, icon
 * export and reboot of apps. Each test launches a fresh app in setUp. Answers are read in one of
 * two ways: as callback JSON keyed by the id of the last bridge call, or as intents captured in
 * driver.external. A test that starts the geocoder routes JVM-wide HTTP to it through proxy system
 * properties. tearDown stops that server and removes those properties.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.util.StorageDirs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import stubs.GeocoderServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
    private AppDriver driver;
    /**
     * Only the geocoder test sets this; it stays null elsewhere and is nulled after a manual stop,
     * so tearDown never stops it twice.
     */
    private GeocoderServer geocoder;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver().launch();
    }

    @After
    public void tearDown() {
        if (geocoder != null) {
            geocoder.stop();
        }
        // Proxy properties are JVM-wide, so leaving them set would send later tests' HTTP traffic
        // to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The most recently captured outgoing intent; it needs at least one intent recorded before the
     * call, else the index is -1.
     */
    private Intent sent() {
        return driver.external.get(driver.external.size() - 1);
    }

    private void fix(double lat, double lng) {
        // Every fix moves the shadow clock forward two seconds first, so consecutive fixes in one
        // test carry distinct, increasing times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // fixes come more than the service's interval apart
        driver.fix(lat, lng);
    }

    @Test
    public void startLocationReportsFixesUntilStopped() throws Exception {
        driver.call("md", "startLocation", ""); // no params: stops after the first fix
        // Each callback for this request is looked up by this id; callback(id) returning null
        // means nothing new was reported.
        String id = driver.lastCallbackId();
        fix(31.24, 121.49);
        JSONObject data = driver.callback(id).getJSONObject("data");
        assertEquals(31.24, data.getDouble("latitude"), 1e-9);
        assertEquals(121.49, data.getDouble("longitude"), 1e-9);
        // A second fix produces no callback, which shows the default request removed its listener
        // after the first.
        fix(31.25, 121.49);
        assertNull(driver.callback(id));

        // autoStop false keeps reporting; filter 100 drops fixes closer than 100 m to the last
        // reported one.
        driver.call("md", "startLocation", "{\"autoStop\":false,\"filter\":100}");
        id = driver.lastCallbackId();
        fix(39.9, 116.4);
        assertEquals(39.9, driver.callback(id).getJSONObject("data").getDouble("latitude"), 1e-9);
        fix(39.9001, 116.4); // 11 m: within the filter
        assertNull(driver.callback(id));
        // 0.01 degree of latitude is about 1.1 km, well past the 100 m filter, so this fix is
        // reported.
        fix(39.91, 116.4);
        assertEquals(39.91, driver.callback(id).getJSONObject("data").getDouble("latitude"), 1e-9);
        driver.call("md", "stopLocation", "{}");
        // After stopLocation, even a fix far from the last one yields no callback.
        fix(39.92, 116.4);
        assertNull(driver.callback(id));
    }

    @Test
    public void getAddressAsksTheGeocoder() throws Exception {
        // The stub listens on a local port and the proxy properties send the bridge's geocoder
        // request there.
        geocoder = new GeocoderServer().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(geocoder.port()));
        driver.call("md", "getAddress", "{\"latitude\":31.2401,\"longitude\":121.4901}");
        JSONObject data = driver.poll(driver.lastCallbackId()).getJSONObject("data");
        assertEquals("上海市黄浦区中山东一路1号", data.getString("address"));
        assertEquals("黄浦区", data.getJSONObject("component").getString("district"));
        assertEquals("中山东一路1号", data.getJSONObject("component").getString("street"));

        geocoder.server().removeContext("/geocoder/v2/"); // a refusal (bad key): an error object, no result
        geocoder.server().createContext("/geocoder/v2/", ex -> {
            // HTTP itself succeeds; the refusal shows only in the JSON status and message, so the
            // bridge has to judge the body, not the response code.
            byte[] refusal = "{\"status\":200,\"message\":\"AK error\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, refusal.length);
            ex.getResponseBody().write(refusal);
            ex.close();
        });
        driver.call("md", "getAddress", "{\"latitude\":31.2401,\"longitude\":121.4901}");
        assertFalse(driver.poll(driver.lastCallbackId()).isNull("error"));

        geocoder.stop(); // unreachable: the page gets an error
        // Nulled so tearDown does not stop the server again.
        geocoder = null;
        driver.call("md", "getAddress", "{\"latitude\":31.2401,\"longitude\":121.4901}");
        JSONObject answer = driver.poll(driver.lastCallbackId());
        assertTrue(answer.isNull("data"));
        assertFalse(answer.isNull("error"));
    }

    @Test
    public void callSmsAndMailOpenTheDeviceApps() throws Exception {
        driver.call("md", "call", "{\"number\":\"10086\"}");
        // call opens the dialer with a tel: URI instead of placing the call.
        assertEquals(Intent.ACTION_DIAL, sent().getAction());
        assertEquals("tel:10086", sent().getDataString());

        // The shadow records the last text handed to SmsManager, which is how silent sends are
        // observed.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        driver.call("md", "sms", "{\"numbers\":[\"111\",\"222\"],\"text\":\"hi\",\"silent\":true}");
        assertEquals(true, driver.callback(driver.lastCallbackId()).getJSONObject("data").get("status"));
        // With two numbers the last recorded destination is "222", the final number in the list.
        assertEquals("222", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi", sms.getLastSentTextMessageParams().getText());
        // Cleared so the null check below proves the empty-text call sent nothing.
        sms.clearLastSentTextMessageParams();
        driver.call("md", "sms", "{\"numbers\":[\"111\"],\"text\":\"\",\"silent\":true}"); // nothing to send
        assertNull(sms.getLastSentTextMessageParams());
        // Without silent, a compose screen opens addressed to the first number, with the text in
        // sms_body.
        driver.call("md", "sms", "{\"numbers\":[\"111\",\"222\"],\"text\":\"hi\"}");
        assertEquals(Intent.ACTION_SENDTO, sent().getAction());
        assertEquals("smsto:111", sent().getDataString());
        assertEquals("hi", sent().getStringExtra("sms_body"));

        driver.call("md", "mail", "{\"recipients\":[\"a@x.org\",\"b@x.org\"],\"subject\":\"S\",\"body\":\"B\","
                + "\"attachments\":[\"fs://doc/a.txt\"]}");
        // The outgoing intent wraps the real send intent in EXTRA_INTENT, so the mail fields are
        // read from the inner one.
        Intent mail = sent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + StorageDirs.getBasePath() + "/doc/a.txt"),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void appApisInstallOpenAndReboot() throws Exception {
        String apk = StorageDirs.getBasePath() + "/apk/new.apk";
        // This call answers synchronously with the resolved path; File normalises it before
        // comparing with the expected path.
        assertEquals(apk, new File(driver.call("md", "getSchemeURLRealPath", "{\"url\":\"fs://apk/new.apk\"}")).getPath());
        // URLs without the fs scheme come back unchanged.
        assertEquals("http://h.test/a", driver.call("md", "getSchemeURLRealPath", "{\"url\":\"http://h.test/a\"}"));
        driver.call("md", "installApp", "{\"appUri\":\"fs://apk/new.apk\"}");
        // installApp sends an intent with the package-archive MIME type, pointing at the resolved
        // file.
        assertEquals("application/vnd.android.package-archive", sent().getType());
        assertEquals(apk, new File(sent().getData().getPath()).getPath());

        assertEquals("false", driver.call("md", "appIsInstalled", "{\"appBundle\":\"org.other\"}"));
        // A missing appBundle also answers "false".
        assertEquals("false", driver.call("md", "appIsInstalled", "{}"));
        // The intent count is saved so the next check can show that openApp sent nothing for an
        // absent package.
        int count = driver.external.size();
        driver.call("md", "openApp", "{\"androidPkg\":\"org.other\"}"); // not installed: nothing opens
        assertEquals(count, driver.external.size());
        ComponentName other = new ComponentName("org.other", "org.other.Main");
        // Registering an activity with a MAIN/LAUNCHER filter is what lets the package manager
        // resolve a launch intent for the package.
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        assertEquals("true", driver.call("md", "appIsInstalled", "{\"appBundle\":\"org.other\"}"));
        driver.call("md", "openApp", "{\"androidPkg\":\"org.other\"}");
        assertEquals(other, sent().getComponent());

        driver.call("md", "getAppIcon", "{}");
        String icon = driver.callback(driver.lastCallbackId()).getJSONObject("data").getString("url");
        assertEquals(StorageDirs.getBasePath() + "/appIcon.png", icon);
        // A non-empty file shows the icon was written to disk, not just its path reported.
        assertTrue(new File(icon).length() > 0);

        driver.call("md", "rebootApp", "{}"); // the task is cleared and the app comes up again
        assertEquals(1, driver.activities().size());
        assertTrue(driver.top() instanceof SplashActivity);
        // After the wait the splash screen has given way to a single activity showing the root
        // page.
        driver.waitFor(1500);
        assertEquals(1, driver.activities().size());
        assertEquals("root", driver.page().getName());
    }
}
