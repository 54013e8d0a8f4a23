/*
 * Receives push messages and registration results from the base cloud messaging service. On
 * registration, the received value is broadcast inside the app as a push token. Each incoming
 * message goes to generateNotification, which reads an alert text from the aps JSON extra and
 * routing fields from the data JSON extra. It then picks one of three outputs: a broadcast when
 * the app is in the foreground, a PushMessageActivity popup when the modal field is 1, and
 * otherwise a status bar notification that opens SplashActivity. All three carry the same four
 * extras: push_type, push_message, purchase_flg and push_url.
 */
package com.lornelio.moviebox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.utils.UIUtils;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("152758499723");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		generateNotification(context, intent);
	}

	@Override
	protected void onRegistered(Context arg0, String sSenderID) {
		// The value given on registration goes to savePushTokenIdOnServer, which only broadcasts
		// it. No network call is made in this class.
		savePushTokenIdOnServer(arg0, sSenderID);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {

	}

	@Override
	public void onError(Context context, String errorId) {
	}

	private void savePushTokenIdOnServer(Context context, String sSenderID) {
		if (TextUtils.isEmpty(sSenderID) || context == null) {
			return;
		}

		Intent it = new Intent("com.lornelio.moviebox.push.token.save");
		it.putExtra("PushToken", sSenderID);
		// Limiting the broadcast to this app's package keeps the token from reaching receivers in
		// other apps.
		it.setPackage(context.getPackageName());
		context.sendBroadcast(it);
	}

	private void generateNotification(Context ctx, Intent msgIntent) {
		Log.d("GCM", msgIntent.getExtras().toString());

		Bundle b = msgIntent.getExtras();
		String aps = b.getString("aps");
		String data = b.getString("data");

		// Without an aps extra there is no message text, so no broadcast, popup or notification is
		// produced.
		if (TextUtils.isEmpty(aps))
			return;

		String str_push_card = "";
		try {
			JSONObject push_card = new JSONObject(aps);
			// If aps is not valid JSON or has no alert key, the message text stays empty but
			// processing continues.
			str_push_card = push_card.getString("alert");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String type = "";
		String modal = "";
		String push_url = "";
		String purchase_flg = "";
		int external = 0;

		try {
			// A missing data extra is parsed as an empty object, so every field keeps its default:
			// empty strings and external 0. A JSON error partway through keeps the fields already
			// read and leaves the rest at their defaults.
			JSONObject push_extra_data = new JSONObject(data == null ? "{}" : data);
			if (push_extra_data.has("type"))
				type = push_extra_data.getString("type");
			if (push_extra_data.has("modal"))
				modal = push_extra_data.getString("modal");
			if (push_extra_data.has("url"))
				push_url = push_extra_data.getString("url");
			if (push_extra_data.has("purchase_flg"))
				purchase_flg = push_extra_data.getString("purchase_flg");
			if (push_extra_data.has("external"))
				external = push_extra_data.getInt("external");
			else
				external = 0;
			// assign_point and assign_use_time are read, but their values are discarded.
			if (push_extra_data.has("assign_point"))
				push_extra_data.getString("assign_point");
			if (push_extra_data.has("assign_use_time"))
				push_extra_data.getString("assign_use_time");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (external == 1) {
			// For example, a url ending in ?id=5 becomes ?id=5&target=_external, and an empty url
			// becomes just &target=_external.
			push_url += "&target=_external";
		}

		// 如果应用程序正在运行所在
		if (ctx != null && UIUtils.isAppOnForeground(ctx)) {
			Intent it = new Intent();
			it.setAction("com.lornelio.moviebox.base.push.show");
			it.putExtra("push_type", type);
			it.putExtra("push_message", str_push_card);
			it.putExtra("purchase_flg", purchase_flg);
			it.putExtra("push_url", push_url);
			ctx.sendBroadcast(it);
			return;
		}

		// 消息等待应弹出框
		if (modal.equals("1")) {
			Intent it = new Intent(ctx, PushMessageActivity.class);
			// NEW_TASK is needed because this start comes from a service rather than from an
			// activity.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("push_type", type);
			it.putExtra("push_message", str_push_card);
			it.putExtra("purchase_flg", purchase_flg);
			it.putExtra("push_url", push_url);
			startActivity(it);
			return;
		}
		
		// Tapping the notification opens SplashActivity with the SplashToFrameTab action and the
		// same push extras.
		Intent it = new Intent(ctx, SplashActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.setAction("SplashToFrameTab");
		
		it.putExtra("push_type", type);
		it.putExtra("push_message", str_push_card);
		it.putExtra("purchase_flg", purchase_flg);
		it.putExtra("push_url", push_url);

		/* 通知内容 */
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String str_title = ctx.getString(R.string.app_name);

		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 取得Notification实例
		Notification notification = null;

		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					ctx);
			builder.setTicker(ctx.getString(R.string.app_name)); // 设置状态栏的标题
			builder.setWhen(System.currentTimeMillis()); // 设置显示的时间
			builder.setAutoCancel(true);
			builder.setContentTitle(str_title);
			builder.setContentIntent(pendingIntent); // 设置单击时发送的Intent
			builder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));// 设置提示音
			builder.setContentText(str_push_card);

			builder.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS);

			// The expanded big-text style is applied only on API 17 and up, so long messages can
			// be expanded there.
			if (android.os.Build.VERSION.SDK_INT >= 17) {
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(
						builder);
				bigTextStyle.bigText(str_push_card);
				bigTextStyle.setBigContentTitle(str_title);
			}

			// The small icon is set only on API 11 and up.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				builder.setSmallIcon(R.drawable.push_icon);
			}
			Bitmap largeIcon = BitmapFactory.decodeResource(ctx
					.getResources(), R.mipmap.movieboxicon);
			// The large icon is set only when the bitmap decoded and has not been recycled.
			if (largeIcon != null && largeIcon.isRecycled() == false) {
				builder.setLargeIcon(largeIcon);
			}

			notification = builder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Request code 0 with FLAG_UPDATE_CURRENT, together with notification id 0, means a
			// new push replaces both the previous notification and the extras its tap delivers.
			// Only the latest message stays visible.
			notificationManager.notify(0, notification);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}
}
