/*
 * Holds shared string keys, event names, broadcast action names and numeric limits, plus public
 * static fields that form mutable process-wide state. WidgetConfigLoader.initWidgetMode sets the
 * widget-source flags, and loadConfig reads them to choose where config.json comes from. The
 * static initializer fills builtinEvents with the event names once, when the class loads.
 */
package com.pelronor.hybird.md.engine.util;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EngineConstants {

  /**
   * 插值器
   */
  public static final String INTERP_EASE_INOUT = "easeinout";
  /**
   * These curve names are matched exactly by AnimationUtil.getInterpolator: easein gives
   * AccelerateInterpolator, easeinout gives AccelerateDecelerateInterpolator, easeout gives
   * DecelerateInterpolator, and linear or any other string gives LinearInterpolator.
   */
  public static final String INTERP_EASE_IN = "easein";
  public static final String INTERP_EASE_OUT = "easeout";
  public static final String INTERP_LINEAR = "linear";

  /**
   * 网络请求方法
   */
  public static final String HTTP_GET = "get";
  public static final String HTTP_POST = "post";

  /**
   * STATE_DEFAULT equals 0, the value an int field holds before it is assigned.
   */
  public static final int STATE_DEFAULT = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_DONE = 2;

  public static final String LOADING_PROGRESSBAR = "progressbar";
  public static final String LOADING_CIRCLE = "circle";

  public static final String JPUSH_SOURCE = "jpush";
  public static final String JPUSH_DATA = "jpushData";

  /**
   * EVENT_NOTIFY_CLICK below holds the same string, so the two constants are interchangeable in
   * comparisons.
   */
  public static final String EVENT_NOTIFY_CLICKED = "notifyclicked";

  public static final String UNKNOWN_VALUE = "unknown";

  public static final String ORIENTATION_PORTRAIT = "portrait";
  public static final String ORIENTATION_PORTRAIT_UPSIDE_DOWN = "portraitUpsideDown";
  public static final String ORIENTATION_LANDSCAPE_LEFT = "landscapeLeft";
  public static final String ORIENTATION_LANDSCAPE_RIGHT = "landscapeRight";

  public static final String ACTION_SEND_LOCAL_NOTIFICATION = "com.pelronor.sendLocalNotification";

  /**
   * Event
   */
  public static final String EVENT_KEY_BACK = "keyback";
  public static final String EVENT_KEY_MENU = "keymenu";
  public static final String EVENT_OFFLINE = "offline";
  public static final String EVENT_ONLINE = "online";
  public static final String EVENT_PAUSE = "pause";
  public static final String EVENT_RESUME = "resume";
  public static final String EVENT_REFRESH = "onRefresh";
  public static final String EVENT_LOAD_MORE = "onLoadMore";
  /**
   * Same value as EVENT_NOTIFY_CLICKED; only that one is added to builtinEvents, so the list holds
   * this name once.
   */
  public static final String EVENT_NOTIFY_CLICK = "notifyclicked";
  public static final String EVENT_NAV_RIGHT_CLICK = "navrightclick";
  public static final String EVENT_NAV_LEFT_CLICK = "navleftclick";
  public static final String EVENT_SCROLL_TO_TOP = "scrolltotop";
  public static final String EVENT_SCROLL_TO_BOTTOM = "scrolltobottom";
  public static final String EVENT_SWIPE_UP = "swipeup";
  public static final String EVENT_SWIPE_DOWN = "swipedown";
  public static final String EVENT_SWIPE_LEFT = "swipeleft";
  public static final String EVENT_SWIPE_RIGHT = "swiperight";

  public static final String TYPE_IMG = "img";
  public static final String TYPE_TXT = "txt";

  public static final String NAV_BACK = "back";
  public static final String NAV_ADD = "add";
  public static final String NAV_MORE = "more";

  public static final int REQUEST_CODE_DEFAULT = 65537;

  public static final String ROOT_NAME = "root";

  public static final String VERSION = "2.0.9" + "_20170120_01";
  public static final String PLATFORM_ANDROID = "android";

  public static final int DEFAULT_POOL_SIZE = 50;
  public static final int DEFAULT_LIST_SIZE = 20;
  public static final int MAX_CACHE_SIZE = 50;

  /**
   * A count of seconds, not milliseconds.
   */
  public static final int TIMEOUT_SECONDS = 60;

  public static final String UMS_COUNT_URL =
          "http://203.0.113.10:9089/md_count/index.php?/ums";

  public static final String KEY_WINDOW_PARAM = "WindowParam";

  /**
   * Process-wide map from a string key to an open SQLiteDatabase; it is a plain HashMap shared by
   * every caller, and entries remain until something removes them.
   */
  public static Map<String, SQLiteDatabase> databaseCache = new HashMap<>();

  /**
   * initWidgetMode changes these only when the assets lack widget.zip. Then useAssetsWidget is set
   * if assets hold widget/config.json; otherwise useDefaultWidget and useLocalWidget are both set.
   * In either case widgetNeedsUnpack becomes false. loadConfig checks useLocalWidget before
   * useAssetsWidget.
   */
  public static boolean useLocalWidget = false;
  public static boolean useAssetsWidget = false;
  public static boolean widgetNeedsUnpack = true;
  public static boolean useDefaultWidget = false;
  public static final String KEY_IS_ROOT = "isroot";

  /**
   * Shared, mutable map from a string key to an Integer orientation value, visible to every caller
   * in the process.
   */
  public static HashMap<String, Integer> windowOrientationMap = new HashMap<>();

  /**
   * Distance in px from the top / bottom of a page at which scrolltotop / scrolltobottom fire; set
   * by md.addEventListener's "extra" {"threshold": n}.
   */
  public static int scrollToTopThreshold = 0;
  public static int scrollToBottomThreshold = 0;

  public static boolean screenOrientationSet = false;

  public static final String ACTION_HTML_LOADING_FINISH = "com.pelronor.html.loadingfinish";

  public static final String ACTION_SPLASH_FINISH = "com.pelronor.splashfinish";

  /**
   * Not final, so code anywhere can replace this default at run time, and every later reader sees
   * the new value.
   */
  public static String DEFAULT_BG_COLOR = "transparent";

  public static String DEFAULT_THEME_COLOR = "#03a9f4";

  public static int UNSET_VALUE_1 = -1;

  public static int UNSET_VALUE_2 = -1;

  public static final String ACTION_MANUAL_CLOSE = "com.pelronor.manualclose";

  public static final String ACTION_GLOBAL_EVENT = "com.pelronor.gloable.event";

  public static final String KEY_EVENT = "event";
  public static final String KEY_EVENT_DATA = "eventData";

  /**
   * Filled in the order below by the static initializer, which runs before any code can read the
   * list; it holds 17 names, and duplicates would be kept because it is an ArrayList.
   */
  public static ArrayList<String> builtinEvents = new ArrayList<>();

  static {
    builtinEvents.add(EVENT_KEY_BACK);
    builtinEvents.add(EVENT_KEY_MENU);
    builtinEvents.add(EVENT_OFFLINE);
    builtinEvents.add(EVENT_ONLINE);
    builtinEvents.add(EVENT_PAUSE);
    builtinEvents.add(EVENT_RESUME);
    builtinEvents.add(EVENT_SCROLL_TO_TOP);
    builtinEvents.add(EVENT_SCROLL_TO_BOTTOM);
    builtinEvents.add(EVENT_REFRESH);
    builtinEvents.add(EVENT_LOAD_MORE);
    builtinEvents.add(EVENT_NOTIFY_CLICKED);
    builtinEvents.add(EVENT_NAV_RIGHT_CLICK);
    builtinEvents.add(EVENT_NAV_LEFT_CLICK);
    builtinEvents.add(EVENT_SWIPE_UP);
    builtinEvents.add(EVENT_SWIPE_DOWN);
    builtinEvents.add(EVENT_SWIPE_LEFT);
    builtinEvents.add(EVENT_SWIPE_RIGHT);
  }

}
