/*
 * Drives the app under Robolectric for tests, acting as both device and user. The constructor sets
 * up the device, launch starts the splash activity, and every action ends with settle. settle runs
 * the main looper, starts or delivers the activities the app asked for, destroys finished ones and
 * reports page loads to each WebView's client, repeating until nothing changes. Page calls go
 * through the reflected mdBridge object. Their answers come back as md.callback scripts read from
 * the JsCaller log, which scripts, callback and poll consume in order. describe prints what is
 * visible as text.
 */
package com.pelronor.hybird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.ui.SplashActivity;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.UriPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.WebViewCacheManager;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.window.MDWindow;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the device and the user around the app under Robolectric: launches it from its launcher with
 * the declared permissions granted, starts each activity the app asks for, finishes page loads as a
 * WebView would, and calls a page's bridge exactly as page script does. Used by the tests and the start.
 */
public class AppDriver {
    /**
     * The Robolectric application that every system service and shadow here comes from.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live activities in start order; the last one is the top, and settle removes those that
     * finish.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * The URL each WebView was last told it finished loading, which describe prints. Weak keys let
     * dropped WebViews be collected.
     */
    private final Map<WebView, String> finishedLoads = new WeakHashMap<>();
    /**
     * How many log entries scripts has already read, so each JsCaller line is returned once.
     */
    private int seenLogs;
    /**
     * Counter behind the callback ids cb1, cb2 and so on that call hands out.
     */
    private int callbackSeq;
    /**
     * Callback objects read from the log but not yet taken by callback.
     */
    private final List<JSONObject> unread = new ArrayList<>();
    /**
     * The toast describe last reported, so each toast is reported only once.
     */
    private Toast shownToast;

    public AppDriver() throws Exception {
        String[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted before any activity starts, so the
        // app's permission checks pass.
        shadowOf(app).grantPermissions(declared);
        // installed as a device installs it: signed (the certificate's MD5 is 5cfcc4666d80d8636311527348187f6a)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature("30820122")};
        // A fixed Settings.Secure.ANDROID_ID, so code that reads the device id gets the same value
        // in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c9d0e1a3b47");
        // a device has a home screen and a task list with this app on top
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MDMainActivity.class);
        // The task list reports MDMainActivity as the top activity of the only running task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Old log lines are dropped so that scripts starts from an empty log.
        ShadowLog.clear();
        WebViewCacheManager.releaseAll(); // a fresh process has no cached pages
    }

    /** Launches the app from its launcher and waits until what it starts has settled. */
    public AppDriver launch() {
        // The same action and category a launcher puts on its intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(intent.setClass(app, SplashActivity.class));
        settle();
        // Lets 1.5 s of looper time and real time pass, so work the launch posted with a delay
        // runs before the test continues.
        waitFor(1500);
        return this;
    }

