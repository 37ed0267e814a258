package com.pelronor.hybird.md.engine.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Status bar helpers by API level. LOLLIPOP and later set the window's status bar color. KITKAT
 * sets the translucent flag and adds a status-bar-sized View. Below KITKAT, most calls do nothing.
 */
public class StatusBarUtil {
	public static final int DEFAULT_ALPHA = 0;
	@SuppressLint("NewApi")
	public static void setStatusBarColor(Activity activity, int statusBarColor) {
		// -1 means leave the status bar unchanged. Opaque white is also -1, so it cannot be
		// applied here.
		if(statusBarColor == -1)
			return ;
		// On LOLLIPOP and later this flag is cleared again just below; only KITKAT keeps it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 透明状态栏
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// Clear translucent status bar
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// LAYOUT_FULLSCREEN lets content draw under the status bar, so the layout must handle
			// the top inset itself.
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// Solid statusbar color
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// set statusBarColor
			window.setStatusBarColor(statusBarColor);
		}
	}
	
	/**
	 * Makes the status bar translucent (API19 and above)
	 *
	 * @param activity
	 */
	@SuppressLint("NewApi")
	public static void setTranslucentStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			KeyboardHeightFixer.attachTo(activity);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

	}

	/**
	 * Set the status bar color with the default alpha
	 *
	 * @param activity
	 * @param statusColor Status bar color
	 */
	public static void setStatusBarColorDefault(Activity activity,
	                                         int statusColor) {
		// With alpha 0, blendColorAlpha keeps the RGB unchanged but forces the color opaque.
		setStatusBarColorWithAlpha(activity, statusColor, DEFAULT_ALPHA);
	}
	
	/**
	 * Set the translucency of the status bar(21)
	 *
	 * @param activity
	 * @param statusColor Status bar color
	 * @param alpha       Alpha value of color
	 */
	@SuppressLint("NewApi")
	public static void setStatusBarColorWithAlpha(Activity activity,
													 int statusColor, int alpha) {
		// LOLLIPOP can color the bar directly. KITKAT cannot, so a colored View is laid over the
		// translucent bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().setStatusBarColor(
					blendColorAlpha(statusColor, alpha));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Create a State bar View and add the layout
			View statusBarView = createStatusBarViewWithAlpha(activity,
					statusColor, alpha);
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			// Each call adds another View to the decor; nothing is removed.
			decorView.addView(statusBarView);
			// Set the content layer
			setContentFitsSystemWindows(activity);
		}
	}

	/**
	 * Set the State bar of compat
	 * In API19 and above versions using KITKAT immersive tint
	 *
	 * @param activity
	 * @param statusColor Status bar color
	 */
	public static void setStatusBarColorCompat(Activity activity, int statusColor) {
		setStatusBarColorWithAlpha(activity, statusColor, DEFAULT_ALPHA);
	}

	/**
	 * Way to set the State bar does not occupy layout (API19 and above)
	 *
	 * @param activity
	 * @param statusColor Status bar color
	 */
	public static void addStatusBarOverlay(Activity activity, int statusColor) {
		// This applies to every version from KITKAT, LOLLIPOP included: translucent flag plus an
		// overlay View.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Create a State bar View and add the layout
			View statusBarView = createStatusBarView(activity, statusColor);
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			decorView.addView(statusBarView);
			// Set the content layer
			setContentFitsSystemWindows(activity);
		}
	}

	/**
	 * Set the full screen status bar (19)
	 *
	 * @param activity
	 */
	public static void setFullScreenStatusBar(Activity activity) {
		setFullScreenWithFlag(activity, DEFAULT_ALPHA);
	}

	/**
	 * Set the full screen state bar
	 *
	 * @param activity
	 * @param alpha    unused
	 */
	public static void setFullScreenWithFlag(Activity activity,
	                                         int alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatusBarFull(activity);
		}
	}

	/**
	 * Set the status bar transparent (API19 and above)
	 *
	 * @param activity
	 */
	public static void setTranslucentStatusBarFull(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTransparentStatusBar(activity);
			setContentFitsSystemWindows(activity);
		}
	}

	/**
	 * Set the status bar translucent (KITKAT and above versions).
	 *
	 * @param activity
	 */
	public static void setTranslucentStatusBarLight(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			setContentFitsSystemWindows(activity);
		}
	}

	/**
	 * Drawerlayout of the default transparent status bar
	 *
	 * @param activity
	 * @param drawerLayout
	 * @param statusColor  Status bar color
	 */
	public static void setDrawerStatusBarColor(Activity activity,
	                                        DrawerLayout drawerLayout, int statusColor) {
		setDrawerStatusBarColorWithAlpha(activity, drawerLayout,
				statusColor, DEFAULT_ALPHA);
	}

	/**
	 * Drawerlayout default set the status bar transparency
	 *
	 * @param activity
	 * @param drawerLayout drawerlayout
	 * @param statusColor  Status bar color
	 */
	public static void setDrawerStatusBarColorDefault(Activity activity,
	                                               DrawerLayout drawerLayout, int statusColor) {
		setDrawerStatusBarColorWithAlpha(activity, drawerLayout,
				statusColor, DEFAULT_ALPHA);
	}

	/**
	 * Drawerlayout status bar color with a black overlay of the given alpha
	 *
	 * @param activity
	 * @param drawerLayout
	 * @param statusColor  Status bar color
	 * @param alpha        Alpha of the overlay
	 */
	@SuppressLint("NewApi")
	public static void setDrawerStatusBarColorWithAlpha(Activity activity,
	                                                 DrawerLayout drawerLayout, int statusColor, int alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				// The window bar is made transparent so the statusBarView inside the drawer
				// content shows through.
				activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			// Create a State bar View and add the layout
			View statusBarView = createStatusBarView(activity, statusColor);
			// Child 0 must be the content ViewGroup and child 1 the drawer panel ViewGroup,
			// otherwise the casts throw.
			ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
			// Index 0 stacks the view above the other children in a LinearLayout. In other layouts
			// it overlaps them, so the former first child, now index 1, is padded down by the bar
			// height.
			contentLayout.addView(statusBarView, 0);
			if (!(contentLayout instanceof LinearLayout)
					&& contentLayout.getChildAt(1) != null) {
				contentLayout.getChildAt(1)
						.setPadding(
								0,
								getStatusBarHeight(activity), 0,
								0);
			}
			// set up the Drawer
			ViewGroup drawerPanel = (ViewGroup) drawerLayout.getChildAt(1);
			drawerLayout.setFitsSystemWindows(false);
			contentLayout.setFitsSystemWindows(false);
			contentLayout.setClipToPadding(true);
			drawerPanel.setFitsSystemWindows(false);
			// Adds a black overlay of the given alpha over the whole content.
			addStatusBarPlaceholder(activity, alpha);
		}
	}

	/**
	 * Way to set the State bar does not occupy layout (API19 and above)
	 *
	 * @param activity
	 * @param drawerLayout
	 * @param statusColor  Status bar color
	 */
	public static void setDrawerStatusBarOverlay(Activity activity,
	                                          DrawerLayout drawerLayout, int statusColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Create a State bar View and add the layout
			View statusBarView = createStatusBarView(activity, statusColor);
			ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
			contentLayout.addView(statusBarView, 0);
			if (!(contentLayout instanceof LinearLayout)
					&& contentLayout.getChildAt(1) != null) {
				contentLayout.getChildAt(1)
						.setPadding(
								0,
								getStatusBarHeight(activity), 0,
								0);
			}
			// set up the Drawer
			ViewGroup drawerPanel = (ViewGroup) drawerLayout.getChildAt(1);
			drawerLayout.setFitsSystemWindows(false);
			contentLayout.setFitsSystemWindows(false);
			contentLayout.setClipToPadding(true);
			drawerPanel.setFitsSystemWindows(false);
		}
	}

	public static void setDrawerTranslucent(Activity activity,
	                                        DrawerLayout drawerLayout) {
		// Color.TRANSPARENT is 0, used here as alpha 0: an invisible overlay.
		setDrawerTranslucentWithColor(activity, drawerLayout, Color.TRANSPARENT);
	}

	/**
	 * Transparent DrawerLayout status bar with a black overlay (API19 and above)
	 *
	 * @param activity
	 * @param drawerLayout
	 * @param alpha        Alpha of the overlay
	 */
	public static void setDrawerTranslucentWithColor(Activity activity,
	                                              DrawerLayout drawerLayout, int alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setDrawerPaddingLayout(activity, drawerLayout);
			addStatusBarPlaceholder(activity, alpha);
		}
	}

	/**
	 * Makes the status bar transparent and pads the DrawerLayout content below it
	 *
	 * @param activity
	 * @param drawerLayout
	 */
	@SuppressLint("NewApi")
	public static void setDrawerPaddingLayout(Activity activity,
	                                          DrawerLayout drawerLayout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
			} else {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			// No view is inserted here, so child 1 is the layout's original second child.
			ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
			if (!(contentLayout instanceof LinearLayout)
					&& contentLayout.getChildAt(1) != null) {
				contentLayout.getChildAt(1)
						.setPadding(
								0,
								getStatusBarHeight(activity), 0,
								0);
			}
			// set up the Drawer
			ViewGroup drawerPanel = (ViewGroup) drawerLayout.getChildAt(1);
			drawerLayout.setFitsSystemWindows(false);
			contentLayout.setFitsSystemWindows(false);
			contentLayout.setClipToPadding(true);
			drawerPanel.setFitsSystemWindows(false);

		}
	}

	/**
	 * Set the status bar DrawerLayout transparent, setting is automatically filled with status bar
     * 19以上使用, = DrawerLayout.setFitsSystemWindow
	 *
	 * @param activity
	 * @param drawerLayout
	 */
	public static void setDrawerFitsWindow(Activity activity,
	                                    DrawerLayout drawerLayout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// The content gets the system inset padding, while the drawer panel extends under the
			// bar.
			ViewGroup contentLayout = (ViewGroup) drawerLayout.getChildAt(0);
			contentLayout.setFitsSystemWindows(true);
			contentLayout.setClipToPadding(true);
			// set up the Drawer
			ViewGroup drawerPanel = (ViewGroup) drawerLayout.getChildAt(1);
			drawerPanel.setFitsSystemWindows(false);
			drawerLayout.setFitsSystemWindows(false);
		}
	}

	/**
	 * Add a black status bar overlay to the content view, replacing a previous one
	 *
	 * @param activity The Activity to add
	 * @param alpha    Alpha of the overlay
	 */
	private static void addStatusBarPlaceholder(Activity activity, int alpha) {
		ViewGroup contentLayout = (ViewGroup) activity
				.findViewById(android.R.id.content);
		// Child 0 is the activity layout. Any child at index 1 is treated as an earlier overlay
		// and replaced, so only one ever exists.
		if (contentLayout.getChildCount() > 1) {
			contentLayout.removeViewAt(1);
		}
		contentLayout.addView(createTintView(activity, alpha));
	}

	/**
	 * Creates a status bar sized black view with the given alpha
	 *
	 * @param alpha
	 * @return
	 */
	private static View createTintView(Activity activity, int alpha) {
		View statusView = new View(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
		statusView.setLayoutParams(layoutParams);
		// Alpha runs from 0 (invisible) to 255 (opaque black).
		statusView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		return statusView;
	}


	private static View createStatusBarView(Activity activity, int color) {
		View statusBarView = new View(activity);
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(activity));
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(color);
		return statusBarView;
	}

	/**
	 * Create a State bar View
	 *
	 * @param activity
	 * @param color
	 * @param alpha
	 * @return
	 */
	@SuppressLint("NewApi")
	private static View createStatusBarViewWithAlpha(Activity activity,
	                                                 int color, int alpha) {
		View statusBarView = new View(activity);
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(activity));
		statusBarView.setLayoutParams(lp);
		int statusColor = blendColorAlpha(color, alpha);
		statusBarView.setBackgroundColor(statusColor);
		return statusBarView;
	}

	/**
	 * Set Content View FitsSystemWindows
	 *
	 * @param activity
	 */
	private static void setContentFitsSystemWindows(Activity activity) {
		ViewGroup contentView = (ViewGroup) activity
				.findViewById(android.R.id.content);
		// Throws NullPointerException if no content view has been set yet.
		View contentChild = contentView.getChildAt(0);
		// 注意不是设置ContentView的FitsSystemWindows,
		// 而是设置ContentView的第一个子View
		contentChild.setFitsSystemWindows(true);
		ViewCompat.setFitsSystemWindows(contentChild, true);
	}

	/**
	 * Set the status bar transparent (21)
	 *
	 * @param activity
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTransparentStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
		} else {
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		Window window = activity.getWindow();
		// Translucent status bar
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Solid statusbar color
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Null-checked so this works before setContentView.
		ViewGroup contentView = (ViewGroup) activity
				.findViewById(Window.ID_ANDROID_CONTENT);
		View contentChild = contentView.getChildAt(0);
		if (contentChild != null) {
			ViewCompat.setFitsSystemWindows(contentChild, false);
		}
	}

	/**
	 * Get the height of the status bar
	 *
	 * @return
	 */
	public static int getStatusBarHeight(Context context) {
		// Looks up the framework dimension by name. If it is missing, the id is 0 and
		// getDimensionPixelSize throws Resources.NotFoundException.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		return context.getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * Darkens RGB toward black by alpha/255, and the result is always opaque. Example: 0xFF3366CC
	 * with alpha 128 gives ratio 127/255, so the result is 0xFF193366.
	 */
	private static int blendColorAlpha(int color, int alpha) {
		float ratio = 1 - alpha / 255f;
		// The input color's own alpha is discarded.
		int a = 0xFF;
		int r = (int) (((color >> 16) & 0xFF) * ratio + 0.5);
		int g = (int) (((color >> 8) & 0xFF) * ratio + 0.5);
		int b = (int) (((color) & 0xFF) * ratio + 0.5);

		return (a << 24 | r << 16 | g << 8 | b);
	}

}
