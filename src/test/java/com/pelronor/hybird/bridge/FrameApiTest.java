/*
 * Robolectric tests call the md bridge's frame APIs the way a page would and check the resulting
 * views: placement, reuse, visibility and closing of frames, animation, z-order beside a
 * navigation bar, frame groups in a ViewPager, execScript targeting, and back/forward history. The
 * helpers read the top window of the main activity and the container holding its main browser.
 * Child order in that container is the drawing order. rect and px turn layout params and dp values
 * into the pixel lists the tests compare. Callbacks come from WindowApiTest.callbacks and are
 * matched with AppDriver.cb against the last call's id.
 */
package com.pelronor.hybird.bridge;

import static com.pelronor.hybird.AppDriver.cb;
import static com.pelronor.hybird.bridge.WindowApiTest.URL;
import static com.pelronor.hybird.bridge.WindowApiTest.callbacks;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/** Frames, frame groups and page history of the md bridge, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class FrameApiTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver().launch();
        d.scripts();
    }

    private MDWindow top() {
        return d.main().getTopWindow();
    }

    private MDBrowser frame(String name) {
        return top().getFrames().get(name);
    }

    /**
     * The main browser's parent holds the page, frames, navigation bar and group pagers; later
     * children draw above earlier ones.
     */
    private ViewGroup box() {
        return (ViewGroup) top().getMainMDBrowser().getParent();
    }

    /**
     * Returns left margin, top margin, width and height; fields the call left out show as 0 or
     * MATCH_PARENT.
     */
    private List<Integer> rect(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        return asList(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    private int px(int dp) {
        // dp times density, rounded half up: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 px.
        return (int) (dp * d.app.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Test
    public void openFrameWithRectReuseAttributesAndClose() throws Exception {
        // With no url nothing opens, so no frame is registered under the name.
        d.call("md", "openFrame", "{\"name\":\"f1\"}");
        assertNull(frame("f1"));
        String f1Json = "{\"name\":\"f1\",\"url\":\"f1.html\",\"rect\":{\"x\":10,\"y\":20,\"w\":100,\"h\":50}}";
        d.call("md", "openFrame", f1Json);
        MDBrowser f1 = frame("f1");
        assertEquals(asList(px(10), px(20), px(100), px(50)), rect(f1));
        // A relative url is resolved against the page's base URL.
        assertEquals(URL + "f1.html", f1.getMdWebview().getUrl());
        // f2 now sits above f1, so reopening f1 can show that it moves to the front.
        d.call("md", "openFrame", "{\"name\":\"f2\",\"url\":\"f2.html\"}");
        // the same name again: the frame comes to the front, reloaded only when its URL differs
        d.call("md", "openFrame", f1Json);
        assertSame(f1, box().getChildAt(box().getChildCount() - 1));
        // The same URL is not reloaded; the last load is a script, not the page.
        assertTrue(shadowOf(f1.getMdWebview()).getLastLoadedUrl().startsWith("javascript:"));
        // A different URL reloads the same browser object instead of creating a new frame.
        d.call("md", "openFrame", "{\"name\":\"f1\",\"url\":\"f1b.html\"}");
        assertSame(f1, frame("f1"));
        assertEquals(URL + "f1b.html", f1.getMdWebview().getUrl());

        d.call("md", "setFrameAttr", "{\"name\":\"f1\",\"hidden\":true}");
        assertEquals(View.GONE, f1.getVisibility());
        // Setting only a rect also makes the frame visible again; the missing y becomes 0 and the
        // missing h becomes MATCH_PARENT.
        d.call("md", "setFrameAttr", "{\"name\":\"f1\",\"rect\":{\"x\":5,\"w\":30}}");
        assertEquals(View.VISIBLE, f1.getVisibility());
        assertEquals(asList(px(5), 0, px(30), FrameLayout.LayoutParams.MATCH_PARENT), rect(f1));

        d.call("md", "closeFrame", "{}");
        d.call("md", "closeFrame", "{\"name\":\"f1\"}");
        assertNull(frame("f1"));
        // Closing also detaches the view from the container.
        assertNull(f1.getParent());
    }

    @Test
    public void doFrameAnimationCallsBackAtItsEnd() throws Exception {
        d.call("md", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\",\"rect\":{\"w\":100,\"h\":50}}");
        // Pausing the choreographer makes animation frames advance only as the test moves the
        // clock.
        ShadowChoreographer.setPaused(true);
        // An unknown frame name produces no callback, as the empty list after the wait confirms.
        d.call("md", "doFrameAnimation", "{\"name\":\"nosuch\",\"duration\":300}");
        d.call("md", "doFrameAnimation", "{\"name\":\"f1\",\"duration\":300,\"curve\":\"easein\",\"translation\":{\"x\":10,\"y\":0}}");
        d.waitFor(100);
        assertEquals(asList(), callbacks(d));
        assertFalse(frame("f1").getAnimation().hasEnded());
        // The "easein" curve maps to an accelerating interpolator.
        assertTrue(frame("f1").getAnimation().getInterpolator() instanceof AccelerateInterpolator);
        // the animation advances one frame each time the clock moves
        List<String> end = callbacks(d);
        // At most 60 steps of 16 ms, about 960 ms, stopping as soon as the end callback appears.
        for (int i = 0; i < 60 && end.isEmpty(); i++) {
            d.waitFor(16);
            end = callbacks(d);
        }
        assertEquals(asList(cb(d.lastCallbackId(), "null")), end);
        assertTrue(frame("f1").getAnimation().hasEnded());
    }

    @Test
    public void frameOrderUnderNavigationBarKeepsThePageAtTheBack() throws Exception {
        // A navigation bar adds a view between the page and the frames.
        d.call("md", "openWin", "{\"name\":\"w1\",\"url\":\"w1.html\",\"navigationBar\":{\"title\":\"T\"}}");
        for (String name : asList("A", "B", "C")) {
            d.call("md", "openFrame", "{\"name\":\"" + name + "\",\"url\":\"" + name + ".html\"}");
        }
        assertEquals("page bar A B C", order());
        d.call("md", "bringFrameToFront", "{\"to\":\"C\"}");
        // With only from, the frame goes to the very top.
        d.call("md", "bringFrameToFront", "{\"from\":\"A\"}");
        assertEquals("page bar B C A", order());
        // With both, from is placed directly above to.
        d.call("md", "bringFrameToFront", "{\"from\":\"B\",\"to\":\"C\"}");
        assertEquals("page bar C B A", order());
        // With only from, the frame goes behind everything but the page, below the bar too.
        d.call("md", "sendFrameToBack", "{\"from\":\"A\"}");
        assertEquals("page A bar C B", order());
        // With both, from is placed directly below to.
        d.call("md", "sendFrameToBack", "{\"from\":\"B\",\"to\":\"C\"}");
        assertEquals("page A bar B C", order());
    }

    private String order() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < box().getChildCount(); i++) {
            View v = box().getChildAt(i);
            // Any child that is neither the main browser nor an MDBrowser is labelled "bar", the
            // only such child in these tests.
            s.append(v == top().getMainMDBrowser() ? "page" : v instanceof MDBrowser
                    ? ((MDBrowser) v).getMdWebview().getName() : "bar").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void frameGroupPagesIndexAttributesExecScriptAndClose() throws Exception {
        d.call("md", "openFrameGroup", "{\"name\":\"g\",\"index\":1,\"frames\":[{\"name\":\"p0\",\"url\":\"p0.html\"},"
                + "{\"name\":\"p1\",\"url\":\"p1.html\"},{\"name\":\"p2\",\"url\":\"p2.html\"}]}");
        String id = d.lastCallbackId();
        ViewPager pager = null;
        for (int i = 0; i < box().getChildCount(); i++) {
            if (box().getChildAt(i) instanceof ViewPager) {
                pager = (ViewPager) box().getChildAt(i);
            }
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getChildCount());
        // An index past the end lands on the last page, 2.
        d.call("md", "setFrameGroupIndex", "{\"name\":\"g\",\"index\":5}");
        d.call("md", "setFrameGroupIndex", "{\"name\":\"nosuch\",\"index\":0}");
        assertEquals(2, pager.getCurrentItem());
        // Each page change is reported on the group's callback with the page's name and index:
        // first the initial p1, then p2.
        assertEquals(asList(cb(id, "{\"name\":\"p1\",\"index\":1}"), cb(id, "{\"name\":\"p2\",\"index\":2}")), callbacks(d));
        d.call("md", "setFrameGroupAttr", "{\"name\":\"g\",\"hidden\":true}");
        assertEquals(View.GONE, pager.getVisibility());

        MDWebview p0 = top().getFrameGroups().get("g").get("p0").getMdWebview();
        // Opening w1 puts root below the top window, so execScript must find p0 by window and
        // frame name.
        d.call("md", "openWin", "{\"name\":\"w1\",\"url\":\"w1.html\"}");
        d.call("md", "execScript", "{\"name\":\"root\",\"frameName\":\"p0\"}");
        d.call("md", "execScript", "{\"script\":\"go()\"}");
        // Neither the call without a script nor the one without a target reached p0, whose last
        // load is still the earlier md script.
        assertTrue(shadowOf(p0).getLastLoadedUrl().startsWith("javascript:md"));
        d.call("md", "execScript", "{\"name\":\"root\",\"frameName\":\"p0\",\"script\":\"go()\"}");
        assertEquals("javascript:go()", shadowOf(p0).getLastLoadedUrl());
        // Closing w1 makes root the top window again, so closeFrameGroup finds g.
        d.call("md", "closeWin", null);

        d.call("md", "closeFrameGroup", "{}");
        d.call("md", "closeFrameGroup", "{\"name\":\"g\"}");
        assertNull(pager.getParent());
        assertTrue(top().getFrameGroups().isEmpty());
    }

    @Test
    public void historyOfThePageAndOfANamedFrame() throws Exception {
        // the page followed a link
        shadowOf(d.page()).pushEntryToHistory(URL + "index.html");
        shadowOf(d.page()).pushEntryToHistory(URL + "b.html");
        d.call("md", "openFrame", "{\"name\":\"f1\",\"url\":\"f1.html\"}");
        MDWebview f1 = frame("f1").getMdWebview();
        shadowOf(f1).pushEntryToHistory(URL + "f1.html");
        shadowOf(f1).pushEntryToHistory(URL + "f2.html");
        d.scripts();
        // Pairs of API name and parameters; null parameters target the page itself.
        String[] calls = {"canGoBack", null, "canGoForward", null, "goBack", null, "canGoForward", null,
                "canGoBack", "{\"name\":\"f1\"}", "goBack", "{\"name\":\"f1\"}", "canGoBack", "{\"name\":\"f1\"}",
                "canGoForward", "{\"name\":\"f1\"}", "canGoBack", "{\"name\":\"nosuch\"}"};
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < calls.length; i += 2) {
            d.call("md", calls[i], calls[i + 1]);
            for (String s : callbacks(d)) {
                // A status is read from whether "true" appears; the assertion then checks the
                // callback's exact form.
                boolean status = s.contains("true");
                assertEquals(cb(d.lastCallbackId(), "{\"status\":" + status + "}"), s);
                statuses.append(status ? 'T' : 'F');
            }
        }
        // Page: back T, forward F; goBack gives no callback; forward T. f1: back T, goBack, back
        // F, forward T. Unknown frame: F.
        assertEquals("TFTTFTF", statuses.toString());
        assertEquals(URL + "index.html", d.page().getUrl());
        assertEquals(URL + "f1.html", f1.getUrl());
        d.call("md", "goForward", null);
        // Going forward on the page and on f1 returns each to the URL it left.
        d.call("md", "goForward", "{\"name\":\"f1\"}");
        assertEquals(URL + "b.html", d.page().getUrl());
        assertEquals(URL + "f2.html", f1.getUrl());
    }
}
