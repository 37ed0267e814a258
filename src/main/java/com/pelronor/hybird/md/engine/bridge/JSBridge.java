/*
 * Exposes native window, network, storage, device and media functions to web pages hosted in
 * MDWebview; most public methods take a JSON argument string and a callback id. A method either
 * returns its result directly or packs a JSON string into a CallbackInfo and hands it to
 * mdWebview.invokeCallback or executeCallback, sometimes much later from a listener. Work that
 * outlives the call keeps its state in fields: requests for cancellable HTTP calls,
 * locationCallbackId for position updates, and media with mediaCallbackId for camera and picker
 * flows. Photos travel getMedia → startActivityForResult → onActivityResult → MediaSaveTask in the
 * background → onPhotoResult on the main thread.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelronor.hybird.md.engine.device.MDAudioManager;
import com.pelronor.hybird.md.engine.device.MDLoactionListener;
import com.pelronor.hybird.md.engine.device.NativeLoaction;
import com.pelronor.hybird.md.engine.entity.AddressComponent;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.EmailBodyParam;
import com.pelronor.hybird.md.engine.entity.FrameAnimation;
import com.pelronor.hybird.md.engine.entity.MDDownload;
import com.pelronor.hybird.md.engine.entity.MDMedia;
import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.entity.SmsParam;
import com.pelronor.hybird.md.engine.entity.UIActionSheetParam;
import com.pelronor.hybird.md.engine.entity.UIAlertParam;
import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.entity.UIPromptParam;
import com.pelronor.hybird.md.engine.entity.UIToastParam;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.http.VolleyError;
import com.pelronor.hybird.md.engine.http.HttpRequest;
import com.pelronor.hybird.md.engine.http.RequestParams;
import com.pelronor.hybird.md.engine.http.HttpCallbacks;
import com.pelronor.hybird.md.engine.http.toolbox.HttpResponse;
import com.pelronor.hybird.md.engine.http.toolbox.ErrorMessages;
import com.pelronor.hybird.md.engine.http.toolbox.HttpStringRequest;
import com.pelronor.hybird.md.engine.http.toolbox.DownloadRequest;
import com.pelronor.hybird.md.engine.http.toolbox.RequestQueue;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.cache.CacheManager;
import com.pelronor.hybird.md.engine.util.EngineConstants;
import com.pelronor.hybird.md.engine.util.FileUtils;
import com.pelronor.hybird.md.engine.util.UriPathUtil;
import com.pelronor.hybird.md.engine.util.StorageDirs;
import com.pelronor.hybird.md.engine.util.PathUtil;
import com.pelronor.hybird.md.engine.webview.JsCaller;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.widget.ActionSheetFragment;
import com.pelronor.hybird.md.engine.widget.DialogFactory;
import com.pelronor.hybird.md.engine.widget.ToastHelper;
import db.DatabaseHelper;
import app.AppManager;
import app.LocalNotifier;
import log.AppLogger;
import log.DebugSwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS框架桥
 */
@SuppressLint("NewApi")
public class JSBridge extends MDModule {

	/**
	 * Module name handed to setModuleName in the constructor.
	 */
	public static final String MODULE_NAME = "md";

	/**
	 * Pending HTTP requests, kept so JavaScript can cancel them: ajax stores under its tag,
	 * download under its encoded URL. Stays null until putRequest first creates it, so every
	 * reader checks for null.
	 */
	public HashMap<String, HttpRequest<?>> requests;
	/**
	 * Type tags carried by MediaTaskParams and MediaTaskResult so MediaSaveTask can tell a freshly
	 * taken photo from a picked one.
	 */
	private static final int TASK_PHOTO_TAKEN = 101;
	private static final int TASK_PHOTO_PICKED = 102;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which camera, picker or recorder has returned.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 201;
	private static final int REQUEST_IMAGE_PICK = 202;
	private static final int REQUEST_VIDEO_PICK = 203;
	private static final int REQUEST_VIDEO_CAPTURE = 204;
	private static final int REQUEST_AUDIO_RECORD = 205;

	/**
	 * Parameters of the most recent actionSheet call, replaced on every call.
	 */
	private UIActionSheetParam actionSheetParam = null;
	private DatabaseHelper database;
	/**
	 * One progress dialog shared by showProgress and hideProgress; a new one is built only when
	 * none is showing.
	 */
	private ProgressDialog progressDialog;

	private MediaRecorder mediaRecorder;
	/**
	 * Player for startPlay; null when nothing is playing, and stopPlay releases it and sets it
	 * back to null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Created on the first startLocation call and reused afterwards, so its listener is set up
	 * once.
	 */
	private NativeLoaction location;
	/**
	 * Read when each position fix arrives rather than captured by the listener, so the most recent
	 * startLocation caller receives all later updates.
	 */
	private String locationCallbackId;
	/**
	 * Holds the pending getMedia request until onActivityResult and onPhotoResult read it; a
	 * second getMedia before the first returns replaces both this and mediaCallbackId.
	 */
	private MDMedia media;
	private String mediaCallbackId;
	/**
	 * Camera output targets, set just before the camera app is launched and read again by path
	 * when its result comes back.
	 */
	private File takePhotoFile;
	private File takeVideoFile;
	/**
	 * Plays still owed by the current playback; the completion listener counts it down.
	 */
	private int repeatCount = 0;

	/**
	 * Destination of the current recording, chosen by startRecord and also used when a recorder
	 * result is copied in onActivityResult.
	 */
	private String audioPath;

	/**
	 * @param context
	 *            一个依赖的上下文对象MDMainAcitivity，用于实例化一些UI类
	 * @param mdWebview
	 *            一个依赖的WebView对象实例
	 */
	public JSBridge(Context context, MDWebview mdWebview) {
		// Sets the module name and creates one DatabaseHelper that every database method of this
		// bridge shares.
		super(context, mdWebview);
		setModuleName(MODULE_NAME);
		database = new DatabaseHelper();
	}

	// -------------------------------------Window事件控制部分----------------------------------------------

