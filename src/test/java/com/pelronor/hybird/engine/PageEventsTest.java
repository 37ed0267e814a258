/*
 * Robolectric tests for events the engine sends to page script: back-key handling, host events
 * (menu key, connectivity, custom events, push and deep links), page pause and resume, swipes, and
 * frame and window appear and disappear. listen() registers a page listener through the bridge and
 * returns its callback id. Assertions then look for scripts built by cb(id, payload) among those
 * the driver reports. open() pushes a new top window and returns its page.
 */
package com.pelronor.hybird.engine;

import static com.pelronor.hybird.AppDriver.cb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    /**
     * The id returned is the one the engine later uses to call the listener; the payload arrives
     * as cb(id, payload).
     */
    private String listen(MDWebview page, String name) throws Exception {
        driver.call(page, "md", "addEventListener", "{\"name\":\"" + name + "\"}");
        return driver.lastCallbackId();
    }

    private MDWebview open(String name) throws Exception {
        driver.waitFor(500);
        driver.call("md", "openWin", "{\"name\":\"" + name + "\",\"url\":\"" + name + ".html\"}");
        // Checks that the new window is now on top before its page is returned.
        assertEquals(name, driver.page().getName());
        return driver.page();
    }

    /**
     * Sends down, move to the midpoint, and up at y=300 within 20 ms. The test flings 400→100 and
     * 100→400 and expects both swipeleft and swiperight callbacks.
     */
    private void fling(MDWebview page, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void backKeyGoesToPageThenWindowThenHistoryThenExit() throws Exception {
        driver.launch();
        MDWebview root = driver.page();
        MDWebview w2 = open("w2");
        String keyback = listen(w2, "keyback");
        // While the page listens for keyback, back goes to the listener as a null-payload callback
        // and the window stays open.
        driver.back();
        assertTrue(driver.scripts().contains(cb(keyback, "null")));
        assertSame(w2, driver.page());
        driver.call(w2, "md", "removeEventListener", "{\"name\":\"keyback\"}");
        // Once the listener is removed, back closes w2 and root is on top again.
        driver.back();
        assertSame(root, driver.page());

        // When the page has history, back calls goBack exactly once instead of leaving.
        shadowOf(root).setCanGoBack(true);
        driver.back();
        assertEquals(1, shadowOf(root).getGoBackInvocations());
        shadowOf(root).setCanGoBack(false);
        // A first back with no history only shows the exit toast. A second back 2100 ms later does
        // not finish, but one 1000 ms after a toast does, so the exit window is at least 1000 ms
        // and less than 2100 ms.
        driver.back();
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        driver.waitFor(2100);
        driver.back();
        assertFalse(driver.main().isFinishing());
        driver.waitFor(1000);
        driver.back();
        assertTrue(driver.activities().isEmpty());
    }

    @Test
    public void hostEventsReachListeningPages() throws Exception {
        // A push intent delivered directly to the main activity must reach the page as a
        // notification call carrying the payload.
        driver.deliver(new Intent("jpush").putExtra("jpushData", "push-1").setClass(driver.app, MDMainActivity.class));
        driver.waitFor(100);
        assertTrue(driver.scripts().contains("nofifycationClicked('push-1')"));
        MDWebview root = driver.page();
        String menu = listen(root, "keymenu");
        String offline = listen(root, "offline");
        String online = listen(root, "online");
        String custom = listen(root, "custom");
        MDWebview w2 = open("w2");
        String custom2 = listen(w2, "custom");
        // The pending scripts are read and ignored, so the assertions below concern only the
        // events that follow.
        driver.scripts();

        driver.menuKey();
        driver.connectivity(false);
        driver.connectivity(true);
        MDModlueUtil.sendEvent("custom", "{\"k\":1}", driver.app);
        driver.settle();
        String sent = String.join("\n", driver.scripts());
        // The menu-key listener sits on root but is told the top window's name, "w2".
        assertTrue(sent.contains(cb(menu, "\"w2\"")));
        assertTrue(sent.contains(cb(offline, "{\"connectionType\":\"none\"}")));
        assertTrue(sent.contains(cb(online, "{\"connectionType\":\"wifi\"}")));
        assertTrue(sent.contains(cb(custom, "{\"k\":1}")));
        // A custom event goes to every page listening for that name, here both root and w2.
        assertTrue(sent.contains(cb(custom2, "{\"k\":1}")));

        driver.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://shop?id=3")).setClass(driver.app, MDMainActivity.class));
        // The link's query reaches page script as an appParam assignment, exactly twice.
        assertEquals(2, driver.scripts().stream().filter("md[\"appParam\"]=\"shop?id=3\";"::equals).count());
    }

    @Test
    public void pageLifecycleEventsAndDialogsOfHiddenWindows() throws Exception {
        driver.launch();
        MDWebview root = driver.page();
        String pause = listen(root, "pause");
        String resume = listen(root, "resume");
        String swipeLeft = listen(root, "swipeleft");
        String swipeRight = listen(root, "swiperight");
        driver.pauseAndResume();
        fling(root, 400, 100);
        fling(root, 100, 400);
        String sent = String.join("\n", driver.scripts());
        int paused = sent.indexOf(cb(pause, "null"));
        // Pause must come before resume, compared by where each callback first appears in the
        // joined scripts.
        assertTrue(paused >= 0 && paused < sent.indexOf(cb(resume, "null")));
        assertTrue(sent.contains(cb(swipeLeft, "null")));
        assertTrue(sent.contains(cb(swipeRight, "null")));

        driver.call("md", "openFrame", "{\"name\":\"f\",\"url\":\"f.html\"}");
        MDWebview frame = driver.main().getTopWindow().getFrames().get("f").getMdWebview();
        String appear = listen(frame, "viewappear");
        // Opening frame "f" again while it exists fires viewappear on it.
        driver.call("md", "openFrame", "{\"name\":\"f\",\"url\":\"f.html\"}");
        assertTrue(driver.scripts().contains(cb(appear, "null")));

        MDWebview w2 = open("w2");
        String disappear = listen(w2, "viewdisappear");
        // An alert from root while w2 covers it is not shown. It appears only after w2 closes and
        // fires viewdisappear.
        driver.call(root, "md", "alert", "{\"msg\":\"later\"}");
        assertFalse(driver.describe().contains("[later]"));
        driver.call(w2, "md", "closeWin", "{}");
        assertTrue(driver.scripts().contains(cb(disappear, "null")));
        assertTrue(driver.describe().contains("[later]"));
    }
}
