/*
 * Base window fragment that takes the activity's MDFragmentManager in onActivityCreated and hands
 * opening, popping and lookup to it. Shown state comes from onHiddenChanged and, on resume, is set
 * only for the window at the top of the manager's name list. A result code and bundle are kept in
 * fields and copied into the arguments. Swipe-back holds a lock flag while the window's cached
 * webview is released and the stack is popped immediately.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.pelronor.hybird.md.engine.bridge.OrientationCallback;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.AnimationUtil;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.webview.WebViewCacheManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 模梯软件基础Fragment类，所有自定义窗口需继承该类
 *
 * @ClassName MDFragment
 */
public class MDFragment extends BaseFragment {

    /**
     * Source-only marker with no members; nothing checks that a launch mode int is one of the
     * constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LaunchMode {
    }

    public static final int STANDARD = 0x0000; // 默认的标准模式
    public static final int SINGLETOP = 0x0001; // 单顶部模式
    /**
     * Only SINGLETOP changes the manager's handling; the other values take the STANDARD path
     * there.
     */
    public static final int SINGLETASK = 0x0002; // 单任务模式

    /**
     * 成功时的返回码
     */
    public static final int RESULT_OK = -1;

    /**
     * 取消时的返回码
     */
    public static final int RESULT_CANCELED = 0;

    protected MDFragmentManager mdFragmentManager;
    /**
     * True only while popForSwipeBack runs.
     */
    public boolean mLocking;//滑动返回时的加锁标志


    /***************************
     * for resultcode
     *******************************************/
    private int mRequestCode = 0;
    private int mResultCode = 0;
    private Bundle mResultBundle;
    /**
     * Bundle handed to onNewBundle when a SINGLETOP launch finds this window already on top.
     */
    private Bundle mNewBundle;// for open same page
    /**
     * Set by onFragmentShow and cleared by onHidden.
     */
    protected boolean fragmentIsShow = false;
    private boolean pauseFlag = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        initFragmentBackground(view);

        if (view != null) {
            // A clickable root view consumes touches, so taps do not reach the hidden windows
            // beneath it in the same container.
            view.setClickable(true);
        }

        // Must be set before any pop, open or find call, because they all use this reference.
        mdFragmentManager = mActivity.getMdFragmentManager();

        // orientationCallback stays null unless the activity implements OrientationCallback.
        if(getActivity() instanceof OrientationCallback){
          orientationCallback = (OrientationCallback) getActivity();
        }
    }


    private OrientationCallback orientationCallback = null;

    /**
     * 初始化fragment背景
     *
     * @param view
     */
    protected void initFragmentBackground(View view) {
        // A background set by the layout wins; the theme's window background is applied only when
        // the view has none.
        if (view == null || view.getBackground() != null) {
            return;
        }

        view.setBackgroundResource(getWindowBackground());
    }

    protected int getWindowBackground() {
        TypedArray attributes = mActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        // Reads the theme's android:windowBackground and gets 0 when it is not a resource
        // reference.
        int background = attributes.getResourceId(0, 0);
        attributes.recycle();
        return background;
    }

    public boolean ismLocking() {
        return mLocking;
    }

    public void setmLocking(boolean isLocking) {
        this.mLocking = isLocking;
    }

    /**
     * 滑动返回：加锁，解除mdbrowser缓存后回退
     */
    public void popForSwipeBack() {
        // back with isAsync true pops through popBackStackImmediate, so the pop is finished before
        // mLocking is reset.
        mLocking = true;
        // Releases this window's cached webview by its tag, which is its window name, and then
        // lets subclasses tear down platform views.
        removeMDBrowserCache();
        mdFragmentManager.back(getFragmentManager(), true);

        mLocking = false;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Bundle getResultBundle() {
        return mResultBundle;
    }

    /**
     * 处理其他Fragment返回到这时的返回值
     */
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {

    }


    /**
     * 设置返回值
     *
     * @param resultCode 准备返回到上级的返回码
     * @param bundle     准备返回到上级的数据
     */
    public void setFragmentResult(int resultCode, Bundle bundle) {

        // Kept in fields for getResultCode and getResultBundle, and written into the arguments
        // under the manager's ARG_RESULT keys.
        mResultCode = resultCode;
        mResultBundle = bundle;
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        arguments.putInt(MDFragmentManager.ARG_RESULT_CODE, mResultCode);
        arguments.putBundle(MDFragmentManager.ARG_RESULT_BUNDLE, mResultBundle);
    }

    /**
     * 返回按键监听
     *
     * @return true:处理了返回事件，false:没处理
     */
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * 当Fragment被隐藏，显示时会回调
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHidden();
        } else {
            onFragmentShow();
        }
    }


    public MDFragment findFragment(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    public void putNewBundle(Bundle bundle) {
        mNewBundle = bundle;
    }

    public Bundle getNewBundle() {
        return mNewBundle;
    }

    protected void onNewBundle(Bundle args) {
    }


    /**
     * 回退
     */
    public void pop() {
        mdFragmentManager.back();
    }

    /**
     * 回退到指定名称窗口
     *
     * @param windowName
     */
    public void popTo(String windowName) {

    }

    public void openWindow(WindowParam windowParam) {
        // Records the window's animation in AnimationUtil.lastWindowAnimation before opening,
        // exactly as startWindow(WindowParam) does.
        AnimationUtil.lastWindowAnimation = windowParam.animation;
        startWindow(windowParam, MDFragment.STANDARD);
    }

    public void startWindow(WindowParam windowParam) {
        AnimationUtil.lastWindowAnimation = windowParam.animation;
        startWindow(windowParam, MDFragment.STANDARD);
    }

    public void startWindow(WindowParam windowParam, int launchMode) {
        // Result code is always 0; the launch mode reaches the manager only if the call passes its
        // 400 ms debounce.
        mdFragmentManager.dispatchTransaction(windowParam, 0, launchMode);
    }

    public void startWindowForResult(WindowParam windowParam) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When orientation was set per window and the window now on top has an entry, that
        // orientation is submitted to the activity again after this window goes.
        if(EngineConstants.screenOrientationSet && EngineConstants.windowOrientationMap.containsKey(mdFragmentManager.getTopWindowName())) {
            orientationCallback.submit(EngineConstants.windowOrientationMap.get(mdFragmentManager.getTopWindowName()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every attached fragment, hidden ones included, resumes with the activity, so only the
        // top one is marked as shown.
        if (isTopFragment()) {
            onFragmentShow();
        }

    }

    private boolean isTopFragment() {
        MDFragmentManager mdFragmentManager = mActivity.getMdFragmentManager();
        Fragment topFragment = mdFragmentManager.getTopWindowFragment();
        // Reference comparison with the fragment tagged by the manager's last window name.
        return topFragment == this;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftInput();
    }

    protected void onFragmentShow() {
        fragmentIsShow = true;
    }

    protected void onHidden() {
        fragmentIsShow = false;
    }

    /**
     * 隐藏键盘
     */
    protected void hideSoftInput() {
        int softInputMode = mActivity.getWindow().getAttributes().softInputMode;
        // Only an unspecified mode is replaced with SOFT_INPUT_STATE_HIDDEN, so a mode chosen
        // elsewhere is kept.
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    protected void removeMDBrowserCache() {
        WebViewCacheManager.release(this.getTag());

        handleViewDisappear();
    }

    /**
     * 处理平台ui组件消失，子类有，则自行实现
     */

    protected void handleViewDisappear() {

    }
}
