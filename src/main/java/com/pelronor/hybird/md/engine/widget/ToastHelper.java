/*
 * Shows a toast built from a UIToastParam, turning its location text into a gravity and its
 * duration into short or long; the string overload wraps a bare message in a new param and takes
 * the same path.
 */
package com.pelronor.hybird.md.engine.widget;

import android.view.Gravity;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.UIToastParam;

/**
 * toast体验统一帮助类
 */
public class ToastHelper {

	private final static String POSITION_TOP = "top";
	private final static String POSITION_BOTTOM = "bottom";

	/**
	 * 支持位置参数
	 *
	 * @param toastParam
	 */
	public static void showToast(UIToastParam toastParam) {
		if (toastParam == null) {
			return;
		}
		String position = toastParam.location;
		// Durations above 2500 give LENGTH_LONG, so 3000 is long while 2500 itself is short.
		int duration = toastParam.duration > 2500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		// Any location other than exactly "top" or "bottom", null included, leaves the toast
		// centred.
		int gravity = Gravity.CENTER;
		if (POSITION_TOP.equals(position)) {
			gravity = Gravity.TOP;
		} else if (POSITION_BOTTOM.equals(position)) {
			gravity = Gravity.BOTTOM;
		}
		Toast toast = Toast.makeText(MDApplication.getContext(), toastParam.msg, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * 重载
	 *
	 * @param msg
	 */
	public static void showToast(String msg) {
		UIToastParam toastParam = new UIToastParam();
		toastParam.msg = msg;
		showToast(toastParam);
	}

}
