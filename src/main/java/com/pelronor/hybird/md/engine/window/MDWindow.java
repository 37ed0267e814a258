/*
 * Hosts one hybrid page as a fragment. A full-size main browser, an optional title bar over its
 * top margin, named child browsers ("frames") and paged groups of browsers ("frame groups") all
 * sit in one FrameLayout, where child order is drawing order. Public methods let page scripts
 * open, stack, resize, animate and close these browsers, or run script in them, finding each one
 * by name in the frames map or the group maps. Web views are reused from a cache keyed by the
 * previous window's tag and the page name. A reused view is detached, rebound to this window and
 * sent its page parameters and an appear event instead of reloading. Title-bar clicks, the back
 * key and page swipes go to callbacks the page registered, and dialogs go through a lazily built
 * stack.
 */
package com.pelronor.hybird.md.engine.window;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.AppSetting;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.FrameRelation;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.NavBtnInfo;
import com.pelronor.hybird.md.engine.entity.NavigationBar;
import com.pelronor.hybird.md.engine.entity.Rect;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.StatusBarUtil;
import com.pelronor.hybird.md.engine.util.AnimationUtil;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;
import com.pelronor.hybird.md.engine.util.AppVersionUtil;
import com.pelronor.hybird.md.engine.util.ViewStyleUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.JsCaller;
import com.pelronor.hybird.md.engine.webview.WebviewEvent;
import com.pelronor.hybird.md.engine.webview.WebViewCacheManager;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.hybird.md.engine.widget.DialogFactory;
import com.pelronor.hybird.md.engine.widget.MyViewPager;
import log.AppLogger;
import dialog.DialogStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's lifecycle order matters: onCreate reads the arguments, onCreateView builds the
 * container, and onActivityCreated adds the main browser. Most public methods need that browser,
 * so they must run only after onActivityCreated.
 */
public class MDWindow extends MDSwipeBackFragment {
    /**
     * Standalone frames keyed by name. The map is created in onCreate and again in openFrame if
     * needed. Its keys are the names accepted by bringFrameToFront, sendFrameToBack, closeFrame,
     * setFrameAttr and the "above"/"below" anchors in addViewRelation.
     */
    private HashMap<String, MDBrowser> frames;
    /**
     * Maps each group name to an insertion-ordered map of page name to browser. Its iteration
     * order equals the ViewPager page order, which onPageSelected uses to turn a page index back
     * into a page name.
     */
    private HashMap<String, HashMap<String, MDBrowser>> frameGroups;
    /**
     * Pager for each group, under the same key as frameGroups. openFrameGroup adds to both maps,
     * and closeFrameGroup removes from both.
     */
    private HashMap<String, ViewPager> viewPagers;
    private MDBrowser mainMdBrowser;
    /**
     * Modules waiting for the next onActivityResult. Each one is notified once, and then the set
     * is cleared.
     */
    private HashSet<MDModule> onResultModuleLists;
    DialogStack mDialogStack;
    private FrameLayout viewContainer;
    /**
     * Callback for page-change reports. Only one is held, so each newly opened group replaces it,
     * and every pager listener reads whatever is stored here when a page changes.
     */
    private CallbackInfo callbackInfoFrameGroup = null;
    private WindowParam windowParam;