	/**
	 * 打开一个新窗口
	 * 
	 * @param pValue
	 * @param callBackId
	 */
	public void openWin(String pValue, String callBackId) {
		// Once any window has set an orientation, opening a window requires a host that implements
		// OrientationCallback; without one the method returns and no window opens. The app-wide
		// orientation is submitted first, so the new window starts in it rather than in the
		// opener's.
		if (EngineConstants.screenOrientationSet) {
			if (!(mContext instanceof OrientationCallback)) {
				return;
			}
			((OrientationCallback) mContext)
					.submit(EngineConstants.windowOrientationMap
							.get("appOrientation"));
		}

		AppLogger.log("curent-----thread----:" + Thread.currentThread().getName());
		// Parsed apart from Gson only to test whether the caller sent "bounces"; a parse failure
		// leaves this null and bounces is then ignored.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(pValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WindowParam windowParam = MDGsonUtil.getInstance().fromJson(
				pValue, WindowParam.class);
		// Both name and url are required; if either is missing the call is logged and dropped.
		if (MDTextUtil.isEmpty(windowParam.name)
				|| MDTextUtil.isEmpty(windowParam.url)) {
			DebugSwitch.log("name或者url为空");
			return;
		}
		// 判断是否是root名字
		if (windowParam.name.equals("root")) {
			DebugSwitch.log("window名字不能为root");
		} else {
			// The new window's entry in windowOrientationMap starts as the app orientation;
			// setScreenOrientation from that window can overwrite it later.
			EngineConstants.windowOrientationMap.put(
					windowParam.name,
					EngineConstants.windowOrientationMap
							.get("appOrientation"));
			// pageParam is flattened to its string form in mdpageParams for the window to pass on
			// to its page.
			if (windowParam.pageParam != null) {
				windowParam.mdpageParams = windowParam.pageParam.toString();
			}
			// 转换成真正的url
			windowParam.realUrl = PathUtil.resolveUrl(windowParam.url,
					mdWebview.getUrl());
			// 设置弹簧属性
			if (jsonObject != null && jsonObject.has("bounces")) {
				windowParam.windowBounces = windowParam.bounces;
			}
			mdWebview.getMDWindow().openWindow(windowParam);
		}
	}

	/**
	 * 设置屏幕旋转方向
	 * 
	 * @param params
	 *            orientation = "portrait"/"portraitUpsideDown"/"landscapeLeft"/"landscapeRight"/"landscape"/"unknown"
	 */
	public void setScreenOrientation(String params, String callBackId) {
		// The flag is set before any check, so even an empty call makes every later openWin
		// require an OrientationCallback host.
		EngineConstants.screenOrientationSet = true;
		String windowName = mdWebview.getName();
		int op = 0;
		if (MDTextUtil.isEmpty(params)) {
			MDModlueUtil.log("屏幕方向不能为空！");
			return;
		}
		try {
			JSONObject json = new JSONObject(params);
			String orientation = json.optString("orientation");
			if (mContext instanceof OrientationCallback) {
				OrientationCallback host = (OrientationCallback) mContext;
				// The first switch turns the orientation name into an op code; an unknown name
				// gives -1, which matches no case below, so nothing changes.
				switch (orientation) {
				case "portrait":
					op = 0;
					break;
				case "portraitUpsideDown":
					op = 1;
					break;
				case "landscapeLeft":
					op = 2;
					break;
				case "landscapeRight":
					op = 3;
					break;
				case "unknown":
					op = 4;
					break;
				case "landscape":
					op = 5;
					break;
				default:
					op = -1;
				}
				// Each case stores the chosen orientation for this window and submits it to the
				// host. Example: "landscape" → op 5 → SCREEN_ORIENTATION_SENSOR_LANDSCAPE, which
				// follows the sensor between both landscape directions.
				switch (op) {
				case 0:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 1:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case 2:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case 3:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				// "unknown" maps to FULL_SENSOR, letting the sensor choose any of the four
				// orientations.
				case 4:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

					break;
				case 5:
					EngineConstants.windowOrientationMap.put(windowName, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					host.submit(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭当前窗口到目标窗口
	 * 
	 * @param pValue
	 */
	public void closeToWin(String pValue, String callBackId) {
		// pValue is handed to popToWindow unparsed.
		mdWebview.getMDWindow().popToWindow(pValue);
	}

	/**
	 * 关闭当前窗口
	 * 
	 * @param pValue
	 *            关闭窗口的参数
	 */
	public void closeWin(String pValue, String callBackId) {
		// With no parameters closeWindow receives null.
		WindowParam info = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			info = MDGsonUtil.getInstance().fromJson(pValue,
					WindowParam.class);
		}
		mdWebview.getMDWindow().closeWindow(info);
	}

	/**
	 * 设置窗口属性
	 * 
	 * @param pValue
	 *            可选参数
	 */
	public void setWinAttr(String pValue, String callBackId) {
		// Invalid JSON is only logged; the window keeps its attributes.
		if (!MDTextUtil.isEmpty(pValue)) {
			try {
				mdWebview.getMDWindow().setWinAttr(new JSONObject(pValue));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开一个新的子视图
	 * 
	 * @param pValue
	 *            frame的参数
	 */
	public void openFrame(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			return;
		} else {
			WindowParam winParams = MDGsonUtil.getInstance().fromJson(pValue,
					WindowParam.class);
			if (MDTextUtil.isEmpty(winParams.name)
					|| MDTextUtil.isEmpty(winParams.url)) {
				DebugSwitch.log("name或者url为空");
				return;
			}
			// A frame without bgColor gets the engine's default background colour.
			if (MDTextUtil.isEmpty(winParams.bgColor)) {
				winParams.bgColor = EngineConstants.DEFAULT_BG_COLOR;
			}
			if (winParams.pageParam != null) {
				winParams.mdpageParams = winParams.pageParam.toString();
			}
			// 转换成真正的url
			winParams.realUrl = PathUtil.resolveUrl(winParams.url,
					mdWebview.getUrl());
			mdWebview.getMDWindow().openFrame(winParams);
		}
	}

	/**
	 * 设置frame属性
	 * 
	 * @param pValue
	 */
	public void setFrameAttr(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			return;
		} else {
			// The window receives both the Gson-typed parameters and the raw JSONObject built from
			// the same string.
			WindowParam winParams = MDGsonUtil.getInstance().fromJson(pValue,
					WindowParam.class);

			if (winParams.pageParam != null) {
				winParams.mdpageParams = winParams.pageParam.toString();
			}
			try {
				mdWebview.getMDWindow().setFrameAttr(winParams,
						new JSONObject(pValue));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 执行frame动画
	 * 
	 * @param pValue
	 *            动画参数
	 */
	public void doFrameAnimation(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			return;
		} else {
			FrameAnimation frameAnimation = MDGsonUtil.getInstance().fromJson(
					pValue, FrameAnimation.class);
			// callBackId is forwarded to the window together with the parsed animation.
			mdWebview.getMDWindow().doFrameAnimation(frameAnimation, callBackId);
		}
	}

	/**
	 * 将一个Frame提到另一个Frame的前面
	 * 
	 * @param pValue
	 *            from:需要改变的Frame，to:改变基于哪一个frame
	 */
	public void bringFrameToFront(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			// 解析json字符串
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			// "from" names the frame to move and is required; "to" may be null.
			String frameName = map.get("from");
			if (MDTextUtil.isEmpty(frameName)) {
				return;
			}
			String toFrame = map.get("to");
			mdWebview.getMDWindow().bringFrameToFront(frameName, toFrame);
		}
	}

	/**
	 * 将一个Frame放到另一个Frame的后面
	 * 
	 * @param pValue
	 *            from:需要推到后面的Frame，to:相对的frame
	 */
	public void sendFrameToBack(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			// 解析json字符串
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			String from = map.get("from");
			if (MDTextUtil.isEmpty(from)) {
				return;
			}

			String to = map.get("to");
			mdWebview.getMDWindow().sendFrameToBack(from, to);
		}
	}

	/**
	 * 关闭子页面，如果有指定的名字则关闭指定的子页面
	 * 
	 * @param pValue
	 *            窗口名字
	 */
	public void closeFrame(String pValue, String callBackId) {
		String name = null;
		// With no parameters the frame named after this webview is closed; with JSON that lacks
		// "name" nothing is closed.
		if (MDTextUtil.isEmpty(pValue)) {
			name = mdWebview.getName();
		} else {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			name = map.get("name");
			if (MDTextUtil.isEmpty(name)) {
				return;
			}
		}
		mdWebview.getMDWindow().closeFrame(name);
	}

	/**
	 * 打开多个子窗口
	 * 
	 * @param pValue
	 *            参数
	 */
	public void openFrameGroup(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			return;
		} else {
			WindowParam windowParams = MDGsonUtil.getInstance().fromJson(
					pValue, WindowParam.class);
			// The group's own pageParam and every child frame's pageParam are flattened to
			// strings, and each child url is resolved against the current page URL.
			if (windowParams.pageParam != null) {
				windowParams.mdpageParams = windowParams.pageParam.toString();
			}
			if (windowParams != null && windowParams.frames != null) {
				for (WindowParam infos : windowParams.frames) {
					infos.realUrl = PathUtil.resolveUrl(infos.url,
							mdWebview.getUrl());
					if (infos.pageParam != null) {
						infos.mdpageParams = infos.pageParam.toString();
					}
				}
			}
			// The current webview's name is passed along with the group parameters and callBackId.
			mdWebview.getMDWindow().openFrameGroup(windowParams,
					mdWebview.getName(), callBackId);
		}
	}

	/**
	 * 关闭多个子窗口
	 * 
	 * @param pValue
	 *            节点
	 */
	public void closeFrameGroup(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			// A group is closed by name only; JSON without "name" closes nothing.
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			String name = map.get("name");
			if (MDTextUtil.isEmpty(name)) {
				return;
			}
			mdWebview.getMDWindow().closeFrameGroup(name);
		}
	}

	/**
	 * 设置子窗口索引
	 * 
	 * @param pValue
	 *            参数
	 */
	public void setFrameGroupIndex(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			WindowParam windowParams = MDGsonUtil.getInstance().fromJson(
					pValue, WindowParam.class);
			// Gson maps the JSON onto WindowParam and the window applies it to the group.
			mdWebview.getMDWindow().setFrameGroupIndex(windowParams);
		}
	}

	/**
	 * 设置子窗口属性
	 * 
	 * @param pValue
	 *            参数
	 */
	public void setFrameGroupAttr(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			WindowParam windowParams = MDGsonUtil.getInstance().fromJson(
					pValue, WindowParam.class);
			mdWebview.getMDWindow().setFrameGroupAttr(windowParams);
		}
	}

	/**
	 * 关闭启动页
	 * 
	 * @param pValue
	 *            参数
	 */
	public void removeLaunchView(String pValue, String callBackId) {
		// Sent with LocalBroadcastManager, so only receivers registered inside this app see the
		// request to close the launch view.
		Intent intent = new Intent("com.pelronor.manualclose");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * 执行JavaScript脚本
	 * 
	 * @param pValue
	 *            参数
	 */
	public void execScript(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			// 得到script内容
			String scriptContent = map.get("script");
			// A script is required, and so is at least one target, a window name or a frame name.
			if (MDTextUtil.isEmpty(scriptContent)) {
				return;
			}
			String winName = map.get("name");
			String frameName = map.get("frameName");
			if (MDTextUtil.isEmpty(winName) && MDTextUtil.isEmpty(frameName)) {
				return;
			}
			mdWebview.getMDWindow().execScript(winName, frameName, scriptContent);
		}
	}

	/**
	 * 添加事件监听
	 * 
	 * @param pValue
	 *            Json对象
	 */
	public void addEventListener(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			// 得到事件名称
			String eventName = map.get("name");
			if (MDTextUtil.isEmpty(eventName)) {
				return;
			}
			// 先处理几个特殊的事件，判定滚动到顶部、底部的极限值
			if (eventName.equals("scrolltotop")) {
				String threshold = map.get("extra");
				if (MDTextUtil.isEmpty(threshold)) {
					EngineConstants.scrollToTopThreshold = 0;
				} else {
					try {
						EngineConstants.scrollToTopThreshold = new JSONObject(
								threshold).optInt("threshold");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else if (eventName.equals("scrolltobottom")) {
				String threshold = map.get("extra");
				if (MDTextUtil.isEmpty(threshold)) {
					EngineConstants.scrollToBottomThreshold = 0;
				} else {
					try {
						EngineConstants.scrollToBottomThreshold = new JSONObject(
								threshold).optInt("threshold");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Registers callBackId under the event name on this webview; the threshold handling
			// above applies only to the two scroll events.
			mdWebview.addEventListener(eventName, callBackId);
		}
	}

	/**
	 * 发送事件
	 * 
	 * @param pValue
	 *            Json对象
	 */
	@Override
	public void sendEvent(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			// 得到事件名称
			String eventName = map.get("name");
			if (MDTextUtil.isEmpty(eventName)) {
				return;
			}
			// Built-in event names cannot be sent from JavaScript; such calls are dropped without
			// any callback.
			if (EngineConstants.builtinEvents.contains(eventName)) {
				return;
			}

			// 发送事件
			String params = map.get("extra");
			// extra is forwarded unparsed as the event's payload.
			mdWebview.getMDWindow().dispatchEvents(eventName, params);
		}
	}

	/**
	 * 移除事件监听
	 * 
	 * @param pValue
	 *            参数
	 */
	public void removeEventListener(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			String eventName = map.get("name");
			if (MDTextUtil.isEmpty(eventName)) {
				return;
			}
			mdWebview.removeEventListener(eventName);
		}
	}

	/**
	 * 获取Event列表
	 * 
	 * @param pValue
	 *            传递的参数
	 * @param callBackId
	 */
	public String getEventList(String pValue, String callBackId) {
		// Without a window name the listeners of this webview are listed; otherwise those of the
		// named window and optional frame.
		HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String winName = map.get("name");
		String eventList = null;
		if (MDTextUtil.isEmpty(winName)) {
			eventList = mdWebview.getEventListeners();
		} else {
			String frameName = map.get("frameName");
			eventList = mdWebview.getMDWindow().getEventsListener(winName,
					frameName);
		}
		// With a callback id the list goes through the callback and null is returned; without one
		// it is returned directly.
		if (!TextUtils.isEmpty(callBackId)) {
			executeCallback(callBackId, eventList, null);
			return null;
		}
		return eventList;
	}

	// ---------------------------------------------网络部分---------------------------------------------------------
	public void ajax(String pValue, String callBackId) {
		// Sends an HTTP request built from an MDRequest. The callback id is reused for every
		// message: progress reports carry status 0, the final response status 1, and failures go
		// out in the error field.
		if (!MDTextUtil.isEmpty(pValue)) {
			final MDRequest request = MDGsonUtil.getInstance().fromJson(pValue,
					MDRequest.class);
			if (MDTextUtil.isEmpty(request.url)) {
				return;
			}
			// Values, body, files and headers are gathered into RequestParams before the URL is
			// encoded.
			RequestParams data = buildHttpRequest(request);

			final CallbackInfo continuousCallback = new CallbackInfo();
			continuousCallback.callbackId = callBackId;
			// 对URL进行编码，保留URL中的分隔字符和已有的转义(%)
			if (MDTextUtil.isEmpty(request.method)
					|| request.method.equals("get")) {
				request.url = Uri.encode(request.url, "/?:=&#@+$%");
			}

			// 异步响应处理对象
			HttpStringRequest stringRequest = new HttpStringRequest(
					request.url, data,

					new HttpCallbacks.ResponseListener<HttpResponse>() {
						@Override
						public void onResponse(HttpResponse response) {
							StringBuilder result = new StringBuilder();
							result.append("{");
							// The entry is removed first so the tag can be reused and a late
							// cancelAjax finds nothing to cancel.
							removeRequest(request.tag);

							try {
								// 状态
								result.append("\"status\":").append(1)
										.append(",");
								// 数据体
								result.append("\"body\":");
								// A body that starts with { or [ is inserted as raw JSON; any
								// other body is escaped and quoted; an empty body becomes "".
								// Example: body ok → "body":"ok".
								if (!TextUtils.isEmpty(response.body)) {
									if (response.body.startsWith("{")
											|| response.body.startsWith("[")) {
										result.append(response.body);
									} else {
										result.append("\"");

										result.append(JsCaller
												.escape(response.body))
												.append("\"");

									}
								} else {
									result.append("\"\"");
								}

								result.append(",");
								// 响应头
								JSONObject headerInfo = new JSONObject();
								// Response headers are copied only when the caller set returnAll;
								// otherwise "headers" is an empty object.
								if (request.returnAll && response.headers != null) {
									Iterator<Entry<String, String>> it = response.headers
											.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry<String, String> entry = it.next();
										headerInfo.put(entry.getKey(),
												entry.getValue());
									}
								}
								result.append("\"headers\":").append(
										headerInfo.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Example result: {"status":1,"body":{"a":1},"headers":{}}.
							continuousCallback.data = result.append("}")
									.toString();

							mdWebview.invokeCallback(continuousCallback);
						}
					},
					new HttpCallbacks.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// ErrorMessages turns the failure into a message for the callback's
							// error field, then the pending entry is dropped.
							continuousCallback.error = ErrorMessages
									.getMessage(error);
							mdWebview.invokeCallback(continuousCallback);
							removeRequest(request.tag);
						}
					},
					new HttpCallbacks.ProgressListener() {
						@Override
						public void onProgress(int progress, int total) {
							// Progress is reported only when the caller set report and the total
							// is known. The long multiply keeps large byte counts from overflowing
							// int: 512 of 2048 → 51200/2048 = 25 percent.
							if (total != 0 && request.report) {
								JSONObject info = new JSONObject();
								int percent = (int) (progress * 100L / total);
								try {
									info.put("status", 0);
									info.put("progress", percent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								continuousCallback.data = info.toString();
								mdWebview.invokeCallback(continuousCallback);
							}
						}
					});
			// Response caching follows the caller's cache flag.
			stringRequest.setShouldCache(request.cache);
			if (request.timeout > 0) {
				// The timeout is given in seconds and the request takes milliseconds: 30 → 30000.
				// Zero or less keeps the request's default.
				stringRequest.setTimeout(request.timeout * 1000);
			}
			// Stored under request.tag so cancelAjax can find it; an empty tag is not stored, and
			// such a request cannot be cancelled.
			putRequest(request.tag, stringRequest);

			// POST goes through addPostRequest; GET, no method and any other method string go
			// through addRequest.
			if (MDTextUtil.isEmpty(request.method)
					|| request.method.equals("get")) {
				RequestQueue.getInstance(mContext).addRequest(stringRequest);
			} else if (request.method.equals("post")) {
				RequestQueue.getInstance(mContext).addPostRequest(stringRequest);
			} else {
				RequestQueue.getInstance(mContext).addRequest(stringRequest);
			}
		}
	}

	public void cancelAjax(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			String tag = map.get("tag");
			if (MDTextUtil.isEmpty(tag) || requests == null) {
				return;
			}
			// remove() returns null once the request has finished and removed itself, so
			// cancelling a finished request does nothing.
			HttpRequest<?> request = requests.remove(tag);
			if (request != null) {
				request.cancel();
			}
		}
	}

	public void download(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {

			final MDDownload download = MDGsonUtil.getInstance().fromJson(
					pValue, MDDownload.class);

			if (MDTextUtil.isEmpty(download.url)
					|| MDTextUtil.isEmpty(download.savePath)) {
				return;
			}
			// savePath is resolved to a real file system path, and missing parent folders are
			// created before the download starts.
			String realFsPath = MDModlueUtil.getRealFsPath(download.savePath,
					mContext.getApplicationContext());
			File f = new File(realFsPath);
			File folder = f.getParentFile();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			final CallbackInfo continuousCallback = new CallbackInfo();
			continuousCallback.callbackId = callBackId;
			final JSONObject result = new JSONObject();
			// The URL is encoded before use, and the encoded form is both the request URL and the
			// key in requests; cancelDownload encodes its argument the same way to find it.
			download.url = Uri.encode(download.url, "/?:=&#@+$%");
			DownloadRequest request = new DownloadRequest(download.url, f,
					new HttpCallbacks.ProgressListener() {
						@Override
						public void onProgress(int progress, int total) {
							// Progress messages carry state 0 with fileSize and percent; the 100
							// percent step is skipped here so completion is reported only once, by
							// the response listener.
							if (total != 0 && download.report) {
								int percent = (int) (progress * 100L / total);
								if (percent != 100) {
									try {
										result.put("fileSize", total);
										result.put("percent", percent);
										result.put("state", 0);
										result.put("savePath", f.toString());
									} catch (JSONException e) {
									}

									continuousCallback.data = result
											.toString();
									mdWebview.invokeCallback(continuousCallback);
								}
							}
						}
					}, new HttpCallbacks.ResponseListener<String>() {

						@Override
						public void onResponse(String response) {
							// Completion reports state 1 with percent 100 and the save path; a
							// null response reports state 2.
							removeRequest(download.url);
							try {
								if (response != null) {
									result.put("percent", 100);
									result.put("savePath", f.toString());
									result.put("state", 1);
								} else {
									result.put("state", 2);
								}
								continuousCallback.data = result
										.toString();
								mdWebview
										.invokeCallback(continuousCallback);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, new HttpCallbacks.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure the entry is dropped from requests; this listener sends
							// nothing to the callback.
							removeRequest(download.url);
						}
					});

			putRequest(download.url, request);
			RequestQueue.getInstance(mContext).addRequest(request);
		}
	}

	public void cancelDownload(String pValue, String callBackId) {
		if (!MDTextUtil.isEmpty(pValue)) {
			HashMap<String, String> map = MDGsonUtil.jsonToMap(pValue);
			String url = map.get("url");
			if (MDTextUtil.isEmpty(url) || requests == null) {
				return;
			}
			// the request is kept under its encoded URL
			DownloadRequest request = (DownloadRequest) requests.remove(Uri.encode(url, "/?:=&#@+$%"));
			if (request != null) {
				request.abort();
			}

		}
	}

	/**
	 * Creates the map on first use; an empty key is ignored so untagged requests are never stored.
	 */
	private void putRequest(String key, HttpRequest<?> request) {
		if (requests == null) {
			requests = new HashMap<String, HttpRequest<?>>();
		}
		if (!MDTextUtil.isEmpty(key)) {
			requests.put(key, request);
		}
	}

	/**
	 * Safe to call before any request was stored or with an empty key; both cases do nothing.
	 */
	private void removeRequest(String key) {
		if (requests == null || MDTextUtil.isEmpty(key)) {
			return;
		} else {
			requests.remove(key);
		}
	}

	/**
	 * 构建RequestParams对象
	 * 
	 * @param mdRequest
	 *            MDRequest传递过来的JSONObject
	 * @return
	 */
	private RequestParams buildHttpRequest(MDRequest mdRequest) {
		// Reads up to three optional parts of data: "values" as key/value pairs, "body" as a raw
		// body string, and "files" as upload paths; request headers are added afterwards.
		RequestParams data = new RequestParams();
		// 如果不为空则解析这部分内容
		if (mdRequest.data == null) {
		} else {
			// 依次取出对应的Key和Value
			JsonObject dataResp = mdRequest.data;
			// 1、KeyValue项
			if (dataResp.has("values")) {
				JsonObject valuesResp = dataResp.getAsJsonObject("values");
				Iterator<Map.Entry<String, JsonElement>> iterator = valuesResp
						.entrySet().iterator();
				while (iterator.hasNext()) {
					// Each value is read with getAsString, so values are expected to be JSON
					// strings or numbers.
					Map.Entry<String, JsonElement> entry = iterator.next();
					// 添加KeyValue项
					data.addValue(entry.getKey(), entry
							.getValue().getAsString());
				}
			}
			// 2、Body项
			if (dataResp.has("body")) {
				data.setBody(dataResp.get("body").getAsString());
			}
			// 3、文件处理项
			if (dataResp.has("files")) {
				JsonObject fileResp = dataResp.getAsJsonObject("files");
				Iterator<Map.Entry<String, JsonElement>> iterator = fileResp
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, JsonElement> entry = iterator.next();
					String fileField = entry.getKey();
					JsonElement fileValue = entry.getValue();
					// 此处为文件数组了
					if (fileValue instanceof JsonArray) {
						JsonArray fileArray = fileValue.getAsJsonArray();
						int fileCount = fileArray.size();
						Map<String, Set<String>> set = new HashMap<String, Set<String>>();
						// 该字段下所有上传文件的路径
						Set<String> filePaths = new HashSet<String>();
						// 添加需要上传的文件
						for (int i = 0; i < fileCount; i++) {
							filePaths.add(fileArray.get(i).getAsString());
						}
						set.put(fileField, filePaths);
						data.addFiles(set);
					} else {
						// 只是一个文件
						data.addFile(fileField, fileValue.getAsString());
					}
				}
			}
		}
		// 添加自定的报文头
		if (mdRequest.headers != null) {
			// Custom headers are taken from the request's headers object, each value read as a
			// string.
			Iterator<Entry<String, JsonElement>> headerIter = mdRequest.headers
					.entrySet().iterator();
			while (headerIter.hasNext()) {
				Entry<String, JsonElement> entry = headerIter.next();
				data.addHeader(entry.getKey(), entry
						.getValue().getAsString());
			}
		}
		return data;
	}

	// ------------通知部分----------------------------------
	/**
	 * 发送本地通知
	 * 
	 * @param pValue
	 *            通知参数
	 */
	public String sendLocalNotification(String pValue, String callBackId) {
		// The notification id is returned as a string; an empty argument sends nothing and returns
		// "0".
		long id = 0;
		if (!MDTextUtil.isEmpty(pValue)) {
			id = LocalNotifier.getInstance(mContext).send(pValue,
					mContext);
		}
		return id + "";
	}

	/**
	 * 取消本地通知
	 * 
	 * @param pValue
	 *            id:通知id，为空时传0
	 */
	public void cancelLocalNotification(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			// An empty argument cancels id 0.
			LocalNotifier.getInstance(mContext).cancel(0);
		} else {
			try {
				JSONObject json = new JSONObject(pValue);
				// getInt throws when "id" is missing or not numeric; the exception is only logged
				// and nothing is cancelled.
				LocalNotifier.getInstance(mContext).cancel(
						json.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------界面UI部分-------------------------------
	/**
	 * 显示提示消息
	 * 
	 * @param pValue
	 *            提示参数
	 */
	public void toast(String pValue, String callBackId) {
		UIToastParam param = null;
		// Without parameters the toast helper receives null.
		if (!MDTextUtil.isEmpty(pValue)) {
			param = MDGsonUtil.getInstance().fromJson(pValue,
					UIToastParam.class);
		}
		ToastHelper.showToast(param);
	}

	/**
	 * 当前窗口打开一个提示框
	 * 
	 * @param pValue
	 * @param callBackId
	 */
	public void alert(String pValue, String callBackId) {
		UIAlertParam param = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			param = MDGsonUtil.getInstance().fromJson(pValue,
					UIAlertParam.class);
		}
		// The window shows the alert; this call sends no callback.
		mdWebview.getMDWindow().alert(param, mContext);
	}

	/**
	 * 普通的确认框，回调返回点击按钮的索引
	 * 
	 * @param pValue
	 *            传递的参数
	 * @param callBackId
	 */
	public void confirm(String pValue, String callBackId) {
		final String callbackId = callBackId;
		UIAlertParam param = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			param = MDGsonUtil.getInstance().fromJson(pValue,
					UIAlertParam.class);
		}
		// Each button press sends {"buttonIndex":n} with n as reported by the dialog.
		mdWebview.getMDWindow().confirm(param, mContext,
				new DialogFactory.ButtonClickListener() {
					@Override
					public void onClick(int buttonIndex) {
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						Map<String, Integer> params = new HashMap<String, Integer>();
						params.put("buttonIndex", buttonIndex);
						continuousCallback.data = MDGsonUtil.getInstance().toJson(
								params);
						mdWebview.invokeCallback(continuousCallback);
					}

				});
	}

	/**
	 * 当前窗口打开一个带有文本输入框的提示框，用户输入的内容会通过回调函数传递给执行对象
	 * 
	 * @param pValue
	 * @param callBackId
	 */
	public void prompt(String pValue, String callBackId) {
		final String callbackId = callBackId;
		// Shared between the text watcher and the click listener: afterTextChanged replaces its
		// contents with the full current text, so a button press reports the latest input.
		final StringBuffer input = new StringBuffer();
		UIPromptParam param = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			param = MDGsonUtil.getInstance().fromJson(pValue,
					UIPromptParam.class);
		}

		mdWebview.getMDWindow().prompt(param, mContext,
				new DialogFactory.ButtonClickListener() {
					@Override
					public void onClick(int buttonIndex) {
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						Map<String, Object> params = new HashMap<String, Object>();
						// Example payload: {"buttonIndex":1,"text":"abc"}.
						params.put("buttonIndex", buttonIndex);
						params.put("text", input.toString());
						continuousCallback.data = MDGsonUtil.getInstance().toJson(
								params);
						mdWebview.invokeCallback(continuousCallback);
					}

				}, new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						input.delete(0, input.length());
						input.append(s.toString());
					}
				});
	}

	/**
	 * 打开Actionsheet框
	 * 
	 * @param pValue
	 *            buttons:按钮名字，cancelTitle:取消按钮名字，destructiveTitle:顶部按钮名字，title:标题
	 * @param callBackId
	 *            回调函数，返回按钮下标从1开始[取消为0]
	 */
	public void actionSheet(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			return;
		}
		actionSheetParam = MDGsonUtil.getInstance().fromJson(pValue,
				UIActionSheetParam.class);

		// Nothing is shown when buttons, cancel title, destructive title and title are all
		// missing.
		if (actionSheetParam.buttons == null
				&& actionSheetParam.cancelTitle == null
				&& actionSheetParam.destructiveTitle == null
				&& actionSheetParam.title == null) {
			return;
		}

		final String callbackId = callBackId;
		// The host context must be an MDMainActivity, since its fragment manager shows the sheet.
		ActionSheetFragment.createBuilder(
				((MDMainActivity) mContext).getSupportFragmentManager())
				.setContext(mContext).setTitle(actionSheetParam.title)
				.setDestructiveTitle(actionSheetParam.destructiveTitle)
				.setCancelTitle(actionSheetParam.cancelTitle)
				.setTag("MainActivity").setButtons(actionSheetParam.buttons)
				.setCancelListener(new ActionSheetFragment.ActionSheetCancelListener() {

					@Override
					public void onCancel() {
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("cancelClicked", true);
						params.put("destructiveClicked", false);
						// Cancel and destructive both report buttonIndex 0 and are told apart by
						// their two boolean flags.
						params.put("buttonIndex", 0);
						continuousCallback.data = MDGsonUtil.getInstance().toJson(
								params);
						executeCallback(continuousCallback);
					}
				})
				.setDestructiveListener(new ActionSheetFragment.ActionSheetDestructiveListener() {

					@Override
					public void onDestructive() {
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("cancelClicked", false);
						params.put("destructiveClicked", true);
						params.put("buttonIndex", 0);
						continuousCallback.data = MDGsonUtil.getInstance().toJson(
								params);
						executeCallback(continuousCallback);
					}
				}).setItemClickListener(new ActionSheetFragment.ActionSheetItemListener() {

					@Override
					public void onItemClick(int itemIndex) {
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("cancelClicked", false);
						params.put("destructiveClicked", false);
						// Item indexes start at 0 and are shifted by one, so 0 stays free for
						// cancel: the second button (itemIndex 1) reports buttonIndex 2.
						params.put("buttonIndex", itemIndex + 1);
						continuousCallback.data = MDGsonUtil.getInstance().toJson(
								params);
						executeCallback(continuousCallback);
					}
				}).show();
	}

	// ---------progresss部分的控制------------------
	/**
	 * 显示进度条
	 * 
	 * @param pValue
	 *            content:进度条的文本,默认为'加载中...'，modal:是否模态【可选】
	 */
	public void showProgress(String pValue, String callBackId) {
		try {
			// pValue must be JSON; invalid JSON is logged and no dialog appears. Defaults: text
			// "加载中..." and modal true.
			JSONObject json = new JSONObject(pValue);
			// 进度条显示内容
			String content = json.optString("content", "加载中...");
			// 进度条模式
			boolean modal = json.optBoolean("modal", true);
			// A call while a dialog is showing does nothing, so its text is not updated.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = DialogFactory.createProgressDialog(mContext);
				// A modal dialog cannot be dismissed by back or by touching outside; a non-modal
				// one allows both.
				progressDialog.setCanceledOnTouchOutside(!modal);
				progressDialog.setMessage(content);
				progressDialog.setCancelable(modal ? false : true);
				progressDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭进度条
	 * 
	 * @param pValue
	 */
	public void hideProgress(String pValue, String callBackId) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	// -------------------------------------日期和时间选择器的控件-------------------------------
	/**
	 * 打开日期时间选择器
	 * 
	 * @param pValue
	 *            日历控件参数，见UIDatePickerParam
	 * @param callBackId
	 */
	public void openPicker(String pValue, String callBackId) {
		UIDatePickerParam params = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			params = MDGsonUtil.getInstance().fromJson(pValue,
					UIDatePickerParam.class);
		}
		// One map shared by the three listeners; each fills all five keys and sets the ones it
		// does not pick to null.
		final Map<String, Object> info = new HashMap<String, Object>();
		final String callbackId = callBackId;
		DialogFactory.showDatePicker(params, mContext,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						info.put("year", year);
						// DatePicker months start at 0, so January (0) is reported as 1.
						info.put("month", monthOfYear + 1);
						info.put("day", dayOfMonth);
						info.put("hour", null);
						info.put("minute", null);

						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						continuousCallback.data = MDGsonUtil
								.getInstance().toJson(info);
						mdWebview.invokeCallback(continuousCallback);
					}
				}, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// A time-only pick reports null for the date fields.
						info.put("year", null);
						info.put("month", null);
						info.put("day", null);
						info.put("hour", hourOfDay);
						info.put("minute", minute);

						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						continuousCallback.data = MDGsonUtil
								.getInstance().toJson(info);
						mdWebview.invokeCallback(continuousCallback);
					}
				}, new DialogFactory.DateTimeSetListener() {

					@Override
					public void onDateTimeSet(int year, int month, int day, int hour,
							int minute) {
						info.put("year", year);
						// The combined picker's month is shifted by one the same way: 11 is
						// reported as 12.
						info.put("month", month + 1);
						info.put("day", day);
						info.put("hour", hour);
						info.put("minute", minute);

						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						continuousCallback.data = MDGsonUtil
								.getInstance().toJson(info);
						mdWebview.invokeCallback(continuousCallback);
					}
				});
	}

	// -------------------------------------本地数据部分-----------------------------------
	/**
	 * 本地数据存取接口,保存
	 * 
	 * @param pValue
	 *            key:键，value:值
	 * @param callBackId
	 */
	public String setPrefs(String pValue, String callBackId) {
		Map<String, String> params = null;
		if (MDTextUtil.isEmpty(pValue)) {
			// An empty argument stores nothing and returns "".
			return "";
		}
		params = MDGsonUtil.jsonToMap(pValue);
		// The stored value is returned, so the page gets back what it wrote.
		CacheManager.getInstance().put(params.get("key"),
				params.get("value"));
		DebugSwitch.logWithTag("getPer", "setPer----" + pValue);
		return params.get("value");
	}

	/**
	 * 本地数据存取接口,获得
	 * 
	 * @param pValue
	 *            key:键
	 * @param callBackId
	 */
	public String getPrefs(String pValue, String callBackId) {
		Map<String, String> params = MDGsonUtil.jsonToMap(pValue);
		// Returns the cached string for "key"; DebugSwitch logs the result.
		String value = CacheManager.getInstance().get(params.get("key"));
		DebugSwitch.logWithTag("getPer", "getPer----" + value);
		return value;
	}

	/**
	 * 本地数据存取接口,移除
	 * 
	 * @param pValue
	 *            key:键，为空时清除全部
	 * @param callBackId
	 */
	public void removePrefs(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			// 清除全部
			CacheManager.getInstance().clear();
		} else {
			Map<String, String> params = MDGsonUtil.jsonToMap(pValue);
			// An empty argument or an empty JSON object clears the whole cache; otherwise only
			// "key" is removed.
			if (params.size() == 0) {
				// 清除全部
				CacheManager.getInstance().clear();
			} else {
				CacheManager.getInstance().remove(params.get("key"));
			}
		}
	}

	// ---数据库部分--------------------------------------
	/**
	 * 打开数据库
	 * 
	 * @param pValue
	 * @param callBackId
	 * @return
	 */
	public String openDatabase(String pValue, String callBackId) {
		boolean status = false;
		try {
			// The whole argument string goes to DatabaseHelper; a JSONException leaves status
			// false.
			status = database.openDatabase(mContext, pValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The result is {"status":true|false}, returned directly or, with a callback id, sent
		// through invokeCallback with null returned.
		paramsMap.put("status", status);
		String jsonStr = MDGsonUtil.getInstance().toJson(paramsMap);
		// 如果callbackID不为空，说明是异步调用，则使用凭id回送值
		if (!TextUtils.isEmpty(callBackId)) {
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.callbackId = callBackId;
			callbackInfo.data = jsonStr;
			mdWebview.invokeCallback(callbackInfo);
			jsonStr = null;
		}
		return jsonStr;
	}

	/**
	 * 关闭对应的数据库
	 * 
	 * @param pValue
	 *            name:数据库名字，path:数据库存放路径
	 * @param callBackId
	 * @return
	 */
	public String closeDatabase(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String databaseName = map.get("name");
		String databasePath = map.get("path");
		// Closes the database found by name and path; the status follows the same
		// return-or-callback rule.
		boolean status = database.closeDatabase(databaseName, databasePath,
				mContext.getApplicationContext());
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("status", status);
		String jsonStr = MDGsonUtil.getInstance().toJson(paramsMap);
		// 如果callbackID不为空，说明是异步调用，则使用凭id回送值
		if (!TextUtils.isEmpty(callBackId)) {
			executeCallback(callBackId, jsonStr, null);
			jsonStr = null;
		}
		return jsonStr;
	}

	/**
	 * 数据库事务操作
	 * 
	 * @param pValue
	 *            name:数据库名字，path:数据库存放路径，operation:事务操作
	 * @param callBackId
	 * @return
	 */
	public String transaction(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String databaseName = map.get("name");
		String databasePath = map.get("path");
		String operation = map.get("operation");
		// Runs the named transaction operation and reports {"status":...} the same way.
		boolean status = database.transaction(databaseName, databasePath,
				operation, mContext.getApplicationContext());
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("status", status);
		String jsonStr = MDGsonUtil.getInstance().toJson(paramsMap);
		// 如果callbackID不为空，说明是异步调用，则使用凭id回送值
		if (!TextUtils.isEmpty(callBackId)) {
			executeCallback(callBackId, jsonStr, null);
			jsonStr = null;
		}
		return jsonStr;
	}

	/**
	 * 执行不需要返回数据的sql语句
	 * 
	 * @param pValue
	 *            name:数据库名字，path:数据库存放路径，sql:完整的sql语句
	 * @param callBackId
	 * @return
	 */
	public String executeSql(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		Map<String, String> errorMap = new HashMap<String, String>();
		try {
			// Success gives {"status":<result>}; an exception gives {"msg":<message>} instead.
			Object res = database.executeSql(map.get("name"),
					map.get("path"), map.get("sql"),
					mContext.getApplicationContext());
			dataMap.put("status", res);
		} catch (Exception e) {
			errorMap.put("msg", e.getMessage());
			dataMap.put("msg", e.getMessage());
			e.printStackTrace();
		}
		String jsonStr = MDGsonUtil.getInstance().toJson(dataMap);
		// 如果callbackID不为空，说明是异步调用，则使用凭id回送值
		if (!TextUtils.isEmpty(callBackId)) {
			executeCallback(callBackId, jsonStr, null);
			jsonStr = null;
		}
		return jsonStr;
	}

	/**
	 * 查询需要返回数据的sql语句
	 * 
	 * @param pValue
	 *            name:数据库名字，path:数据库存放路径，sql:完整的sql语句
	 * @param callBackId
	 * @return
	 */
	public String selectSql(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		Map<String, String> errorMap = new HashMap<String, String>();
		try {
			// Selected rows go under "data"; an exception gives {"msg":<message>} instead.
			Object data = database.selectSql(map.get("name"),
					map.get("path"), map.get("sql"),
					mContext.getApplicationContext());
			dataMap.put("data", data);
		} catch (Exception e) {
			errorMap.put("msg", e.getMessage());
			dataMap.put("msg", e.getMessage());
			e.printStackTrace();
		}
		String jsonStr = MDGsonUtil.getInstance().toJson(dataMap);
		// 如果callbackID不为空，说明是异步调用，则使用凭id回送值
		if (!TextUtils.isEmpty(callBackId)) {
			executeCallback(callBackId, jsonStr, null);
			jsonStr = null;
		}
		return jsonStr;
	}

	// ------------地图与定位---------------------------------
	/**
	 * 开始定位
	 * 
	 * @param pValue
	 *            autoStop:是否自动停止[可选]，filter:定位精度[可选]
	 * @param callBackId
	 */
	public void startLocation(String pValue, String callBackId) {
		// Set on every call, so the newest caller receives fixes from the shared listener.
		locationCallbackId = callBackId;
		if (location == null) {
			// 添加回调
			location = new NativeLoaction(new MDLoactionListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						double lat = location.getLatitude();
						double lon = location.getLongitude();
						JSONObject result = new JSONObject();
						try {
							result.put("latitude", lat);
							result.put("longitude", lon);
							result.put("timestamp",
									System.currentTimeMillis());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						executeCallback(locationCallbackId, result.toString(),
								null);
					}
				}
			});
		}

		if (!MDTextUtil.isEmpty(pValue)) {
			try {
				JSONObject json = new JSONObject(pValue);
				// optBoolean defaults to false, so leaving out autoStop turns auto-stop off just
				// as false does; true leaves the NativeLoaction setting as it is.
				if (!json.optBoolean("autoStop")) {
					location.setAutoStop(false);
				}
				// A missing filter reads as NaN, which fails the test, so only values above 1 are
				// applied: "10" → 10f.
				if (json.optDouble("filter") > 1) {
					location.setFilter(Float.valueOf(json.optString("filter")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Started with the application context.
		location.startLocation(mContext.getApplicationContext());
	}

	/**
	 * 关闭定位
	 * 
	 * @param pValue
	 *            参数
	 * @param callBackId
	 */
	public void stopLocation(String pValue, String callBackId) {
		// Does nothing before startLocation has created the locator.
		if (location != null) {
			location.stopLocation();
		}
	}

	/**
	 * 反地理编码
	 * 
	 * @param pValue
	 *            latitude:纬度，longitude:经度
	 * @param callBackId
	 */
	public void getAddress(String pValue, String callBackId) {
		String url = "";
		RequestParams params = new RequestParams();
		try {
			JSONObject json = new JSONObject(pValue);
			url = "http://api.map.baidu.com/geocoder/v2/";
			// The location parameter is "latitude,longitude", for example "31.2,121.5".
			params.addValue(
					"location",
					json.optDouble("latitude") + "," + json.optDouble("longitude"));
			params.addValue("ak", "YOUR_BAIDU_MAP_AK");
			params.addValue("output", "json");
			params.addValue("pois", "1");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reverse-geocoding request is sent with addPostRequest.
		final String callbackId = callBackId;
		HttpStringRequest request = new HttpStringRequest(url, params,
				new HttpCallbacks.ResponseListener<HttpResponse>() {
					@Override
					public void onResponse(HttpResponse response) {
						try {
							JSONObject resultObj = new JSONObject(
									response.body);
							Map<String, Object> params = new HashMap<String, Object>();
							// The callback sends {"address":..,"component":{country, province,
							// city, district, street}}.
							params.put("address", resultObj
									.getJSONObject("result")
									.getString("formatted_address"));
							AddressComponent component = new AddressComponent();
							JSONObject addrObj = resultObj
									.getJSONObject("result")
									.getJSONObject("addressComponent");
							component.country = addrObj.getString("country");
							component.province = addrObj.getString("province");
							component.city = addrObj.getString("city");
							component.district = addrObj.getString("district");
							// street is the street name followed directly by the house number,
							// with nothing between them.
							component.street = addrObj.getString("street")
									+ addrObj.getString("street_number");
							params.put("component", component);
							CallbackInfo continuousCallback = new CallbackInfo();
							continuousCallback.callbackId = callbackId;
							continuousCallback.data = MDGsonUtil
									.getInstance().toJson(params);
							mdWebview.invokeCallback(continuousCallback);
						} catch (JSONException e) {
							e.printStackTrace();
							// 服务返回错误对象(无result)时也要回调
							Map<String, String> error = new HashMap<String, String>();
							error.put("msg", e.getMessage());
							executeCallback(callbackId, null, MDGsonUtil
									.getInstance().toJson(error));
						}
					}

				}, new HttpCallbacks.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures send {"msg":..} in the error field.
						Map<String, String> params = new HashMap<String, String>();
						params.put("msg", error.getMessage());
						CallbackInfo continuousCallback = new CallbackInfo();
						continuousCallback.callbackId = callbackId;
						continuousCallback.error = MDGsonUtil
								.getInstance().toJson(params);
						mdWebview.invokeCallback(continuousCallback);
					}

				});
		RequestQueue.getInstance(mContext).addPostRequest(request);
	}

	// ---------------通讯部分 短信、邮件、电话-------------------------------------
	/**
	 * 打开拨号页面
	 * 
	 * @param pValue
	 *            number:电话号码
	 */
	public void call(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + map.get("number")));

		// NEW_TASK lets the dialer start even when the context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 发送短信
	 * 
	 * @param pValue
	 *            silent:是否直接发送，numbers:发送对象号码列表，text:信息内容
	 */
	public void sms(String pValue, String callBackId) {
		SmsParam params = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			params = MDGsonUtil.getInstance().fromJson(pValue,
					SmsParam.class);
		}
		// Silent mode sends directly through SmsManager, one message per number, without sent or
		// delivery intents, and reports {"status":true}; with empty text nothing is sent but
		// status true is still reported.
		if (params.silent) {
			if (!TextUtils.isEmpty(params.text)) {
				SmsManager smsManager = SmsManager.getDefault();
				for (int i = 0; i < params.numbers.size(); i++) {
					smsManager.sendTextMessage(params.numbers.get(i), null,
							params.text, null, null);
				}
			}
			Map<String, Object> resultParams = new HashMap<String, Object>();
			resultParams.put("status", true);
			CallbackInfo callbackInfo = new CallbackInfo();
			callbackInfo.callbackId = callBackId;
			callbackInfo.data = MDGsonUtil.getInstance().toJson(
					resultParams);
			mdWebview.invokeCallback(callbackInfo);
		} else {
			// The non-silent path opens the messaging app for the first number only, with the text
			// filled in.
			Uri uri = Uri.parse("smsto:" + params.numbers.get(0));
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", params.text);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 发送邮件
	 * 
	 * @param pValue
	 *            recipients:收件人，subject:邮件主题，body:内容，attachments:附件路径
	 */
	public void mail(String pValue, String callBackId) {
		EmailBodyParam emailParam = null;
		if (!MDTextUtil.isEmpty(pValue)) {
			emailParam = MDGsonUtil.getInstance().fromJson(pValue,
					EmailBodyParam.class);
		}
		// SEND_MULTIPLE is used so several attachment URIs can be attached.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		String[] recipients = new String[emailParam.recipients.size()];
		for (int i = 0; i < recipients.length; i++) {
			recipients[i] = emailParam.recipients.get(i);
		}
		// 设置多个接收人
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		// 设置邮件正文
		intent.putExtra(Intent.EXTRA_TEXT, emailParam.body);
		// 设置邮件主题
		intent.putExtra(Intent.EXTRA_SUBJECT, emailParam.subject);
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		for (int i = 0; i < emailParam.attachments.size(); i++) {
			uriList.add(Uri.parse("file://" + StorageDirs.getBasePath()
					+ PathUtil.getFsPath(emailParam.attachments.get(i))));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
		intent.setType("*/*");
		// The second setType replaces the first, so the chooser lists email clients.
		intent.setType("message/rfc822");
		mContext.startActivity(Intent.createChooser(intent,
				"Choose Email Client"));
	}

	/**
	 * 获取scheme路径对应的真实路径
	 * 
	 * @param pValue
	 *            url:scheme路径
	 * @param callBackId
	 */
	public String getSchemeURLRealPath(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String url = map.get("url");
		// Returns the resolved path directly, with no callback.
		return MDModlueUtil.getRealFilePath(url,
				mContext.getApplicationContext());
	}

	// ------------------外部APP部分 安装启动---------------------------
	/**
	 * 安装应用
	 * 
	 * @param pValue
	 *            appUri:安装文件的路径
	 * @param callBackId
	 */
	public void installApp(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String appUri = map.get("appUri");
		// The app URI is resolved to a real file path before installation.
		appUri = MDModlueUtil.getRealFilePath(appUri,
				mContext.getApplicationContext());
		AppManager.installApp(appUri, mContext);
	}

	/**
	 * 打开软件
	 * 
	 * @param pValue
	 *            打开应用的参数
	 * @param callBackId
	 */
	public void openApp(String pValue, String callBackId) {

		Map<String, String> params = MDGsonUtil.jsonToMap(pValue);
		AppManager.openApp(params, mContext);
	}

	/**
	 * 判断app是否已经安装
	 * 
	 * @param pValue
	 *            appBundle:包名
	 */
	public String appIsInstalled(String pValue, String callBackId) {
		Map<String, String> map = MDGsonUtil.jsonToMap(pValue);
		String packageName = map.get("appBundle");
		boolean isInstalled = AppManager.isInstalled(packageName, mContext);
		// Returned as the string "true" or "false".
		return isInstalled + "";
	}

	/**
	 * 重启应用
	 * 
	 * @param pValue
	 */
	public void rebootApp(String pValue, String callBackId) {
		AppManager.reboot(mContext);
	}

	// ------------拍照、多媒体部分 拍照、录音、录像-------------------
	/**
	 * 获取图片或视频
	 * 
	 * @param pValue
	 *            mediaType:pic图片,video视频；sourceType:camera相机,album相册
	 * @param callBackId
	 */
	public void getMedia(String pValue, String callBackId) {
		// Chooses the flow from mediaType ("video" or "pic") and sourceType ("album" or "camera");
		// any other value is only logged and no callback follows.
		if (!MDTextUtil.isEmpty(pValue)) {
			mediaCallbackId = callBackId;
			MDMedia media = MDGsonUtil.getInstance().fromJson(pValue,
					MDMedia.class);
			this.media = media;
			if (media.mediaType.equals("video")) {
				if (media.sourceType.equals("album")) {
					launchVideoPicker();
				} else if (media.sourceType.equals("camera")) {
					captureVideo();
				} else {
					DebugSwitch.log("不支持类型:" + media.sourceType);
				}
			} else if (media.mediaType.equals("pic")) {
				if (media.sourceType.equals("album")) {
					pickPhoto();
				} else if (media.sourceType.equals("camera")) {
					capturePhoto();
				} else {
					DebugSwitch.log("不支持类型:" + media.sourceType);
				}
			} else {
				DebugSwitch.log("不支持类型:" + media.mediaType);
			}
		}
	}

	public void saveMediaToAlbum(String pValue, String callBackId) {
		// resolveMediaPath reports a missing path to the callback itself, so a null result needs
		// no further message.
		String realPath = resolveMediaPath(callBackId, pValue);
		if (realPath != null) {
			File file = new File(realPath);
			// The file is handed to the gallery and {"status":true} is reported.
			FileUtils.saveToGallery(file, mContext);
			JSONObject result = new JSONObject();
			try {
				result.put("status", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			executeCallback(callBackId, result.toString(), null);
		} else {
			return;
		}

	}

	/**
	 * 开始录音
	 * 
	 * @param pValue
	 *            path:录音存储路径[可选]
	 */
	public void startRecord(String pValue, String callBackId) {
		// With an argument, "path" is resolved if present, otherwise a new file under audio is
		// named; invalid JSON leaves the previous audioPath in place. Without an argument a new
		// path is always made.
		if (pValue != null) {
			try {
				JSONObject json = new JSONObject(pValue);
				if (!TextUtils.isEmpty(json.optString("path"))) {
					audioPath = MDModlueUtil.getRealFilePath(
							json.optString("path"), mContext);
				} else {
					audioPath = createAudioPath();
				}
				json.optBoolean("usesystem");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			audioPath = createAudioPath();
		}
		MDAudioManager.getInstance().startRecord(audioPath);
		JSONObject result = new JSONObject();
		try {
			result.put("status", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// {"status":true} is sent once recording has been asked to start.
		executeCallback(callBackId, result.toString(), null);
	}

	private void launchSoundRecorder(String audioPath) {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				audioPath)));
		startActivityForResult(intent, REQUEST_AUDIO_RECORD);
	}

	/**
	 * 结束录音，回调返回录音路径和时长(秒)
	 * 
	 * @param pValue
	 *            参数
	 */
	public void stopRecord(String pValue, String callBackId) {
		JSONObject result = new JSONObject();
		try {
			// The manager's time is in milliseconds and is reported in whole seconds: 4500 → 4.
			// Errors are only logged and the callback still gets whatever was filled in.
			long time = MDAudioManager.getInstance().stopRecord();
			result.put("path", MDAudioManager.getInstance().getCurrentFilePath());
			result.put("duration", time / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		executeCallback(callBackId, result.toString(), null);
	}

	/**
	 * 开始播放
	 * 
	 * @param pValue
	 *            path:路径，repeats:重复次数，-1为循环
	 * @param callBackId
	 */
	public void startPlay(String pValue, String callBackId) {
		// The path is checked before any player state changes; resolveMediaPath has already
		// reported a missing one.
		String realPath = resolveMediaPath(callBackId, pValue);
		if (TextUtils.isEmpty(realPath)) {
			return;
		}
		HashMap<String, String> params = MDGsonUtil.jsonToMap(pValue);
		try {
			JSONObject jObj = new JSONObject(pValue);
			repeatCount = jObj.optInt("repeats", 0);
			// The stream is opened only to check that the media exists, then closed right away.
			InputStream is = MDModlueUtil.getPathStream(
					params.get("path"), mContext);
			if (is == null) {
				executeCallback(callBackId, null, "参数不能为空 ");
				return;
			}
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Recording stops and any earlier player is released before the new one is made, so
			// one player exists at a time.
			stopRecord(null, null);
			stopPlay(null, null);
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(realPath);
				// prepare() blocks until the file is ready; on failure the player is released and
				// the error is sent.
				mediaPlayer.prepare();
			} catch (IOException e1) {
				e1.printStackTrace();
				DebugSwitch.log("播放文件出错");
				mediaPlayer.release();
				mediaPlayer = null;
				executeCallback(callBackId, null, "播放文件出错");
				return;
			}
			// repeats -1 loops without end; any other value plays once and counts down in the
			// completion listener.
			mediaPlayer.setLooping(repeatCount == -1);
			mediaPlayer.start();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							JSONObject result = new JSONObject();
							try {
								// repeats 0 or 1 reports {"status":true} after one play. Larger
								// values replay and count down: repeats 3 → restart (2 left) →
								// restart (1 left) → report, three plays in all.
								if (repeatCount == 0) {
									result.put("status", true);
									executeCallback(callBackId,
											result.toString(), null);
								} else if (repeatCount == -1) {
									mediaPlayer.setLooping(true);
								} else if (repeatCount == 1) {
									result.put("status", true);
									executeCallback(callBackId,
											result.toString(), null);
								} else {
									mediaPlayer.start();
									repeatCount--;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置播放模式
	 * 
	 * @param pValue
	 *            mode，1：听筒模式，其他：扬声器模式
	 */
	public void setPlayMode(String pValue, String callBackId) {
		if (pValue == null) {
			executeCallback(callBackId, null, "参数不能为空 ");
			DebugSwitch.log("参数不能为空 ");
		} else {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			try {
				JSONObject json = new JSONObject(pValue);
				// mode 1 sends sound to the earpiece. From Lollipop on the speaker is turned off,
				// communication mode is set and the volume keys control the voice-call stream,
				// which needs an Activity context; older versions use in-call mode.
				if (json.optInt("mode") == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						audioManager.setSpeakerphoneOn(false);
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						((Activity)mContext).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					} else {
						audioManager.setMode(AudioManager.MODE_IN_CALL);
					}
				} else {
					// Any other mode restores normal mode, unmutes the microphone and turns the
					// speaker on.
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setMicrophoneMute(false);
					audioManager.setSpeakerphoneOn(true);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 结束播放
	 * 
	 * @param pValue
	 */
	public void stopPlay(String pValue, String callBackId) {

		// Can be called repeatedly; once the player is released and cleared, later calls do
		// nothing.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private String createAudioPath() {
		String audioDir = StorageDirs.getBasePath();
		File dir = new File(audioDir, "audio");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Example: <base>/audio/<timestamp>.amr, with the audio folder created if needed.
		return dir.getPath() + File.separator + timestampName() + ".amr";
	}

	/**
	 * 播放视频
	 * 
	 * @param pValue
	 *            url或path:播放路径
	 * @param callBackId
	 */
	public void openVideo(String pValue, String callBackId) {
		// A missing path was already reported by resolveMediaPath.
		String realPath = resolveMediaPath(callBackId, pValue);
		if (realPath != null) {
			playVideo(realPath);
		}
	}

	private String resolveMediaPath(String callBackId, String pValue) {
		String realPath = null;
		if (pValue == null) {
			executeCallback(callBackId, null, "参数不能为空 ");
			DebugSwitch.log("参数不能为空 ");
			return null;
		} else {
			HashMap<String, String> params = MDGsonUtil.jsonToMap(pValue);
			// url优先于path
			String mediaPath = params.get("path");
			if (!TextUtils.isEmpty(params.get("url"))) {
				mediaPath = params.get("url");
			}
			if (MDTextUtil.isEmpty(mediaPath)) {
				executeCallback(callBackId, null, "参数不能为空 ");
				DebugSwitch.log("参数不能为空 ");
				return null;
			}
			// The chosen url or path is turned into a real file path.
			realPath = MDModlueUtil.getRealFilePath(mediaPath,
					mContext);
		}
		return realPath;

	}

	private void playVideo(String path) {
		Intent intent = new Intent();

		intent.setAction(android.content.Intent.ACTION_VIEW);

		// The path is parsed as a URI and offered to any app that views video.
		intent.setDataAndType(Uri.parse(path), "video/*");
		mContext.startActivity(intent);
	}

	private void launchVideoPicker() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_VIDEO_PICK);
	}

	private void captureVideo() {
		File dir = StorageDirs.getVideoDir(mContext);
		String name = timestampName();
		takeVideoFile = new File(dir, name + ".mp4");

		Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 1 asks the camera for high-quality video.
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri(takeVideoFile,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		startActivityForResult(cameraIntent, REQUEST_VIDEO_CAPTURE);
	}

	private void capturePhoto() {
		File dir = StorageDirs.getPhotoImgDir(mContext
				.getApplicationContext());
		// Photos are named by timestamp with a .png extension in the photo folder; takePhotoFile
		// is read again when the result arrives.
		String name = timestampName() + ".png";
		takePhotoFile = new File(dir, name);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri(takePhotoFile,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	/**
	 * The camera's output for file: on N and later a media-store row in collection (a file URI
	 * would expose the path), before that the file URI.
	 */
	private Uri outputUri(File file, Uri collection) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ContentValues contentValues = new ContentValues(1);
			// The row's DATA column is the file's absolute path, so the camera writes to the same
			// file that onActivityResult later opens by path.
			contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return mContext.getContentResolver().insert(collection, contentValues);
		}
		return Uri.fromFile(file);
	}

	/**
	 * ACTION_PICK on the external images collection opens the gallery; the result returns as
	 * REQUEST_IMAGE_PICK.
	 */
	private void pickPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, REQUEST_IMAGE_PICK);
	}

	private String timestampName() {
		// Names have one-second resolution, for example 20240101123005 with the seconds padded to
		// three digits.
		return new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault())
				.format(new Date());
	}

	private void onPhotoResult(boolean success, String path, String base64,
			String message) {

		JSONObject json = new JSONObject();
		String base64Data = null;

		// Base64 data is made only when the destination type is "base64" and the file exists at
		// path.
		if (media.destinationType.equals("base64") && path != null) {
			File imgfile = new File(path);
			if (imgfile.exists()) {
				base64Data = FileUtils.bitmapToBase64(imgfile);
			}
		}
		if (success) {
			try {
				if (!TextUtils.isEmpty(path)) {
					// JSONObject.put with a null value removes the key, so "base64Data" is left
					// out when no base64 was produced.
					json.put("data", path);
				}
				if (!TextUtils.isEmpty(path)) {
					json.put("base64Data", base64Data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			executeCallback(mediaCallbackId, json.toString(), null);
		} else {

			// A failed photo result sends a fixed error text.
			executeCallback(mediaCallbackId, null, "获取照片出错");
		}
	}

	/**
	 * Reports a video result: {"data":path,"duration":ms} on success, or a fixed error text on
	 * failure.
	 */
	private void onVideoResult(boolean success, String path, int duration,
			String message) {

		JSONObject json = new JSONObject();
		if (success) {
			try {
				if (!TextUtils.isEmpty(path)) {
					json.put("data", path);
				}
				if (!TextUtils.isEmpty(path)) {
					// duration comes from MediaPlayer.getDuration, in milliseconds, unlike
					// stopRecord's seconds.
					json.put("duration", duration);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			executeCallback(mediaCallbackId, json.toString(), null);
		} else {

			executeCallback(mediaCallbackId, null, "获取照片出错");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled here; any other result code, such as a cancel, goes straight
		// to the super call.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_IMAGE_CAPTURE:

				MediaTaskParams params = new MediaTaskParams();
				params.type = TASK_PHOTO_TAKEN;
				params.put("mdMedia", media);
				params.put("takePhotoPath", takePhotoFile);
				// Photo compression runs in MediaSaveTask off the main thread, with the media
				// settings and camera file passed in.
				new MediaSaveTask(mContext.getApplicationContext())
						.execute(params);

				break;
			case REQUEST_IMAGE_PICK:
				// The picked content URI is turned into a file path before compression.
				String pickedPhotoPath = UriPathUtil.getPathFromUri(mContext,
						data.getData());
				params = new MediaTaskParams();
				params.type = TASK_PHOTO_PICKED;
				params.put("mdMedia", media);
				params.put("picPath", pickedPhotoPath);
				new MediaSaveTask(mContext.getApplicationContext())
						.execute(params);
				break;
			case REQUEST_VIDEO_PICK:
				// A temporary player reads the picked video's duration and is released in finally
				// whether or not prepare succeeded.
				MediaPlayer mediaPlayer = new MediaPlayer();
				String pickedVideoPath = UriPathUtil.getPathFromUri(mContext,
						data.getData());
				int duration = 0;
				try {
					mediaPlayer.setDataSource(pickedVideoPath);
					mediaPlayer.prepare();
					duration = mediaPlayer.getDuration();

					onVideoResult(true, pickedVideoPath, duration, null);
				} catch (Exception e) {
					onVideoResult(false, null, 0, e.getMessage());
				} finally {
					mediaPlayer.release();
				}
				break;
			case REQUEST_VIDEO_CAPTURE:
				mediaPlayer = new MediaPlayer();
				duration = 0;
				try {
					// The captured video is read from takeVideoFile, the file named before the
					// camera was launched.
					mediaPlayer.setDataSource(takeVideoFile.getPath());
					mediaPlayer.prepare();
					duration = mediaPlayer.getDuration();
					onVideoResult(true, takeVideoFile.getPath(), duration, null);
				} catch (Exception e) {
					onVideoResult(false, null, 0, e.getMessage());
				} finally {
					mediaPlayer.release();
				}

				break;
			case REQUEST_AUDIO_RECORD:
				String recordPath = UriPathUtil.getPathFromUri(mContext,
						data.getData());
				// The recorder's output is copied to audioPath, the path startRecord chose.
				File sourceFile = new File(recordPath);
				File desFile = new File(audioPath);
				copyFile(sourceFile, desFile);
				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void copyFile(File sourceFile, File desFile) {
		if (sourceFile != null && sourceFile.exists()) {
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				inputStream = new FileInputStream(sourceFile);
				outputStream = new FileOutputStream(desFile);
				// Copies in 4 KB blocks until read returns -1; a missing source file copies
				// nothing.
				byte[] buffer = new byte[4096];
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed in finally, with close errors ignored.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

	}

	public void canGoBack(String pValue, String callBackId) {
		boolean status = false;
		if (MDTextUtil.isEmpty(pValue)) {
			// Without parameters this webview's history is checked; otherwise the named window's.
			// The callback gets {"status":true|false}, false when the JSON is invalid.
			status = mdWebview.canGoBack();
		} else {
			try {
				String name = new JSONObject(pValue).optString("name");
				status = mdWebview.getMDWindow().canGoBack(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			executeCallback(callBackId, result.toString(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void goBack(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			mdWebview.goBack();
		} else {
			try {
				// With parameters the named window goes back; invalid JSON is only logged.
				String name = new JSONObject(pValue).optString("name");
				mdWebview.getMDWindow().goBack(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void canGoForward(String pValue, String callBackId) {
		boolean status = false;
		if (MDTextUtil.isEmpty(pValue)) {
			// Reports {"status":..} for forward history the same way canGoBack does.
			status = mdWebview.canGoForward();
		} else {
			try {
				String name = new JSONObject(pValue).optString("name");
				status = mdWebview.getMDWindow().canGoForward(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			executeCallback(callBackId, result.toString(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void goForward(String pValue, String callBackId) {
		if (MDTextUtil.isEmpty(pValue)) {
			mdWebview.goForward();
		} else {
			try {
				// With parameters the named window goes forward; invalid JSON is only logged.
				String name = new JSONObject(pValue).optString("name");
				mdWebview.getMDWindow().goForward(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取应用图标，首次调用时将图标保存为文件
	 * 
	 * @param pValue
	 * @param callBackId
	 */
	public void getAppIcon(String pValue, String callBackId) {
		// The icon is cached as appIcon.png under the base path and written only when missing;
		// later calls reuse the file.
		String iconPath = StorageDirs.getBasePath() + File.separator + "appIcon.png";
		File iconFile = new File(iconPath);
		if (!iconFile.exists()) {
			try {
				// The launcher icon is saved as a bitmap at quality 80; if the package lookup
				// fails the file is not written, though its path is still reported.
				FileUtils.saveBitmap(((BitmapDrawable) mContext.getPackageManager()
						.getApplicationInfo(mContext.getPackageName(), 0)
						.loadIcon(mContext.getPackageManager())).getBitmap(), iconFile, 80);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put("url", iconPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		executeCallback(callBackId, result.toString(), null);
	}

	/**
	 * Compresses captured or picked photos in the background: doInBackground builds a
	 * MediaTaskResult and onPostExecute reports it on the main thread through onPhotoResult.
	 */
	private class MediaSaveTask extends
			AsyncTask<MediaTaskParams, Integer, MediaTaskResult> {

		private Context context;

		public MediaSaveTask(Context context) {
			this.context = context;
		}

		@Override
		protected MediaTaskResult doInBackground(MediaTaskParams... params) {

			// Runs on a worker thread, so image compression does not block the UI.
			return buildResult(params);
		}

		@Override
		protected void onPostExecute(MediaTaskResult mediaTaskResult) {
			// Runs on the main thread, where callbacks to the web view are sent.
			dispatchResult(mediaTaskResult);
		}

		protected MediaTaskResult buildResult(MediaTaskParams... params) {
			MediaTaskParams taskParams = params[0];
			if (taskParams == null) {
				return null;
			}
			MediaTaskResult result = new MediaTaskResult();
			switch (taskParams.type) {
			case TASK_PHOTO_TAKEN:
				File path = (File) taskParams.extras.get("takePhotoPath");
				MDMedia media = (MDMedia) taskParams.extras
						.get("mdMedia");
				result.type = TASK_PHOTO_TAKEN;
				// The camera photo is compressed into the common photo folder; on success it is
				// also passed to the gallery if saveToPhotoAlbum is set, and then the uncompressed
				// camera file is deleted.
				String filePath = savePhoto(path, media);
				if (filePath != null) {
					if (media.saveToPhotoAlbum) {
						FileUtils.saveToGallery(path,
								context);
					}
					path.delete();
					result.success = true;
					result.put("savePhotoPath", filePath);
				} else {
					result.put("error", "操作出错,请重试");
				}
				break;
			case TASK_PHOTO_PICKED:
				String photoPath = taskParams.extras.get("picPath").toString();
				media = (MDMedia) taskParams.extras
						.get("mdMedia");
				result.type = TASK_PHOTO_PICKED;
				// A picked photo is compressed into a new file; the original in the gallery is
				// left untouched.
				filePath = savePhoto(new File(photoPath), media);
				if (filePath != null) {
					result.success = true;
					result.put("savePhotoPath", filePath);
				} else {
					result.put("error", "操作出错,请重试");
				}
				break;
			}
			return result;
		}

		protected void dispatchResult(MediaTaskResult result) {
			if (result == null) {
				return;
			}
			// Both photo types are reported the same way.
			switch (result.type) {
			case TASK_PHOTO_TAKEN:
				reportResult(result);
				break;
			case TASK_PHOTO_PICKED:
				reportResult(result);
				break;
			}
		}

		private void reportResult(MediaTaskResult result) {

			// Missing keys become null, so success carries only a path and failure only an error
			// text.
			Object pathObj = result.data.get("savePhotoPath");
			String filePath = pathObj == null ? null : pathObj.toString();
			Object errorObj = result.data.get("error");
			String error = errorObj == null ? null : errorObj.toString();

			onPhotoResult(result.success, filePath, null, error);
		}

		private String savePhoto(File source, MDMedia param) {
			File photoDir = StorageDirs.getPhotoImgComDir(context);
			String ext = "png";
			// "jpg" selects a .jpg extension; any other encoding type gives .png.
			if (param.encodingType.equals("jpg")) {
				ext = "jpg";
			}
			File record = new File(photoDir, timestampName() + "." + ext);

			// Quality and target size come from the caller's MDMedia; on failure null is returned
			// and the caller reports an error.
			boolean success = FileUtils.compressImage(source, record,
					param.quality, param.targetWidth, param.targetHeight);

			return success ? record.getPath() : null;

		}

	}

	/**
	 * Input to MediaSaveTask: a task type tag plus named extras such as the MDMedia and source
	 * file.
	 */
	private static class MediaTaskParams {
		int type;
		Map<String, Object> extras = new HashMap<String, Object>();

		void put(String key, Object value) {
			extras.put(key, value);
		}
	}

	/**
	 * Output of MediaSaveTask: the same type tag, a success flag, and data holding savePhotoPath
	 * or error.
	 */
	private static class MediaTaskResult {
		int type;
		boolean success;
		Map<String, Object> data = new HashMap<String, Object>();

		void put(String key, Object value) {
			data.put(key, value);
		}
	}

}
