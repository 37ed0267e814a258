/*
 * Keeps the window stack. Each window is an MDWindow fragment added to one container and tagged
 * and back-stack-named with its window name, and windowNames mirrors that order so its last name
 * is the top window. Opening passes a 400 ms debounce and a launch-mode check, then startWindow
 * either pushes a new fragment over the hidden old top or reloads an existing window and pops
 * everything above it. Popping removes names from windowNames before popping the back stack.
 * Events and parameters are delivered by walking every window's main webview, frames and frame
 * groups.
 */
package com.pelronor.hybird.md.engine.window;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import log.AppLogger;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.AnimationUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.WebViewCacheManager;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MDFragmentManager {

	public final static String ARG_REQUEST_CODE = "arg_request_code";
	/**
	 * Keys under which MDFragment.setFragmentResult writes its result into the window's arguments.
	 */
	public final static String ARG_RESULT_CODE = "arg_result_code";
	public final static String ARG_RESULT_BUNDLE = "arg_bundle";
	private MDActivity context;
	private FragmentManager mFragmentManager;
	private int containerViewId;
	/**
	 * Window names in open order, without duplicates; the last one is the top window. It must
	 * change together with the fragment back stack, as each push and pop here does.
	 */
	public LinkedList<String> windowNames;

	/**
	 * Minimum gap between two accepted dispatchTransaction calls.
	 */
	private static final int CLICK_SPACE_TIME = 400;	// 两次点击之间的时间间隔，单位为ms

	/**
	 * Time of the last accepted dispatchTransaction call, 0 before the first.
	 */
	private long mCurrentTime = 0;	// 用于记录当前时间

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			startWindow((WindowParam)msg.obj);
		};
	};


	public MDFragmentManager(MDActivity context, int containerViewId) {
		this.context = context;
		mFragmentManager = context.getSupportFragmentManager();
		this.containerViewId = containerViewId;
		windowNames = new LinkedList<String>();
	}

	/**
	 * 窗口打开或关闭，支持进出场效果，启动模式
	 * 
	 * @param windowParam
	 * @param resultCode
	 * @param launchMode
	 */
	public void dispatchTransaction(WindowParam windowParam, int resultCode,
			int launchMode) {
		// With calls at 1000 and 1300 ms the second is dropped. The stamp changes only on accepted
		// calls, so a third call at 1450 passes.
		if(System.currentTimeMillis() - mCurrentTime < CLICK_SPACE_TIME)
			return;
		mCurrentTime = System.currentTimeMillis();
        // handleLaunchMode returns false in every case, so startWindow always follows.
        if(handleLaunchMode(windowParam, launchMode))
            return;
		startWindow(windowParam);
	}

	/**
	 * 启动模式下的调度
	 * 
	 * @param windowParam
	 * @param launchMode
	 *            启动模式
	 * @return
	 */
	private boolean handleLaunchMode(WindowParam windowParam,
			int launchMode) {
		
		Fragment fragment = findWindowFragment(windowParam.name);
		// 栈中有相应fragment，且为单顶部模式
		if (fragment != null && launchMode == MDFragment.SINGLETOP) {
			// A window counts as on top when its index among attached fragments equals the back
			// stack count minus one; only then is onNewBundle called with its stored bundle.
			boolean isTop = (mFragmentManager.getFragments().indexOf(fragment) == (mFragmentManager
					.getBackStackEntryCount() - 1));
			if (isTop) {
				handleNewBundle(fragment);
			}
		}
		return false;
	}

    private boolean handleNewBundle(Fragment fragment) {
        boolean handled = false;
        if(fragment instanceof MDFragment) {
            MDFragment mdFrag = (MDFragment) fragment;
            mdFrag.onNewBundle(mdFrag.getNewBundle());
            handled = true;
        }
        return handled;
    }



	public void startWindow(WindowParam windowParam) {
		MDFragment topFrag = null;
		MDWindow fragment = findWindowFragment(windowParam.name);
		if (fragment == null) {
			AppLogger.log("old fragment:----" + windowParam.name + "is null");
			// Captured before addWindowName, because afterwards the top name is the new window,
			// whose fragment has not been added yet.
			topFrag = getTopWindowFragment();
			// 第一步，在fragment栈中进行压栈操作，压入新的fragment
			addWindowName(windowParam.name);
			String fragmentClassName = MDWindow.class.getName();
			Bundle args = new Bundle();
			// The new MDWindow receives the whole WindowParam under "WindowParam", plus "isroot"
			// set to true for the window named "root".
			args.putParcelable("WindowParam", windowParam);
			String windowName = windowParam.name;

			// 如果是根窗口，告知窗口类
			if (windowName.equals("root")) {
				args.putBoolean("isroot", true);
			}

			Fragment newFragment = Fragment.instantiate(context,
					fragmentClassName, args);

			FragmentTransaction fragTransaction = mFragmentManager
					.beginTransaction();
			fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Tag and back stack name are both the window name, which lets findFragmentByTag and
			// popBackStack(name, 0) find it later.
			fragTransaction.add(containerViewId, newFragment, windowName);
			if(topFrag!=null){
				// The previous top stays attached but hidden, so its webview keeps its state under
				// the new window.
				fragTransaction.hide(topFrag);
			}
			fragTransaction.addToBackStack(windowName);
			// commit is scheduled rather than run at once, so findWindowFragment may not see the
			// new window until the transaction executes.
			fragTransaction.commit();

		} else {
			fragment = findWindowFragment(windowParam.name);
			// An existing window is reloaded when asked, or when its current URL differs from
			// the requested one; then everything above it is popped.
			if (windowParam.reload || !fragment.getMainWebview().getUrl().equals(windowParam.realUrl) ) {
				MDWebview mdWebview = fragment.getMainWebview();
				mdWebview.loadUrl(windowParam.realUrl);
			}
			popTo(windowParam.name);
		}
	}

	/**
	 * 
	 * @Description
	 * 获得顶部
	 *
	 * @Method_Name getTopWindowFragment
	 *
	 * @return
	 * 返回值
	 *
	 */
	public MDWindow getTopWindowFragment() {
		String topFragName = getTopWindowName();

		// Null when windowNames is empty or no fragment has that tag; the cast expects every
		// tagged fragment to be an MDWindow.
		return (MDWindow) mFragmentManager.findFragmentByTag(topFragName);
	}

	/**
	 * pre window
	 * 
	 */
	public MDWindow getPreWindowFragment() {
		String preName = getPreWindowName();
		return (MDWindow) mFragmentManager.findFragmentByTag(preName);
	}

	/**
	 * 根据name寻找窗口
	 * 
	 * @param windowName
	 * @return
	 */
	public MDWindow findWindowFragment(String windowName) {
		if(mFragmentManager == null){
			throw new RuntimeException("FragmentManager is null");
		}

		Fragment fragment = mFragmentManager.findFragmentByTag(windowName);
		return (MDWindow) fragment;
	}

	/**
	 * 
	 * @Description
	 * 获取所有Window
	 *
	 * @Method_Name getAllWindows
	 *
	 * @return
	 * 返回值
	 *
	 */
	public List<Fragment> getAllWindows() {
		return mFragmentManager.getFragments();
	}

	/**
	 * 
	 * @Description
	 * pop 到指定窗口
	 *
	 * @Method_Name popTo
	 *
	 * @param windowName
	 * 窗口名称
	 *
	 */
	public void popTo(String windowName) {
		// Names above the target go first, each with handleViewDisappear and a cache release, and
		// only then is the back stack popped.
		removeWindowNameTo(windowName);
		// Flag 0 keeps the named entry and pops only what lies above it, matching
		// removeWindowNameTo.
		mFragmentManager.popBackStack(windowName,0);
	}

	/**
	 * 
	 * @Description 
	 * pop 到指定窗口
	 *
	 * @Method_Name popTo
	 *
	 * @param windowParam
	 * 参数
	 *
	 */
	public void popTo(WindowParam windowParam) {
		popTo(windowParam.name);
	}

	/**
	 * 
	 * @Description 
	 * 根据名字查找fragment
	 *
	 * @Method_Name findStackFragment
	 *
	 * @param windowName
	 * 窗口名称
	 * @param fragmentManager
	 * fragment管理器
	 * @return
	 * 返回值
	 *
	 */
	public Fragment findStackFragment(String windowName,
			FragmentManager fragmentManager) {
		return fragmentManager.findFragmentByTag(windowName);
	}

	/**
	 * 回退
	 * 
	 * @param windowParam
	 */
	public void back(WindowParam windowParam) {
		// The animation is recorded only when one is given; otherwise the last one set stays in
		// effect.
		if(windowParam!=null&& windowParam.animation!=null){
			AnimationUtil.lastWindowAnimation=windowParam.animation;
		}
		back();
	}

	/**
	 * fragmentManager
	 * 
	 * @param supportFragmentManager
	 */
	public void back(FragmentManager supportFragmentManager) {
		// Takes the queued popBackStack path.
		back(supportFragmentManager, false);
	}

	/**
	 * 回退
	 */
	public void back() {
		// Takes the immediate popBackStackImmediate path.
		back(mFragmentManager, true);
	}

	/**
	 * fragment manager回退
	 * 
	 * @param supportFragmentManager
	 * @param isAsync
	 */
	public void back(FragmentManager supportFragmentManager, boolean isAsync) {
		// With one or no entries nothing happens, so the bottom window cannot be popped this way.
		// The count comes from the passed manager, but the pop always uses this manager's own.
		if (supportFragmentManager.getBackStackEntryCount() > 1) {
			handleBack(isAsync);
		}

	}

	private void handleBack(boolean isAsync) {

		// The name goes before the fragment, so getTopWindowName already reports the window
		// underneath while the pop runs.
		removeLast(); // 移除窗口名
		if (!isAsync) {
			mFragmentManager.popBackStack();
		} else {
			mFragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * 
	 * @param eventName
	 * @param data
	 */
	public void dispatchEvent(String eventName, String data) {
		// Every attached MDWindow is visited, hidden or shown: its main webview, then each frame,
		// then each frame of each group.
		List<Fragment> allWindows = getAllWindows();
		if (allWindows != null) {
			for (Fragment fragment : allWindows) {
				if (fragment instanceof MDWindow) {
					MDWindow window = (MDWindow) fragment;

					MDWebview mainWebview = window.getMainWebview();
					dispatchEvent(eventName, data, mainWebview);

					// 处理frames
					HashMap<String, MDBrowser> frames = window.getFrames();
					if (frames != null) {
						Iterator<Map.Entry<String, MDBrowser>> it = frames
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, MDBrowser> entry = it.next();
							MDWebview mdWebview = entry.getValue()
									.getMdWebview();
							dispatchEvent(eventName, data, mdWebview);
						}
					}

					// 处理frameGroups
					HashMap<String, HashMap<String, MDBrowser>> frameGroups = window
							.getFrameGroups();
					if (frameGroups != null) {
						Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = frameGroups
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, HashMap<String, MDBrowser>> entry = it
									.next();
							HashMap<String, MDBrowser> frameGroupDatas = entry
									.getValue();
							Iterator<Map.Entry<String, MDBrowser>> itx = frameGroupDatas
									.entrySet().iterator();
							while (itx.hasNext()) {
								Map.Entry<String, MDBrowser> entryx = itx.next();
								MDWebview mdWebview = entryx.getValue()
										.getMdWebview();
								dispatchEvent(eventName, data, mdWebview);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 针对所有已加载的webview添加处理
	 *
	 * @param param
	 * @param func
	 */
	public <T> void dispatchAllWebView(T param, IDispatchWebView<T> func){
		List<Fragment> allWindows = getAllWindows();
		if (allWindows != null) {
			for (Fragment fragment : allWindows) {
				if (fragment instanceof MDWindow) {
					MDWindow window = (MDWindow) fragment;

					MDWebview mainWebview = window.getMainWebview();
					// With a null func the traversal still runs, but nothing is called.
					if (func != null){
						func.dispatch(param, mainWebview);
					}


					// 处理frames
					HashMap<String, MDBrowser> frames = window.getFrames();
					if (frames != null) {
						Iterator<Map.Entry<String, MDBrowser>> it = frames
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, MDBrowser> entry = it.next();
							if (func != null){
								func.dispatch(param, entry.getValue().getMdWebview());
							}
						}
					}

					// 处理frameGroups
					HashMap<String, HashMap<String, MDBrowser>> frameGroups = window
							.getFrameGroups();
					if (frameGroups != null) {
						Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> it = frameGroups
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, HashMap<String, MDBrowser>> entry = it
									.next();
							HashMap<String, MDBrowser> frameGroupDatas = entry
									.getValue();
							Iterator<Map.Entry<String, MDBrowser>> itx = frameGroupDatas
									.entrySet().iterator();
							while (itx.hasNext()) {
								Map.Entry<String, MDBrowser> entryx = itx.next();
								if (func != null){
									func.dispatch(param, entryx.getValue().getMdWebview());
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * 针对所有已加载的webview添加处理
	 */
	public interface IDispatchWebView<T> {
		void dispatch(T param, MDWebview webView);
	}


	/**
	 * 当前窗口事件分发
	 * @param eventName
	 * @param data
	 * @param mdWebview
	 */
	public void dispatchEvent(String eventName, String data,
			MDWebview mdWebview) {
		HashMap<String, CallbackInfo> events = mdWebview.getEvents();
		// Only webviews that registered eventName are called back; the others are skipped.
		if (events != null && events.containsKey(eventName)) {
			CallbackInfo callbackInfo = events.get(eventName);
			// The data is written into the stored CallbackInfo, which keeps the last value sent.
			callbackInfo.data = data;
			mdWebview.invokeCallback(callbackInfo);
		}
	}

	/**
	 * 获取注册了eventName事件的id
	 * 
	 * @param windowName
	 * @param eventName
	 * @return
	 */
	public String getEventListeners(String windowName, String eventName) {
		// Null comes back when no MDWindow has the tag windowName.
		Fragment fragment = mFragmentManager
				.findFragmentByTag(windowName);
		if (fragment != null
				&& fragment instanceof MDWindow) {
			MDWindow window = (MDWindow) fragment;
			if (!MDTextUtil.isEmpty(eventName)) {
				return null;
			}
			MDWebview mainWebview = window.getMainWebview();
			return mainWebview.getEventListeners();
		}
		return null;
	}

	/**
	 * 添加窗口到队列
	 * 
	 * @param windowName
	 */
	public void addWindowName(String windowName) {
		// Duplicates are ignored, so reopening a name already listed does not grow the list.
		if (windowNames.contains(windowName)) {
			return;
		}
		windowNames.add(windowName);
	}

	/**
	 * 删除指定窗口序列
	 * 
	 * @param windowName
	 * @return
	 */
	public boolean removeWindowName(String windowName) {
		return windowNames.remove(windowName);
	}

    public void removeWindowNameTo(String windowName) {
        int count = windowNames.size();
        // Starts at the last index, so a name that is absent removes nothing; an empty list gives
        // -1 and neither loop runs.
        int scale = count - 1;
        // Searches from the end, so the latest occurrence of the name is the one that counts.
        for (int i = count - 1; i >= 0; i--) {
            if (windowName.equals(windowNames.get(i))) {
                scale = i;
                break;
            }
        }
        // For [root, a, b, c] and "a", scale is 1, so c and then b are removed; each one's views
        // are torn down and its cached webview released by name.
        for (int i = count - 1; i > scale; i--) {

            String name = windowNames.remove(i);

            MDWindow fragment = findWindowFragment(name);
            fragment.handleViewDisappear();
            WebViewCacheManager.release(name);
        }
	}

	/**
	 * pre fragment name
	 * 
	 * @return
	 */
	public String getPreWindowName() {
		// [root, a] gives "root"; fewer than two names gives null.
		if (windowNames.size() - 2 >= 0) {
			return windowNames.get(windowNames.size() - 2);
		}
		return null;
	}

	/**
	 * 
	 * @Description 
	 * top
	 *
	 * @Method_Name getTopWindowName
	 *
	 * @return
	 * 返回值
	 *
	 */
	public String getTopWindowName() {
		return windowNames.size() == 0 ? null : windowNames.getLast();
	}

	/**
	 * 移除最後一條
	 */
	public void removeLast() {
		// Does nothing on an empty list.
		if (windowNames.size() > 0) {
			windowNames.removeLast();
		}

	}

}
