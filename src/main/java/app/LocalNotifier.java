/*
 * Posts local notifications whose tap opens MDMainActivity with the local-notification action and
 * the page's "extra" string. A single instance holds the NotificationManager and a counter for
 * ids. On Android O and later the constructor creates the "local" channel once, labelled with the
 * app's name. send parses the JSON text, takes the next id and returns it; cancel removes one
 * notification or all of them.
 */
package app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.EngineConstants;

import org.json.JSONException;
import org.json.JSONObject;

import log.AppLogger;

/**
 * 本地通知：点击通知以 "com.pelronor.sendLocalNotification" 和 extra 打开 MDMainActivity
 */
public class LocalNotifier {

	private static final String CHANNEL_ID = "local";
	private static LocalNotifier instance;

	private final NotificationManager manager;
	/**
	 * Ids start at 1 because send pre-increments, so 0 is free to mean a parse error from send and
	 * "all" in cancel.
	 */
	private int lastId = 0;

	private LocalNotifier(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public static synchronized LocalNotifier getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the singleton never keeps an activity alive.
			instance = new LocalNotifier(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * @param params title:标题，content:内容，extra:点击时传给页面的数据
	 * @return 通知id，出错时为0
	 */
	public synchronized int send(String params, Context context) {
		// Invalid JSON is logged and returns 0 without posting anything.
		JSONObject json;
		try {
			json = new JSONObject(params);
		} catch (JSONException e) {
			AppLogger.error("sendLocalNotification: " + e.getMessage());
			return 0;
		}
		// The id is also the PendingIntent request code. With the same intent and request code,
		// FLAG_UPDATE_CURRENT would overwrite the extra of an earlier notification; distinct codes
		// keep each tap's extra separate.
		int id = ++lastId;
		Intent intent = new Intent(context, MDMainActivity.class);
		intent.setAction(EngineConstants.ACTION_SEND_LOCAL_NOTIFICATION);
		// optString gives "" for a missing key, so title, content and extra are never null.
		intent.putExtra("extra", json.optString("extra"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(json.optString("title"))
				.setContentText(json.optString("content"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		manager.notify(id, builder.build());
		return id;
	}

	/**
	 * @param id 通知id，0为全部
	 */
	public void cancel(int id) {
		if (id == 0) {
			manager.cancelAll();
		} else {
			manager.cancel(id);
		}
	}
}