    /**
     * Lazily creates the stack, using double-checked locking on the DialogStack class.
     * onDestroyView sets the field back to null, so the first dialog call after that builds a
     * fresh, empty stack.
     */
    public DialogStack getmDialogStack() {
        if (mDialogStack == null) {
            synchronized (DialogStack.class) {
                if (mDialogStack == null) {
                    mDialogStack = new DialogStack();
                }
            }
        }
        return mDialogStack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a "WindowParam" parcelable, because onActivityCreated
        // dereferences windowParam without a null check.
        windowParam = getArguments().getParcelable("WindowParam");
        // A window opened as root cannot be swiped away. setWindowInfo may also turn swipe-back
        // off later, but nothing here turns it back on.
        if (getArguments().getBoolean("isroot")) {
            setSwipeBackEnable(false);
        }
        // The map is created here, so frame lookups made before the first openFrame find an empty
        // map instead of null.
        frames = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's children are stacked in index order, with the last child drawn on top.
        // It is returned wrapped in the swipe-back layout, so swiping moves the whole window
        // together.
        viewContainer = new FrameLayout(getActivity().getApplicationContext());
        FrameLayout.LayoutParams rLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewContainer.setLayoutParams(rLayoutParams);
        viewContainer.setBackgroundColor(Color.TRANSPARENT);
        return attachToSwipeBack(viewContainer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The main browser is built with isWindow set to true. If the page cache already has a
        // view for the previous window's tag and this page name, that view is reused.
        mainMdBrowser = getMDBrowser(windowParam, true);
        FrameLayout.LayoutParams rLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int titleBarHeight = 0;
        if (windowParam.navigationBar != null) {
            titleBarHeight = getTitleBarHeight(getContext(), windowParam.navigationBar);
            // The top margin equals the title bar height, so web content starts just below the
            // bar. For example, at density 2 with no translucent status bar, the margin is 100 px.
            rLayoutParams.topMargin = titleBarHeight;
        }
        mainMdBrowser.setLayoutParams(rLayoutParams);
        // The main browser is added first and so stays at index 0. The title bar is added next at
        // index 1, above it. sendFrameToBack without an anchor inserts at index 1, which places a
        // frame between the two.
        viewContainer.addView(mainMdBrowser);
        if (windowParam.navigationBar != null) {
            addTitleBar(windowParam.navigationBar);
        }
        setWindowInfo(windowParam);
        // A URL is loaded only when windowParam.url is non-empty, but the address actually loaded
        // is realUrl. The circular progress type is set before loadUrl, so it covers the first
        // load.
        if (!MDTextUtil.isEmpty(windowParam.url)) {
            if (WidgetConfigLoader.loadConfig(getContext()).appSetting.showProgress) {
                MDProgress mdProgress = new MDProgress();
                mdProgress.type = "circle";
                getMainWebview().setMdProgress(mdProgress);
            }
            mainMdBrowser.getMdWebview().loadUrl(windowParam.realUrl);
        }
    }

    /**
     * Returns 50 dp in pixels. On KitKat and later, when the app setting asks for a translucent
     * status bar, the status bar height is added. For example, at density 3 with a 72 px status
     * bar this gives 150 + 72 = 222 px.
     */
    private int getTitleBarHeight(Context context, NavigationBar navigationBar) {
        AppSetting appSetting = WidgetConfigLoader.loadConfig(context).appSetting;
        int titleBarHeight = AppVersionUtil.dp2px(50, context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean translucentStatus = appSetting.statusBarAppearance;
            if (translucentStatus) {
                int statusBarHeight = StatusBarUtil.getStatusBarHeight(context);
                titleBarHeight += statusBarHeight;
            }
        }
        return titleBarHeight;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a horizontal row with a left button, a 25 dp blank slot, a title that fills the
     * remaining width, and a right button. The row's height matches the top margin given to the
     * main browser, and it is added to the container after that browser.
     */
    private void addTitleBar(NavigationBar navigationBar) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        int titleBarHeight = getTitleBarHeight(getContext(), navigationBar);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        AppSetting appSetting = WidgetConfigLoader.loadConfig(mActivity.getApplicationContext()).appSetting;

        // The background is applied only when the value is non-empty. With an empty value the row
        // gets no background of its own.
        if (!TextUtils.isEmpty(navigationBar.background)) {
            if (!MDTextUtil.isEmpty(navigationBar.background)) {
                ViewStyleUtil.applyBackground(linearLayout, navigationBar.background);
            } else {
                linearLayout.setBackgroundColor(Color.WHITE);
            }
        }
        //状态栏透明时，标题栏顶部留出状态栏高度的内边距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean translucentStatus = appSetting.statusBarAppearance;
            if (translucentStatus) {
                // The top padding pushes the buttons and title below the status bar. It matches
                // the extra height that getTitleBarHeight added for the same setting.
                linearLayout.setPadding(0, StatusBarUtil.getStatusBarHeight(getContext()), 0, 0);
            }
        }
        addLeft(linearLayout, navigationBar);
        addLeftNull(linearLayout);

        TextView titleTv = getTextView(navigationBar.textColor);
        // A width of 0 with weight 1 gives the title all the width left after the fixed-width side
        // items.
        LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        paramsTv.weight = 1;
        titleTv.setLayoutParams(paramsTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setText(navigationBar.title);
        // This padding is 25 raw pixels, not dp.
        titleTv.setPadding(25, 0, 0, 0);
        titleTv.setGravity(Gravity.CENTER);
        linearLayout.addView(titleTv);

        addRight(linearLayout, navigationBar);

        viewContainer.addView(linearLayout);
    }

    /**
     * An "img" type shows an icon button. Any other type, or no right button at all, gets a text
     * slot. A slot is always added, so the row layout is the same in every case. Clicks go to
     * handleRightClick.
     */
    private void addRight(LinearLayout linearLayout, NavigationBar navigationBar) {
        Bitmap btnSmall;
        ImageButton imageButton;
        final NavBtnInfo rightBtnInfo = navigationBar.rightBtn;
        int resId = -1;
        // When a right button is given, its type must be non-null, because equals is called on it.
        // When the type is "img", imgType must be non-null too.
        if (rightBtnInfo != null && rightBtnInfo.type.equals("img")) {
            if (rightBtnInfo.imgType.equals("more")) {
                resId = MDResourcesUtil.getResDrawableID("plat_titlebar_more");
            } else if (rightBtnInfo.imgType.equals("add")) {
                resId = MDResourcesUtil.getResDrawableID("plat_titlebar_add");
            }
            btnSmall = BitmapFactory.decodeResource(getResources(), resId);
            imageButton = getImageButton(btnSmall, navigationBar.background);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRightClick();
                }
            });
            // When imgType is neither "more" nor "add", resId stays -1 and the button is kept
            // invisible. It still holds its slot, so the title stays centred.
            if (resId == -1) {
                imageButton.setVisibility(View.INVISIBLE);
            }
            linearLayout.addView(imageButton);
        } else {
            int rightWidth = AppVersionUtil.dp2px(50, getContext());
            // The text slot uses the 75 dp width from getTextView. setMaxEms(4) limits the label,
            // and getTextView's end-ellipsis trims any longer text.
            TextView rightTv = getTextView(navigationBar.textColor);
            int margin = 0;
            rightTv.setMaxEms(4);
            rightTv.setPadding(margin, margin, 20, margin);
            rightTv.setClickable(true);
            linearLayout.addView(rightTv);
            // With no button info the slot is still added but left invisible, so it keeps its
            // width. An invisible view gets no touch events, so its listener never fires.
            if (rightBtnInfo == null) {
                rightTv.setVisibility(View.INVISIBLE);
            } else {
                rightTv.setText(rightBtnInfo.text);
            }
            rightTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRightClick();
                }
            });
        }
    }

    /**
     * An "img" type always shows the back icon. Any other type, or no left button at all, gets a
     * text slot of 50 to 60 dp. Clicks go to handleLeftClick.
     */
    private void addLeft(LinearLayout linearLayout, NavigationBar navigationBar) {
        Bitmap btnSmall;
        ImageButton imageButton;
        final NavBtnInfo leftBtnInfo = navigationBar.leftBtn;
        if (leftBtnInfo != null && leftBtnInfo.type.equals("img")) {
            int resId = MDResourcesUtil.getResDrawableID("plat_titlebar_back");
            if (leftBtnInfo.imgType.equals("back")) {

            }
            btnSmall = BitmapFactory.decodeResource(getResources(), resId);
            imageButton = getImageButton(btnSmall, navigationBar.background);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLeftClick();
                }
            });
            linearLayout.addView(imageButton);
        } else {
            TextView leftTextTv = getTextView(navigationBar.textColor);
            leftTextTv.setMinWidth(AppVersionUtil.dp2px(50, getContext()));
            leftTextTv.setMaxWidth(AppVersionUtil.dp2px(60, getContext()));
            // With no button info the slot is invisible but still takes space. With info but empty
            // text, a fixed default label is shown.
            if (leftBtnInfo == null) {
                leftTextTv.setVisibility(View.INVISIBLE);
            } else {
                if (!TextUtils.isEmpty(leftBtnInfo.text)) {
                    leftTextTv.setText(leftBtnInfo.text);
                } else {
                    leftTextTv.setText("返回");
                }
            }
            leftTextTv.setClickable(true);
            linearLayout.addView(leftTextTv);
            leftTextTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleLeftClick();
                }
            });
        }
    }

    /**
     * Adds an empty 25 dp slot between the left button and the title. The fixed width in its
     * layout params sets its size in the row.
     */
    private void addLeftNull(LinearLayout linearLayout) {
        TextView leftNullTextTv = new TextView(getContext());
        LinearLayout.LayoutParams leftNullParams = new LinearLayout.LayoutParams(AppVersionUtil.dp2px(25, getContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        leftNullTextTv.setLayoutParams(leftNullParams);
        leftNullTextTv.setGravity(Gravity.CENTER);
        leftNullTextTv.setMinWidth(AppVersionUtil.dp2px(50, getContext()));
        leftNullTextTv.setMaxWidth(AppVersionUtil.dp2px(60, getContext()));
        linearLayout.addView(leftNullTextTv);
    }

    /**
     * If the page registered "navleftclick", its callback runs instead of the default action.
     * Otherwise the window closes by calling closeWindow(null), which goes back through the
     * fragment manager.
     */
    private void handleLeftClick() {
        HashMap<String, CallbackInfo> eventsMap = getMainWebview().getEvents();
        if (eventsMap != null && eventsMap.containsKey("navleftclick")) {
            getMainWebview().invokeCallback(eventsMap.get("navleftclick"));
        } else {
            closeWindow(null);
        }
    }

    /**
     * Unlike the left button, the right button does nothing unless the page registered
     * "navrightclick".
     */
    private void handleRightClick() {
        HashMap<String, CallbackInfo> eventsMap = getMainWebview().getEvents();
        if (eventsMap != null && eventsMap.containsKey("navrightclick")) {
            getMainWebview().invokeCallback(eventsMap.get("navrightclick"));
        }
    }

    /**
     * Builds the shared style for title-bar labels: 75 dp wide, full row height, centred, 16 sp,
     * single line with end ellipsis. The colour is set only when textColor is non-empty; otherwise
     * the platform default is kept.
     */
    private TextView getTextView(String textColor) {
        TextView tv = new TextView(getContext());
        int h = AppVersionUtil.dp2px(75, getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(h, ViewGroup.LayoutParams.MATCH_PARENT);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);
        int padding = AppVersionUtil.dp2px(5, getContext());
        tv.setPadding(padding, 0, padding, 0);
        if (!TextUtils.isEmpty(textColor)) {
            tv.setTextColor(ViewStyleUtil.parseColorSafe(textColor));
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * Builds a 50 x 40 dp icon button, centred vertically in the row. FIT_XY stretches the bitmap
     * to fill the button, and the button gets the same background string as the bar so it blends
     * in.
     */
    private ImageButton getImageButton(Bitmap btnSmall, String background) {
        ImageButton imageButton = new ImageButton(getContext());
        int width = AppVersionUtil.dp2px(50, getContext());
        int height = AppVersionUtil.dp2px(40, getContext());
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(params);
        imageButton.setMaxWidth(AppVersionUtil.dp2px(60, getContext()));
        imageButton.setImageBitmap(btnSmall);
        ViewStyleUtil.applyBackground(imageButton, background);
        setViewClickBackground(imageButton);
        return imageButton;
    }

    /**
     * The listener returns false, so the touch is not consumed and the button's click listener
     * still gets the events.
     */
    private void setViewClickBackground(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                }
                return false;
            }
        });
    }

    /**
     * This can only turn swipe-back off. A true flag leaves the state set in onCreate as it was.
     */
    private void setWindowInfo(WindowParam windowParam) {
        if (!windowParam.slidBackEnabled) {
            setSwipeBackEnable(false);
        }
    }

    /**
     * Parses the JSON into a WindowParam and lets the fragment manager pop back to the window it
     * names.
     */
    public void popToWindow(String windowParamJson) {
        WindowParam win = MDGsonUtil.getInstance().fromJson(windowParamJson, WindowParam.class);
        mdFragmentManager.popTo(win);
    }


    /**
     * A null argument is allowed and goes straight to mdFragmentManager.back(null). Only a param
     * named exactly "root" is ignored, so the root window is never closed this way.
     */
    public void closeWindow(WindowParam windowParam) {
        if (windowParam != null && !MDTextUtil.isEmpty(windowParam.name) && windowParam.name.equals("root")) {
            //当前关闭的是Root的话,不做任何动作
        } else {
            removeMDBrowserCache();
            mdFragmentManager.back(windowParam);
        }

    }

    /**
     * Detaches the view from any current parent, because a view can belong to only one ViewGroup
     * at a time. A cached view must be free before it is added to a new browser. The same view is
     * returned so calls can be chained.
     */
    private MDWebview removeParent(MDWebview webview) {
        ViewParent parent = webview.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup v = (ViewGroup) parent;
            v.removeView(webview);
        }
        return webview;
    }


    /**
     * Returns true when the page has registered "keyback"; its callback then runs and the back
     * press stops here. Otherwise it returns false so normal back handling goes on, after
     * removeMDBrowserCache runs, as in closeWindow.
     */
    @Override
    public boolean onBackPressedSupport() {
        HashMap<String, CallbackInfo> eventsMap = getMainWebview().getEvents();
        boolean isHandleEvent = false;
        if (eventsMap != null && eventsMap.containsKey("keyback")) {
            getMainWebview().invokeCallback(eventsMap.get("keyback"));
            isHandleEvent = true;
        } else {
            isHandleEvent = false;
            removeMDBrowserCache();
        }
        return isHandleEvent;
    }

    /**
     * While mLocking is set, a blank animation is used. Otherwise index 1 (open, entering) and 4
     * (close, leaving) use this window's own animation. Index 2 (open, leaving) and 3 (close,
     * entering) read the static AnimationUtil.lastWindowAnimation instead, so the window
     * underneath moves with the animation chosen for the window on top. Any case with no animation
     * falls back to the default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        WindowAnimation windowAnimation = null;
        if (mLocking) {
            animation = AnimationUtil.createBlankAnimation();
        } else {
            int transitIndex = transitToIndex(transit, enter);
            if (transitIndex == 2 || transitIndex == 3) {
                windowAnimation = AnimationUtil.lastWindowAnimation;
                // When this window comes back into view (index 3), it reads the shared value first
                // and then stores its own animation there, or null. The next index 2 or 3
                // transition will use that value.
                if (transitIndex == 3) {
                    if (windowParam != null) {
                        AnimationUtil.lastWindowAnimation = windowParam.animation;
                    } else {
                        AnimationUtil.lastWindowAnimation = null;
                    }
                }
            } else {
                if (windowParam != null) {
                    windowAnimation = windowParam.animation;
                }
            }
            if (windowAnimation == null) {
                windowAnimation = AnimationUtil.defaultWindowAnimation();
            }
            // The index, which can be -1 for other transit types, picks the animation style on the
            // chosen object.
            windowAnimation.setAnimationStyle(transitIndex);
            animation = AnimationUtil.createWindowAnimation(windowAnimation);
        }
        return animation;
    }

    /**
     * Maps a fragment transit and direction to a number: open gives 1 when entering and 2 when
     * leaving, and close gives 3 when entering and 4 when leaving. For example,
     * TRANSIT_FRAGMENT_CLOSE with enter true gives 3. Any other transit gives -1.
     */
    private int transitToIndex(int transit, boolean enter) {
        int index = -1;
        switch (transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                index = enter ? 1 : 2;
                break;
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
                index = enter ? 3 : 4;
                break;
        }
        return index;
    }

    /**
     * Valid only after onActivityCreated has built mainMdBrowser; calling it earlier dereferences
     * null. Title-bar clicks and back presses rely on it.
     */
    public MDWebview getMainWebview() {
        return mainMdBrowser.getMdWebview();
    }

    public MDBrowser getMainMDBrowser() {
        return mainMdBrowser;
    }


    public void setWinAttr(JSONObject data) {
        getMainWebview().setWebviewAttr(data);
    }

    public void dispatchEvents(String eventName, String data) {
        mdFragmentManager.dispatchEvent(eventName, data);
    }

    public String getEventsListener(String property, String key) {
        return mdFragmentManager.getEventListeners(property, key);
    }

    /**
     * If a frame with this name exists, it is brought to the top and either reloaded or sent cache
     * events. Otherwise a new browser is built, sized from option.rect, registered by name,
     * inserted according to option.frameRelation and loaded.
     */
    public void openFrame(WindowParam option) {
        if (frames == null) {
            frames = new HashMap<>();
        }
        if (frames.containsKey(option.name)) {
            //将frame置顶
            bringFrameToFront(option.name, null);
            MDWebview mdWebview = frames.get(option.name).getMdWebview();
            String url = mdWebview.getUrl();
            String realUrl = option.realUrl;
            // A reload happens when the reload flag is set or the URL differs. For example, a
            // frame showing a.html opened again with b.html loads b.html. The same URL without
            // reload keeps the page and only sends pageParam and an appear event.
            if (option.reload || !url.equals(realUrl)) {
                mdWebview.loadUrl(realUrl);
            } else {
                handleFromCache(mdWebview, option);
            }
        } else {
            MDBrowser mdBrowser = getMDBrowser(option);
            mdBrowser.getMdWebview().setName(option.name);
            mdBrowser.getMdWebview().setPageParams(option.mdpageParams);
            FrameLayout.LayoutParams layoutParams = getFrameLayoutParams(option.rect);
            mdBrowser.setLayoutParams(layoutParams);
            // The frame is registered before it is inserted. Its position comes from the anchor
            // frame named in frameRelation, not from the order of insertion.
            frames.put(option.name, mdBrowser);
            addViewRelation(option.frameRelation, mdBrowser);
            mdBrowser.getMdWebview().loadUrl(option.realUrl);
        }
    }


    /**
     * @param fromName 如果传入了fromName的话该frame将会显示在fromName的frame上面
     */
    public void bringFrameToFront(String name, String fromName) {
        // Does nothing for an empty or unknown name. A GONE frame is made visible again. With a
        // known fromName, the frame is moved directly above that anchor; otherwise it goes to the
        // top of the container.
        if (!MDTextUtil.isEmpty(name) && frames != null && frames.containsKey(name)) {
            View v = frames.get(name);
            if (v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
            }
            if (!MDTextUtil.isEmpty(fromName) && frames.containsKey(fromName)) {
                View vFrom = frames.get(fromName);
                int i = viewContainer.indexOfChild(vFrom);
                int t = viewContainer.indexOfChild(v);
                // If the frame is already directly above the anchor, nothing changes.
                if (i + 1 != t) {
                    viewContainer.removeView(v);
                    int index = i;
                    // Removing the frame shifts later children down by one, so the target index
                    // depends on which side the frame started. For example, in [main, bar, A, B,
                    // C], C above A gives i=2 and t=4, and re-adding at 3 gives [main, bar, A, C,
                    // B]. In [main, C, A], C above A gives i=2 and t=1; after removal A is at 1,
                    // so re-adding at 2 puts C above it.
                    if (t > i) {
                        index = i + 1;
                    }
                    viewContainer.addView(v, index);
                }
            } else {
                viewContainer.bringChildToFront(v);
                viewContainer.invalidate();
            }
        }
    }

    /**
     * @param name     要移动到后面的frame
     * @param fromName 如果传入了fromNmae的话，该frame将会放在fromName的下面
     */
    public void sendFrameToBack(String name, String fromName) {
        // Does nothing for an empty or unknown name. With a known fromName, the frame is moved
        // directly below that anchor. Otherwise it goes to index 1, just above the main browser at
        // index 0, and under the title bar if there is one.
        if (!MDTextUtil.isEmpty(name) && frames != null && frames.containsKey(name)) {
            View v = frames.get(name);
            if (!MDTextUtil.isEmpty(fromName) && frames.containsKey(fromName)) {
                View vFrom = frames.get(fromName);
                int i = viewContainer.indexOfChild(vFrom);
                int t = viewContainer.indexOfChild(v);
                if ((t + 1) != i) {
                    viewContainer.removeView(v);
                    // For example, in [main, A, B, C], C below B gives i=2 and t=3, so C is
                    // re-added at 2: [main, A, C, B]. In [main, C, A, B], C below B gives i=3 and
                    // t=1; after removal B is at 2, so the index i-1 = 2 puts C just below it.
                    int index = t < i ? (i == 1) ? 1 : i - 1 : i;
                    viewContainer.addView(v, index);
                }
            } else {
                viewContainer.removeView(v);
                viewContainer.addView(v, 1);
            }
        }
    }

    /**
     * Removes the frame from both the name map and the container; unknown names are ignored. The
     * web view's entry in WebViewCacheManager is not touched here.
     */
    public void closeFrame(String name) {
        if (!MDTextUtil.isEmpty(name) && frames != null && frames.containsKey(name)) {
            MDBrowser browser = frames.get(name);
            frames.remove(name);
            viewContainer.removeView(browser);
        }
    }

    /**
     * Works only on standalone frames found by frameParam.name. hidden sets the frame to GONE, so
     * it takes no space; otherwise it is made visible. The attribute data is always passed to the
     * web view, while size and position change only when a rect is given.
     */
    public void setFrameAttr(WindowParam frameParam, JSONObject data) {

        if (!MDTextUtil.isEmpty(frameParam.name)) {
            MDBrowser mdBrowser = frames.get(frameParam.name);
            if (mdBrowser != null) {
                if (frameParam.hidden) {
                    mdBrowser.setVisibility(View.GONE);
                } else {
                    mdBrowser.setVisibility(View.VISIBLE);
                }
                //设置窗口属性
                mdBrowser.getMdWebview().setWebviewAttr(data);
                //设置Rect
                if (frameParam.rect != null) {
                    FrameLayout.LayoutParams fl = getFrameLayoutParams(frameParam.rect);
                    mdBrowser.setLayoutParams(fl);
                    mdBrowser.requestLayout();
                }
            }
        }
    }


    /**
     * Runs the animation on a frame found by name; null options, empty names and unknown names do
     * nothing. When the animation ends, the frame's own web view gets a callback that carries only
     * callbackId.
     */
    public void doFrameAnimation(FrameAnimation option, final String callbackId) {
        if (option != null && !MDTextUtil.isEmpty(option.name) && frames.containsKey(option.name)) {
            final MDBrowser browser = frames.get(option.name);
            Animation a = AnimationUtil.createFrameAnimation(option);
            final CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = callbackId;
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    browser.getMdWebview().invokeCallback(callbackInfo);
                }
            });
            browser.startAnimation(a);
        }
    }

    /**
     * Moves a group to a page, clamping the index into the range 0 to size-1. With 3 pages, 5
     * becomes 2 and -1 becomes 0. scroll chooses a smooth swipe or a jump. A group with no pages
     * is ignored.
     */
    public void setFrameGroupIndex(WindowParam frameParam) {
        if (frameParam != null && frameGroups != null) {
            HashMap<String, MDBrowser> hashMap = frameGroups.get(frameParam.name);
            if (hashMap != null && hashMap.size() != 0) {
                ViewPager viewPager = viewPagers.get(frameParam.name);
                if (viewPager != null) {
                    int index = frameParam.index < 0 ? 0 : frameParam.index;
                    index = index > hashMap.size() - 1 ? hashMap.size() - 1 : index;
                    if (frameParam.scroll) {
                        viewPager.setCurrentItem(index, true);
                    } else {
                        viewPager.setCurrentItem(index, false);
                    }
                }
            }
        }
    }

    /**
     * Shows or hides a whole group's pager and, when a rect is given, moves or resizes it. Unknown
     * group names do nothing.
     */
    public void setFrameGroupAttr(WindowParam frameParam) {
        ViewPager viewPager = viewPagers == null ? null : viewPagers.get(frameParam.name);
        if (viewPager != null) {
            if (frameParam.hidden) {
                if (viewPager.getVisibility() == View.VISIBLE) {
                    viewPager.setVisibility(View.GONE);
                }
            } else {
                if (viewPager.getVisibility() == View.GONE) {
                    viewPager.setVisibility(View.VISIBLE);
                }
            }
            if (frameParam.rect != null) {
                FrameLayout.LayoutParams fl = getFrameLayoutParams(frameParam.rect);
                viewPager.setLayoutParams(fl);
                viewPager.requestLayout();
            }
        }
    }

    /**
     * The pager is removed from the container, and its pages go with it as its children. The
     * group's page map is dropped only when a pager was found under the name.
     */
    public void closeFrameGroup(String name) {
        if (!MDTextUtil.isEmpty(name) && frameGroups != null && frameGroups.containsKey(name)) {
            ViewPager viewPager = viewPagers.remove(name);
            if (viewPager != null) {
                viewContainer.removeView(viewPager);
                frameGroups.remove(name);
            }
        }
    }

    /**
     * Does nothing if a group with this name already exists. Otherwise it stores the page-change
     * callback, builds the pager and inserts it by relation, then creates one full-size browser
     * per entry in frameOption.frames and starts loading each. Finally it attaches the adapter and
     * selects the first page, clamped like setFrameGroupIndex.
     */
    public void openFrameGroup(WindowParam frameOption, String groupName, String callbackId) {
        if (frameGroups == null) {
            frameGroups = new HashMap<>();
        }
        if (viewPagers == null) {
            viewPagers = new HashMap<>();
        }
        if (!frameGroups.containsKey(frameOption.name)) {
            callbackInfoFrameGroup = new CallbackInfo();
            callbackInfoFrameGroup.callbackId = callbackId;
            callbackInfoFrameGroup.name = groupName;
            MyViewPager viewPager = getViewPager(frameOption);

            addViewRelation(frameOption.frameRelation, viewPager);

            viewPagers.put(frameOption.name, viewPager);

            //Create browsers.
            List<MDBrowser> browsers = new ArrayList<>();
            // 保持插入顺序，使名称顺序与页面下标一致
            HashMap<String, MDBrowser> hashMap = new LinkedHashMap<>();
            for (WindowParam param : frameOption.frames) {
                MDBrowser browser = getMDBrowser(param);
                FrameLayout.LayoutParams rLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                browser.setLayoutParams(rLayoutParams);
                // A duplicate page name replaces the earlier entry in the map, but both browsers
                // stay in the page list. The name order can then differ from the page order.
                hashMap.put(param.name, browser);
                browsers.add(browser);
                browser.getMdWebview().loadUrl(param.realUrl);
            }
            frameGroups.put(frameOption.name, hashMap);


            // The offscreen limit is set to the page count, so every page stays attached. Swiping
            // never removes a web view from the pager.
            viewPager.setOffscreenPageLimit(browsers.size());
            viewPager.setAdapter(new BrowserPagerAdapter(browsers));
            int index = frameOption.index < 0 ? 0 : frameOption.index;
            viewPager.setCurrentItem(index > browsers.size() - 1 ? browsers.size() - 1 : index);
        }
    }


    /**
     * With a known anchor frame, "above" inserts the view right after the anchor. "below" removes
     * the anchor, puts the view at the anchor's old index, and re-adds the anchor just after it.
     * For example, [main, bar, A] with the view below A becomes [main, bar, view, A]. With no
     * relation or an unknown anchor, the view is appended on top.
     */
    private void addViewRelation(FrameRelation relation, View addView) {
        if (relation != null && !MDTextUtil.isEmpty(relation.name) && frames != null && frames.containsKey(relation.name)) {
            View fromView = frames.get(relation.name);
            int i = viewContainer.indexOfChild(fromView);
            if (relation.type.equals("above")) {
                viewContainer.addView(addView, i + 1);
            } else if (relation.type.equals("below")) {
                viewContainer.removeView(fromView);
                viewContainer.addView(addView, i);
                viewContainer.addView(fromView, i + 1);
            }
        } else {
            viewContainer.addView(addView);
        }
    }

    /**
     * An empty window name targets this window. Otherwise the fragment manager looks the window up
     * by name, and script sent to an unknown window is dropped.
     */
    public void execScript(final String winName, String frameName, final String script) {
        MDWindow win = null;
        if (MDTextUtil.isEmpty(winName)) {
            win = this;
        } else {
            win = mdFragmentManager.findWindowFragment(winName);
        }
        if(win != null){
            execScript(win, frameName, script);
        }
    }


    /**
     * An empty frame name runs the script in the main browser. Otherwise standalone frames are
     * searched first, then each group's pages. Groups are visited in HashMap order, so if two
     * groups share a page name, which one runs the script is not defined.
     */
    private void execScript(MDWindow window, String frameName, final String script) {
        MDBrowser mdBrowser = null;
        if (MDTextUtil.isEmpty(frameName)) {
            mdBrowser = window.getMainMDBrowser();
        } else {
            HashMap<String, MDBrowser> frames = window.getFrames();
            HashMap<String, HashMap<String, MDBrowser>> frameGroups = window.getFrameGroups();
            mdBrowser = frames.get(frameName);
            if (mdBrowser == null && frameGroups != null) {
                Set<Map.Entry<String, HashMap<String, MDBrowser>>> entries = frameGroups.entrySet();
                for (Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = entries.iterator(); it.hasNext(); ) {
                    Map.Entry<String, HashMap<String, MDBrowser>> entry = it.next();
                    HashMap<String, MDBrowser> value = entry.getValue();
                    if (value != null) {
                        mdBrowser = value.get(frameName);
                        if (mdBrowser != null) {
                            break;
                        }
                    }
                }
            }
        }
        if (mdBrowser != null) {
            JsCaller.execute(mdBrowser.getMdWebview(), script);
        }

    }

    /**
     * Returns the tag of the previous window fragment, or null if there is none. getMDBrowser uses
     * it as the first part of the web-view cache key.
     */
    private String getPreWindowName() {
        String preName = null;
        MDWindow preWindowFragment = mdFragmentManager.getPreWindowFragment();
        if (preWindowFragment != null) {
            preName = preWindowFragment.getTag();
        }
        return preName;
    }

    private MDBrowser getMDBrowser(WindowParam option) {
        return getMDBrowser(option, false);
    }

    /**
     * Wraps a web view in a new browser. A cached view is reused only when reload is off and the
     * cache has one for the previous window's tag and this page name. A new view is cached only
     * when that tag is non-empty, so a window with no previous window never caches.
     */
    private MDBrowser getMDBrowser(WindowParam option, boolean isWindow) {
        long start = System.currentTimeMillis();
        String preName = getPreWindowName();
        final MDBrowser browser = new MDBrowser(mActivity.getApplicationContext());
        MDWebview mdWebview = null;
        if (option.reload || (mdWebview = WebViewCacheManager.get(preName, option.name)) == null) {
            mdWebview = new MDWebview(mActivity, this);
            if (isWindow) {
                mdWebview.setWindow(true);
            }
            mdWebview.setName(option.name);
            mdWebview.setPageParams(option.mdpageParams);
            if (!TextUtils.isEmpty(preName)) {
                WebViewCacheManager.put(preName, option.name, mdWebview);
            }
        } else {
            removeParent(mdWebview);
            // The reused view is rebound to this window and marked as coming from the cache. It
            // also gets the new page parameters, so the page sees this window's data rather than
            // what it was given before.
            mdWebview.setMDWindow(this);
            //mdWebview可能还会绑定在其他WeinWindow上面，所以每次用之前要更新setFromCache和setPageParams相关信息。
            mdWebview.setFromCache(true);
            mdWebview.setPageParams(option.mdpageParams);
            // Clears native child views that an earlier owner added through insertViewToWebview.
            mdWebview.removeAllViews();
            handleFromCache(mdWebview, option);
        }
        browser.addMdWebview(mdWebview);
        mdWebview.setMdBrowser(browser);
        mdWebview.setWebviewInfo(option);
        // The size is read in a posted runnable because the new browser has not been laid out yet.
        // Reading it now would give 0 x 0; after the layout pass it gives the real frame width and
        // height.
        browser.post(new Runnable() {
            @Override
            public void run() {
                browser.getMdWebview().setFrameHeight(browser.getHeight());
                browser.getMdWebview().setFrameWidth(browser.getWidth());
            }
        });

        AppLogger.debug("instanc Md browser cust time :" + (System.currentTimeMillis() - start));
        return browser;

    }

    /**
     * A reused page does not load again. Instead it gets its current page parameters as the JS
     * value "pageParam", followed by a VIEW_APPEAR event.
     */
    private void handleFromCache(MDWebview mdWebview, WindowParam option) {
        JsCaller.setJsValue(mdWebview, "pageParam", mdWebview.getPageParams());
        JsCaller.fireEvent(mdWebview, WebviewEvent.VIEW_APPEAR);
    }

    /**
     * Returns the live map, not a copy. execScript on another window reads it through this getter.
     */
    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    /**
     * Scrolling is turned off only when scrollEnabled is false; otherwise the pager keeps its
     * default. The rect gives the pager's size and position, and the listener sends page changes
     * to the stored group callback.
     */
    private MyViewPager getViewPager(final WindowParam option) {
        MyViewPager myViewPager = new MyViewPager(mActivity);
        if (!option.scrollEnabled) {
            myViewPager.setCanScroll(option.scrollEnabled);
        }
        FrameLayout.LayoutParams vlp = getFrameLayoutParams(option.rect);
        myViewPager.setLayoutParams(vlp);
        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (callbackInfoFrameGroup != null) {
                    MDWebview mdWebview = null;
                    // The callback goes to the main web view if its name matches, or else to a
                    // standalone frame with that name. Pages inside groups are not searched, and
                    // if nothing matches, no report is sent.
                    if (callbackInfoFrameGroup.name.equals(mainMdBrowser.getMdWebview().getName())) {
                        mdWebview = mainMdBrowser.getMdWebview();
                    } else if (frames.get(callbackInfoFrameGroup.name) != null) {
                        MDBrowser mdBrowser = frames.get(callbackInfoFrameGroup.name);
                        mdWebview = mdBrowser.getMdWebview();
                    }
                    if (mdWebview != null) {
                        JSONObject jsonObject = new JSONObject();
                        // Looks up the page name from the ordered keys of this pager's group. For
                        // example, with pages "a", "b" and "c", selecting page 1 sends
                        // {"name":"b","index":1}.
                        Set<String> keySet = frameGroups.get(option.name).keySet();
                        String[] names = new String[keySet.size()];
                        keySet.toArray(names);
                        try {
                            jsonObject.put("name", names[position]);
                            jsonObject.put("index", position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackInfoFrameGroup.data = jsonObject.toString();
                        mdWebview.invokeCallback(callbackInfoFrameGroup);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return myViewPager;
    }

    /**
     * Converts a dp rect to pixel layout params. A width or height of 0 becomes MATCH_PARENT, and
     * a non-zero marginTop or marginLeft takes the place of y or x. For example, w=0, h=200, y=50
     * at density 2 gives MATCH_PARENT by 400 px with a top margin of 100 px. A null rect is
     * replaced with a new Rect.
     */
    private FrameLayout.LayoutParams getFrameLayoutParams(Rect rect) {
        if (rect == null) {
            rect = new Rect();
        }
        int width = AppVersionUtil.dp2px(rect.w, mActivity.getApplicationContext());
        int height = AppVersionUtil.dp2px(rect.h, mActivity.getApplicationContext());
        width = width == 0 ? FrameLayout.LayoutParams.MATCH_PARENT : width;
        height = height == 0 ? FrameLayout.LayoutParams.MATCH_PARENT : height;
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(width, height);
        int top = rect.marginTop == 0 ? rect.y : rect.marginTop;
        int left = rect.marginLeft == 0 ? rect.x : rect.marginLeft;
        int bottomMargin = rect.marginBottom;
        int rightMargin = rect.marginRight;
        top = AppVersionUtil.dp2px(top, mActivity.getApplicationContext());
        left = AppVersionUtil.dp2px(left, mActivity.getApplicationContext());
        bottomMargin = AppVersionUtil.dp2px(bottomMargin, mActivity.getApplicationContext());
        rightMargin = AppVersionUtil.dp2px(rightMargin, mActivity.getApplicationContext());
        vlp.topMargin = top;
        vlp.leftMargin = left;
        vlp.bottomMargin = bottomMargin;
        vlp.rightMargin = rightMargin;
        return vlp;
    }

    /**
     * The view is appended last, so it is drawn above every browser and the title bar until
     * something else is added.
     */
    public void insertViewToCurWindow(View view, FrameLayout.LayoutParams params) {
        viewContainer.addView(view, params);
    }

    /**
     * The frame-style params become absolute coordinates in the web view: leftMargin and topMargin
     * turn into x and y. For example, 100 x 50 with margins 10 and 20 is placed at (10, 20).
     * Unknown frame names do nothing.
     */
    public void insertViewToWebview(View view, FrameLayout.LayoutParams flp, String frameName) {
        MDWebview webview = getMDWebview(frameName);
        if (webview != null) {
            webview.addView(view, new AbsoluteLayout.LayoutParams(flp.width, flp.height, flp.leftMargin, flp.topMargin));
        }

    }

    public void removeFromWebview(View view, String frameName) {
        MDWebview webview = getMDWebview(frameName);
        if (webview != null) {
            if (view != null) {
                webview.removeView(view);
            }
        }

    }

    /**
     * An empty name gives the main web view. Otherwise a standalone frame is checked first, but
     * the group search still runs, so a group page with the same name wins. It returns null when
     * nothing matches.
     */
    private MDWebview getMDWebview(String frameName) {
        MDWebview result = null;
        if (TextUtils.isEmpty(frameName)) {
            result = getMainWebview();
        } else {
            if (frames != null && frames.keySet().contains(frameName)) {
                MDBrowser mdBrowser = frames.get(frameName);
                result = mdBrowser.getMdWebview();
            }
            if (frameGroups != null) {
                Set<String> keys = frameGroups.keySet();
                for (String key : keys) {
                    HashMap<String, MDBrowser> hashMap = frameGroups.get(key);
                    if (hashMap.containsKey(frameName)) {
                        MDBrowser browser = hashMap.get(frameName);
                        result = browser.getMdWebview();
                        break;
                    }
                }
            }
        }
        return result;
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null) {
            viewContainer.removeView(view);
        }
    }

    @Override
    public void openWindow(WindowParam option) {
        super.openWindow(option);
    }

    /**
     * Sends VIEW_DISAPPEAR to the main web view, every standalone frame and every page of every
     * group. Frames that are hidden or GONE get the event too.
     */
    @Override
    protected void handleViewDisappear() {
        executeViewDisappear(getMainWebview());
        if (frames != null) {
            Set<Map.Entry<String, MDBrowser>> entries = frames.entrySet();
            for (Iterator<Map.Entry<String, MDBrowser>> it = entries.iterator(); it.hasNext(); ) {
                Map.Entry<String, MDBrowser> entry = it.next();
                MDBrowser browser = entry.getValue();
                executeViewDisappear(browser.getMdWebview());
            }
        }

        if (frameGroups != null) {
            Set<Map.Entry<String, HashMap<String, MDBrowser>>> entries = frameGroups.entrySet();
            for (Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = entries.iterator(); it.hasNext(); ) {
                Map.Entry<String, HashMap<String, MDBrowser>> entry = it.next();
                HashMap<String, MDBrowser> hashMap = entry.getValue();
                Set<Map.Entry<String, MDBrowser>> entries1 = hashMap.entrySet();
                for (Iterator<Map.Entry<String, MDBrowser>> it1 = entries1.iterator(); it1.hasNext(); ) {
                    Map.Entry<String, MDBrowser> next = it1.next();
                    MDBrowser browser = next.getValue();
                    executeViewDisappear(browser.getMdWebview());
                }
            }
        }


    }

    private void executeViewDisappear(MDWebview mdWebview) {
        JsCaller.fireEvent(mdWebview, WebviewEvent.VIEW_DISAPPEAR);

    }

    /**
     * The set holds each module only once, so registering the same module twice still delivers a
     * single result.
     */
    public void registerFragmentForResult(MDModule mdModule) {
        if (onResultModuleLists == null) {
            onResultModuleLists = new HashSet<>();
        }
        onResultModuleLists.add(mdModule);
    }

    public void registerActivityForResult(MDModule mdModule) {
        mActivity.registerActivityForResult(mdModule);
    }

    /**
     * Every registered module receives each result, whatever the request code. The set is then
     * cleared, so a module must register again for the next result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onResultModuleLists != null) {
            for (MDModule module : onResultModuleLists) {
                module.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {

    }

    /**
     * Looks the web view up with getWebviewByName, so only frame and group-page names work here,
     * not the main browser. An unknown name gives false.
     */
    public boolean canGoBack(String name) {
        boolean result = false;
        MDWebview mdWebview = getWebviewByName(name);
        if (mdWebview != null) {
            result = mdWebview.canGoBack();
        }
        return result;
    }

    public void goBack(String name) {
        MDWebview mdWebview = getWebviewByName(name);
        if (mdWebview != null) {
            mdWebview.goBack();
        }
    }

    public boolean canGoForward(String name) {
        boolean result = false;
        MDWebview mdWebview = getWebviewByName(name);
        if (mdWebview != null) {
            result = mdWebview.canGoForward();
        }
        return result;
    }

    public void goForward(String name) {
        MDWebview mdWebview = getWebviewByName(name);
        if (mdWebview != null) {
            mdWebview.goForward();
        }
    }

    /**
     * Standalone frames are checked first, and a match there ends the search. Otherwise groups are
     * searched in HashMap order, and the first group with the name is used. Returns null when
     * nothing matches.
     */
    private MDWebview getWebviewByName(String name) {
        MDWebview mdWebview = null;
        if (frames != null && frames.containsKey(name)) {
            MDBrowser mdBrowser = frames.get(name);
            mdWebview = mdBrowser.getMdWebview();
        } else {
            if (frameGroups != null) {
                Set<Map.Entry<String, HashMap<String, MDBrowser>>> entries = frameGroups.entrySet();
                for (Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = entries.iterator(); it.hasNext(); ) {
                    Map.Entry<String, HashMap<String, MDBrowser>> next = it.next();
                    HashMap<String, MDBrowser> value = next.getValue();
                    if (value.containsKey(name)) {
                        mdWebview = value.get(name).getMdWebview();
                        break;
                    }
                }
            }
        }
        return mdWebview;
    }

    /**
     * When the fragment becomes visible, any dialogs the stack was holding are shown. Nothing
     * happens if no dialog has been requested yet.
     */
    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();
        if (mDialogStack != null) {
            mDialogStack.showPending();
        }
    }

    /**
     * All open dialogs are dismissed and the stack is dropped along with the view. getmDialogStack
     * builds a new one on next use.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialogStack != null) {
            mDialogStack.dismissAll();
            mDialogStack = null;
        }
    }

    public void alert(UIAlertParam uiAlertParam, Context context) {
        // The current fragmentIsShow flag is passed to the stack. Dialogs it holds back are shown
        // later by showPending in onFragmentShow.
        getmDialogStack().alert(uiAlertParam, context, fragmentIsShow);

    }

    public void confirm(UIAlertParam uiAlertParam, Context context, DialogFactory.ButtonClickListener listener) {
        getmDialogStack().confirm(uiAlertParam, context, listener, fragmentIsShow);
    }

    public void prompt(UIPromptParam uiPromptParam, Context context, DialogFactory.ButtonClickListener listener, TextWatcher textWatcher) {
        getmDialogStack().prompt(uiPromptParam, context, listener, textWatcher, fragmentIsShow);

    }

    /**
     * Pages are the browsers openFrameGroup has already built, and each page's key object is the
     * browser view itself. That is why isViewFromObject can compare by identity.
     */
    private static class BrowserPagerAdapter extends PagerAdapter {
        List<MDBrowser> browsers;

        public BrowserPagerAdapter(List<MDBrowser> browsers) {
            this.browsers = browsers;
        }

        @Override
        public int getCount() {
            return browsers == null ? 0 : browsers.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MDBrowser view = browsers.get(position);
            // A browser still attached to another parent is detached first, because a view can
            // have only one parent. Then it is added to the pager.
            if (view.getParent() == null) {
                container.addView(view);
            } else {
                ((ViewGroup) (view.getParent())).removeView(view);
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The browser is removed from the pager but stays in the list, so instantiateItem can
            // add the same instance back.
            container.removeView(browsers.get(position));
        }
    }
}