    /** Delivers an intent as the system would: a running singleTask MDMainActivity gets it through onNewIntent. */
    public void deliver(Intent intent) {
        // Unlike deliver, deliverQuietly does not settle, which lets settle call it inside its own
        // loop.
        deliverQuietly(intent);
        settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // Needs an explicit component; the class is loaded by the name the intent carries.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume, and makes it visible.
            controllers.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, starts asked-for activities, destroys finished ones and ends page loads, until quiet. */
    public void settle() {
        // At most 50 rounds. If something keeps changing, settle returns after the fiftieth round
        // anyway, without saying so.
        for (int round = 0; round < 50; round++) {
            // Runs every task already due on the main looper before looking for new work.
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // Walks a copy, because deliverQuietly can add and remove controllers during the walk.
            for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                Intent next;
                while ((next = shadowOf(c.get()).getNextStartedActivity()) != null) {
                    changed = true;
                    // Intents naming this app's own package are started or delivered here.
                    // Anything else, including an intent with no component, is recorded as a
                    // request to another app.
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        deliverQuietly(next);
                    } else {
                        external.add(next);
                        // Only the latest outside intent is kept for reply to answer.
                        request = next;
                    }
                }
                // remove returns false when a clear-task delivery earlier in this round already
                // ended the activity, so it is never destroyed twice.
                if (c.get().isFinishing() && controllers.remove(c)) {
                    c.pause().stop().destroy();
                    changed = true;
                }
            }
            for (WebView webView : webViews()) {
                String url = shadowOf(webView).getLastLoadedUrl();
                // A load counts once per URL; javascript: URLs are scripts run in the page, not
                // page loads.
                if (url != null && !url.startsWith("javascript:") && !url.equals(finishedLoads.get(webView))) {
                    finishedLoads.put(webView, url);
                    WebViewClient client = shadowOf(webView).getWebViewClient();
                    if (client != null) {
                        // Started and finished back to back, the way a WebViewClient sees a
                        // completed load.
                        client.onPageStarted(webView, url, null);
                        client.onPageFinished(webView, url);
                    }
                    changed = true;
                }
            }
            // A round with no activity change and no new load ends the loop.
            if (!changed) {
                return;
            }
        }
    }

    /** Intents the app sent to other apps (dialer, viewer, installer...), oldest first. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * The most recent intent sent outside the app; reply answers it.
     */
    private Intent request;
    /**
     * Lengths given to media, by path, so reply can give a copied camera file the same length.
     */
    private final Map<String, Integer> mediaLengths = new HashMap<>();

    /** A location fix from the GPS, made now, as a device's fix carries its time. */
    public void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Wall-clock time and elapsed-realtime nanos are both set to now, so code that checks a
        // fix's age sees a fresh one.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** Clicks the posted notification with this id as the system does: its content intent is sent. */
    public void clickNotification(int id) throws PendingIntent.CanceledException {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            // Every active notification with this id is clicked; an unknown id sends nothing, but
            // the driver still settles.
            if (posted.getId() == id) {
                posted.getNotification().contentIntent.send();
            }
        }
        settle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Puts a media file of this length at path, known to the player as a device's decoder would know it. */
    public void media(String path, int millis) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The file is empty; only the registered MediaInfo tells the player its length.
        file.createNewFile();
        for (String form : new String[]{path, file.getPath()}) { // as given, and as a file: Uri gives it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(form), new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
        mediaLengths.put(path, millis);
    }

    /**
     * Answers the app's latest request to another app as the gallery or camera would: with the file
     * the user chose (a camera writes it where the request asked), or, for null, cancelled.
     */
    public void reply(String file) throws IOException {
        Intent data = null;
        // Picks the kind of reply: a camera-style request names an output Uri, a gallery-style one
        // does not.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (file != null && output == null) {
            // Gallery case: the chosen file comes back as the result's data Uri.
            data = new Intent().setData(Uri.fromFile(new File(file)));
        } else if (file != null) {
            String target = UriPathUtil.getPathFromUri(app, output);
            // Camera case: the file is copied over the path the output Uri resolves to, and the
            // result carries no data.
            Files.copy(new File(file).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // If media registered the source file, the copy gets the same length, so playing it
            // works.
            if (mediaLengths.containsKey(file)) {
                media(target, mediaLengths.get(file));
            }
        }
        // The result goes to MDMainActivity; a null file gives RESULT_CANCELED with no data.
        shadowOf(main()).receiveResult(request, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
    }

    private void deliverQuietly(Intent intent) {
        // With FLAG_ACTIVITY_CLEAR_TASK, every live activity is finished and destroyed first, so
        // the new activity ends up alone.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the task's activities end first
            for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                controllers.remove(c);
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        ComponentName component = intent.getComponent();
        for (ActivityController<? extends Activity> c : controllers) {
            // Only an intent for MDMainActivity reuses an instance, and only one that is not
            // finishing. Any other class always gets a new activity.
            if (component.getClassName().equals(MDMainActivity.class.getName()) && c.get() instanceof MDMainActivity
                    && !c.get().isFinishing()) {
                c.newIntent(intent);
                return;
            }
        }
        start(intent);
    }

    /** Lets the time pass on the looper's clock and, for background threads and servers, for real. */
    public void waitFor(long millis) {
        // Steps of at most 50 ms, with a settle after each: 120 ms runs as 50, 50 and 20.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 50);
            try {
                // Real sleep lets background threads and servers move forward in step with the
                // looper clock.
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so later sleeps in this loop throw at once and
                // only the looper clock moves on.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : controllers) {
            list.add(c.get());
        }
        return list;
    }

    public Activity top() {
        // The most recently started live activity, or null when none is left.
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    public MDMainActivity main() {
        // The first MDMainActivity in start order, or null.
        for (Activity a : activities()) {
            if (a instanceof MDMainActivity) {
                return (MDMainActivity) a;
            }
        }
        return null;
    }

    public MDWebview page() {
        // Throws NullPointerException if no MDMainActivity is running.
        return main().getTopWindow().getMainWebview();
    }

    /** Calls module.method(params) on a page's bridge as page script does; returns the sync answer. */
    public String call(MDWebview webview, String module, String method, String params) throws Exception {
        // Each call gets a fresh id, so a driver's first call uses cb1.
        return mdp(webview, module, method, params, "cb" + (++callbackSeq));
    }

    public String call(String module, String method, String params) throws Exception {
        return call(page(), module, method, params);
    }

    /** As call, for page script that passes no callback function (the bridge then gets no callback id). */
    public String callSync(String module, String method, String params) throws Exception {
        // Does not advance the counter, so lastCallbackId still names the previous call.
        return mdp(page(), module, method, params, null);
    }

    private String mdp(MDWebview webview, String module, String method, String params, String callbackId) throws Exception {
        // The object registered on the WebView under the name mdBridge. Its mdp method takes
        // module, method, params and callback id.
        Object bridge = shadowOf(webview).getJavascriptInterface("mdBridge");
        Method mdp = bridge.getClass().getMethod("mdp", String.class, String.class, String.class, String.class);
        // Lets reflection call mdp even when the bridge's class is not public.
        mdp.setAccessible(true);
        String answer = (String) mdp.invoke(bridge, module, method, params, callbackId);
        // Settles before returning, so work the call posted to the main looper has run.
        settle();
        return answer;
    }

    public String lastCallbackId() {
        return "cb" + callbackSeq;
    }

    /** Scripts the engine sent to pages since the last call of this method. */
    public List<String> scripts() {
        List<String> list = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = seenLogs; i < logs.size(); i++) {
            // Only lines under the JsCaller tag count as scripts sent to pages.
            if ("JsCaller".equals(logs.get(i).tag)) {
                list.add(logs.get(i).msg);
            }
        }
        // Moves past every line, JsCaller or not, so the next call returns only newer scripts.
        seenLogs = logs.size();
        return list;
    }

    /** The script md.callback sends for this id and data. */
    public static String cb(String id, String data) {
        // data goes in as raw JSON: cb("cb1", "{}") gives
        // md.callback({"callbackId":"cb1","data":{},"error":null}), so a string value must bring
        // its own quotes.
        return "md.callback({\"callbackId\":\"" + id + "\",\"data\":" + data + ",\"error\":null})";
    }

    /** The oldest md.callback({...}) for this id not taken yet (kept from scripts() as they come), or null. */
    public JSONObject callback(String id) throws JSONException {
        // New scripts are drained into unread first. Callbacks already read through a direct
        // scripts() call are not seen here.
        for (String s : scripts()) {
            if (s.startsWith("md.callback(")) {
                // 12 is the length of md.callback( and the last character is the closing
                // parenthesis, which leaves just the JSON object.
                unread.add(new JSONObject(s.substring(12, s.length() - 1)));
            }
        }
        for (JSONObject o : unread) {
            if (o.getString("callbackId").equals(id)) {
                unread.remove(o);
                return o;
            }
        }
        return null;
    }

    /** Waits (bounded) for the callback of a call answered from a background thread or server. */
    public JSONObject poll(String id) throws JSONException {
        // 100 tries, 50 ms apart: about 5 s before the AssertionError.
        for (int i = 0; i < 100; i++) {
            JSONObject found = callback(id);
            if (found != null) {
                return found;
            }
            waitFor(50);
        }
        throw new AssertionError("no callback " + id);
    }

    /** Lets time pass, up to 5 s, until done holds; returns whether it does. */
    public boolean until(BooleanSupplier done) {
        // Checks before each step, so a condition that is already true costs no waiting.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            waitFor(50);
        }
        // Checked once more, so the answer reflects the state after the last step.
        return done.getAsBoolean();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** The top activity is paused (the user looks away) and resumed. */
    public void pauseAndResume() {
        // The top controller; throws if no activity is running.
        ActivityController<? extends Activity> c = controllers.get(controllers.size() - 1);
        c.pause();
        // Settling between pause and resume lets work posted on pause run first.
        settle();
        c.resume();
        settle();
    }

    public void menuKey() {
        top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
    }

    @SuppressWarnings("deprecation")
    public void connectivity(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network. Disconnected means no active network, which
        // NetworkUtils.isConnected reports as false.
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        // Broadcast so receivers registered for connectivity changes react as they would on a
        // device.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Taps the visible button (in the top dialog first, else in the top activity) whose text is the given one. */
    public boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is searched only while it shows; otherwise the top activity's window
        // is searched.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        View view = findText(root, text);
        if (view == null) {
            return false;
        }
        // A row of a list or grid is clicked through its AdapterView at its position, so item
        // click listeners fire.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
        return true;
    }

    private static View findText(View view, String text) {
        // Views that are hidden or gone are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Needs the exact whole text; Buttons match too, since they are TextViews. The first hit
        // in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<WebView> webViews() {
        List<WebView> list = new ArrayList<>();
        for (Activity a : activities()) {
            collect(a.getWindow().getDecorView(), list);
        }
        return list;
    }

    private static void collect(View view, List<WebView> out) {
        // A WebView's own children are not searched.
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** What shows: activities, windows and frames with their pages, the top dialog and a new toast. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Activity a : activities()) {
            List<String> state = new ArrayList<>();
            // An unspecified orientation is left out; values not in ORIENTATIONS print as their
            // number.
            int orientation = a.getRequestedOrientation();
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                state.add(ORIENTATIONS.getOrDefault(orientation, "orientation " + orientation));
            }
            if ((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                state.add("fullscreen");
            }
            out.append("activity ").append(a.getClass().getSimpleName())
                    .append(state.isEmpty() ? "" : " (" + String.join(", ", state) + ")").append('\n');
        }
        MDMainActivity main = main();
        // Skipped when no MDMainActivity is running or its fragment manager is still null.
        if (main != null && main.getMdFragmentManager() != null) {
            for (Fragment f : main.getMdFragmentManager().getAllWindows()) {
                // Only windows that already have a main webview are listed.
                if (f instanceof MDWindow && ((MDWindow) f).getMainWebview() != null) {
                    MDWindow w = (MDWindow) f;
                    out.append("window ").append(w.getMainWebview().getName()).append(' ')
                            .append(finishedLoads.get(w.getMainWebview())).append(w.isHidden() ? " (hidden)" : "");
                    List<TextView> nav = new ArrayList<>();
                    // The browser's parent holds the page, and the views beside it are taken as
                    // the navigation bar.
                    ViewGroup container = (ViewGroup) w.getMainWebview().getMdBrowser().getParent();
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (!(container.getChildAt(i) instanceof MDBrowser)) { // the navigation bar
                            collectTexts(container.getChildAt(i), nav);
                        }
                    }
                    for (int i = 0; i < nav.size(); i++) {
                        // Nav texts Back and Title give the suffix [nav: Back, Title].
                        out.append(i == 0 ? " [nav: " : ", ").append(nav.get(i).getText()).append(i == nav.size() - 1 ? "]" : "");
                    }
                    out.append('\n');
                    // Each frame gets its own indented line, marked hidden when its browser is not
                    // VISIBLE.
                    for (Map.Entry<String, MDBrowser> frame : w.getFrames().entrySet()) {
                        out.append("  frame ").append(frame.getKey()).append(' ')
                                .append(finishedLoads.get(frame.getValue().getMdWebview()))
                                .append(frame.getValue().getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
                    }
                }
            }
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            out.append("notification ").append(posted.getId()).append(' ').append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        // Only the latest dialog is shown, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:");
            List<TextView> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            for (TextView t : texts) {
                out.append(" [").append(t.getText()).append(']');
            }
            out.append('\n');
        }
        // A toast appears in the first describe after it shows up, and not again.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static final Map<Integer, String> ORIENTATIONS = new HashMap<>();
    static {
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "portrait");
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, "reverse portrait");
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "landscape");
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, "reverse landscape");
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, "sensor landscape");
        ORIENTATIONS.put(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, "sensor");
    }

    private static void collectTexts(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews that hold text are collected; other views are searched only if they are
        // ViewGroups.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
