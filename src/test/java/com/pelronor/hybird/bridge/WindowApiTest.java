/*
 * Checks the md bridge's window and event methods as a page would call them. Windows are fragments
 * in the main activity, tagged by name, with root always present; stack() renders them as "root-
 * w1+", "-" marking hidden and "+" shown. open() waits 500 ms of driver time before each openWin
 * so the 400 ms double-open guard does not swallow it. callbacks() drains the scripts sent since
 * the last look and keeps the md.callback ones, which are compared with cb(id, data) from
 * AppDriver.
 */
package com.pelronor.hybird.bridge;

import static com.pelronor.hybird.AppDriver.cb;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Windows and events of the md bridge, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
// instrumented so the 400 ms guard against double opens reads the device clock that waitFor advances
@Config(instrumentedPackages = "com.pelronor.hybird.md.engine.window")
public class WindowApiTest {
    /**
     * Base that relative page URLs such as w1.html are resolved against.
     */
    static final String URL = "file:///android_asset/widget/";
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        // Reset before launch so each run starts with no orientation recorded, whatever earlier
        // runs set in this static field.
        EngineConstants.screenOrientationSet = false;
        d = new AppDriver().launch();
    }

    /** The md.callback scripts sent since the last look. */
    static List<String> callbacks(AppDriver d) {
        List<String> list = new ArrayList<>();
        for (String s : d.scripts()) {
            if (s.startsWith("md.callback")) {
                list.add(s);
            }
        }
        return list;
    }

    private void open(String json) throws Exception {
        d.waitFor(500);
        d.call("md", "openWin", json);
    }

    /** The windows in the activity, "-" marking a hidden one. */
    private String stack() {
        StringBuilder s = new StringBuilder();
        for (Fragment f : d.main().getSupportFragmentManager().getFragments()) {
            s.append(f.getTag()).append(f.isHidden() ? "- " : "+ ");
        }
        return s.toString().trim();
    }

    private String lastLoaded(MDWindow w) {
        return shadowOf(w.getMainWebview()).getLastLoadedUrl();
    }

    @Test
    public void openWinWithNavigationBarPageParamAnimationAndReloadRule() throws Exception {
        // openWin without url or without name changes nothing, and opening root again adds no
        // second root.
        d.call("md", "openWin", "{\"name\":\"w1\"}");
        d.call("md", "openWin", "{\"url\":\"w1.html\"}");
        d.call("md", "openWin", "{\"name\":\"root\",\"url\":\"w1.html\"}");
        assertEquals("root+", stack());
        // Drains the scripts so the pageParam check below only sees scripts sent for w1.
        d.scripts();
        open("{\"name\":\"w1\",\"url\":\"w1.html\",\"pageParam\":{\"a\":1},"
                + "\"animation\":{\"type\":\"push\",\"subType\":\"from_left\",\"duration\":123},"
                + "\"navigationBar\":{\"title\":\"T\",\"leftBtn\":{\"text\":\"Back\"},\"rightBtn\":{\"text\":\"More\"}}}");
        assertEquals("root- w1+", stack());
        MDWindow w1 = d.main().getTopWindow();
        assertEquals(URL + "w1.html", d.page().getUrl());
        assertTrue(d.scripts().contains("md[\"pageParam\"]={\"a\":1};"));
        // The animation's duration of 123 ms is what the window's open animation reports.
        assertEquals(123, w1.onCreateAnimation(FragmentTransaction.TRANSIT_FRAGMENT_OPEN, true, 0).computeDurationHint());

        d.call("md", "addEventListener", "{\"name\":\"navrightclick\"}");
        String right = d.lastCallbackId();
        d.call("md", "addEventListener", "{\"name\":\"navleftclick\"}");
        String left = d.lastCallbackId();
        // With listeners registered, tapping the nav buttons sends a null-data callback to each
        // listener and does not close w1.
        assertTrue(d.tap("More") && d.tap("Back"));
        assertEquals(asList(cb(right, "null"), cb(left, "null")), callbacks(d));
        assertEquals("root- w1+", stack());

        // an open window is shown again with what lies above it closed; reloaded only when its URL differs or reload is set
        open("{\"name\":\"w2\",\"url\":\"w2.html\"}");
        open("{\"name\":\"w1\",\"url\":\"w1.html\"}");
        assertEquals("root- w1+", stack());
        // Reopening w1 with the same URL closes w2 above it without reloading the page, so the
        // last load is a javascript: URL; reload true or a different URL loads the page again.
        assertTrue(lastLoaded(w1).startsWith("javascript:"));
        open("{\"name\":\"w1\",\"url\":\"w1.html\",\"reload\":true}");
        assertEquals(URL + "w1.html", lastLoaded(w1));
        open("{\"name\":\"w1\",\"url\":\"w1b.html\"}");
        assertEquals(URL + "w1b.html", w1.getMainWebview().getUrl());

        d.call("md", "removeEventListener", "{\"name\":\"navleftclick\"}");
        // With no navleftclick listener left, the Back button closes w1.
        d.tap("Back");
        assertEquals("root+", stack());
    }

    @Test
    public void aWindowWhoseAnimationIsUnknownOpensAndClosesWithoutMotion() throws Exception {
        open("{\"name\":\"w1\",\"url\":\"w1.html\",\"animation\":{\"type\":\"push\",\"subType\":\"sideways\"}}");
        assertEquals("root- w1+", stack());
        d.back();
        assertEquals("root+", stack());
    }

    @Test
    public void closeWinNeverClosesRootAndCloseToWinClosesWhatLiesAbove() throws Exception {
        // closeWin never removes root: neither with null params nor by name, even while w1 is open
        // above it; with null params it closes the top window.
        d.call("md", "closeWin", null);
        d.call("md", "closeWin", "{\"name\":\"root\"}");
        assertEquals("root+", stack());
        for (String name : asList("w1", "w2", "w3")) {
            open("{\"name\":\"" + name + "\",\"url\":\"" + name + ".html\"}");
        }
        // closeToWin with an unknown name changes nothing; with w1 it closes w2 and w3 and shows
        // w1.
        d.call("md", "closeToWin", "{\"name\":\"nosuch\"}");
        assertEquals("root- w1- w2- w3+", stack());
        d.call("md", "closeToWin", "{\"name\":\"w1\"}");
        assertEquals("root- w1+", stack());
        d.call("md", "closeWin", "{\"name\":\"root\"}");
        assertEquals("root- w1+", stack());
        d.call("md", "closeWin", null);
        assertEquals("root+", stack());
    }

    @Test
    public void setWinAttrAndScreenOrientation() throws Exception {
        // Empty params are ignored, and a hex bgColor sets the page's background.
        d.call("md", "setWinAttr", "");
        d.call("md", "setWinAttr", "{\"bgColor\":\"#ff0000\"}");
        assertEquals(Color.RED, shadowOf(d.page()).getBackgroundColor());
        // Each name maps to the orientation at the same index; "unknown" is itself a known name
        // and maps to full sensor.
        String[] names = {"portrait", "portraitUpsideDown", "landscapeLeft", "landscapeRight", "unknown", "landscape"};
        int[] wanted = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for (int i = 0; i < names.length; i++) {
            d.call("md", "setScreenOrientation", "{\"orientation\":\"" + names[i] + "\"}");
            assertEquals(names[i], wanted[i], d.main().getRequestedOrientation());
        }
        // An unrecognised name and empty params both leave the last request, sensor landscape, in
        // place.
        d.call("md", "setScreenOrientation", "{\"orientation\":\"sideways\"}");
        d.call("md", "setScreenOrientation", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, d.main().getRequestedOrientation());
    }

    @Test
    public void eventListenersSendEventAndEventList() throws Exception {
        // A listener without a name is ignored; sendEvent with the name keyback produces no
        // callback even while a keyback listener is registered.
        d.call("md", "addEventListener", "{}");
        d.call("md", "addEventListener", "{\"name\":\"keyback\"}");
        d.call("md", "addEventListener", "{\"name\":\"myevent\"}");
        String mine = d.lastCallbackId();
        d.call("md", "sendEvent", "{\"name\":\"myevent\",\"extra\":{\"k\":1}}");
        d.call("md", "sendEvent", "{\"name\":\"keyback\",\"extra\":{\"k\":2}}");
        // removeEventListener without a name removes nothing, so the event list still holds
        // myevent.
        d.call("md", "removeEventListener", "{}");
        d.call("md", "removeEventListener", "{\"name\":\"keyback\"}");
        d.call("md", "getEventList", null);
        assertEquals(asList(cb(mine, "{\"k\":1}"), cb(d.lastCallbackId(), "[\"myevent\"]")), callbacks(d));
        d.call("md", "removeEventListener", "{\"name\":\"myevent\"}");
        // After removal, myevent reaches no one and the event list is empty.
        d.call("md", "sendEvent", "{\"name\":\"myevent\",\"extra\":{\"k\":3}}");
        d.call("md", "getEventList", null);
        assertEquals(Collections.singletonList(cb(d.lastCallbackId(), "[]")), callbacks(d));

        // With threshold 50, only the last of these scrolls comes within 50 of the top; the
        // expected list holds one callback per listener, so neither fires at positions beyond the
        // threshold and neither fires twice.
        d.call("md", "addEventListener", "{\"name\":\"scrolltotop\",\"extra\":{\"threshold\":50}}");
        String top = d.lastCallbackId();
        d.page().scrollTo(0, 100);
        d.page().scrollTo(0, 60);
        d.page().scrollTo(0, 40);
        d.call("md", "addEventListener", "{\"name\":\"scrolltobottom\",\"extra\":{\"threshold\":50}}");
        String bottom = d.lastCallbackId();
        // the page's content is as tall as its view here: its bottom is at scroll position 0
        d.page().scrollTo(0, -100);
        d.page().scrollTo(0, -60);
        d.page().scrollTo(0, -40);
        assertEquals(asList(cb(top, "null"), cb(bottom, "null")), callbacks(d));
    }
}
