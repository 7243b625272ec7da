/*
 * Schedules local notifications through AlarmManager and posts them when the alarm fires.
 * SetNotification cancels any alarm with the same id, makes sure the channel exists, and sets a
 * wakeup alarm whose broadcast returns to this receiver with title, message and id. onReceive then
 * builds the notification and posts it under that id, and tapping it opens
 * LocalNotificationLauncher with the id. The id serves as both the PendingIntent request code and
 * the notification id, so scheduling the same id again replaces the earlier alarm and
 * notification.
 */
package barcelona.blackout.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver {
	
	private static String channel = "blackout_lab";
	/**
	 * Vibration pattern: wait 500 ms, then vibrate for 500 ms.
	 */
	private static long[] vibration = new long[]{500, 500};

	/**
	 * Channels exist only from Android 8.0 (API 26), so older versions skip this step. Creating an
	 * existing channel again keeps the user's changes to it.
	 */
	private static void CreateNotificationChanel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
	    NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	    NotificationChannel chan = new NotificationChannel(channel, "Game Studio", NotificationManager.IMPORTANCE_DEFAULT);
	    chan.setDescription("Good games are made in Barcelona.");
	    chan.enableLights(true);
	    chan.setLightColor(Color.BLUE);
	    chan.enableVibration(true);
	    chan.setVibrationPattern(vibration);
	    manager.createNotificationChannel(chan);
	}

	public static void SetNotification(String root, int id, long delay, String title, String message) {
		CancelPendingNotification(id);
		CreateNotificationChanel();
		Activity unityActivity = UnityPlayer.currentActivity;
		Intent intent = new Intent(unityActivity, LocalNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("id", id);
		intent.putExtra("bundle", root);
		AlarmManager manager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
		// delay is in milliseconds from now, so 60000 fires one minute later; RTC_WAKEUP wakes the
		// device for it.
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(unityActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing id falls back to 0.
		int id = intent.getIntExtra("id", 0);
		String root = intent.getStringExtra("bundle");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		Boolean withsound = true;
		Resources resources = context.getResources();
		Intent notificationIntent = new Intent(context, LocalNotificationLauncher.class);
		notificationIntent.putExtra("id", id);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(notificationIntent);
		// The id is the request code, so each notification keeps its own tap intent and id extra.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
		
		builder.setContentIntent(contentIntent).setAutoCancel(true).setContentTitle(title).setContentText(message).setTicker(message);

		// getIdentifier returns 0 when the named resource is missing from the app.
		int icon = resources.getIdentifier("ic_stat_small_icon", "drawable", context.getPackageName());
		builder.setSmallIcon(icon);

		int bicon = resources.getIdentifier("icon_notification", "drawable", context.getPackageName());
		builder.setLargeIcon(BitmapFactory.decodeResource(resources, bicon));

		if(withsound) builder.setVibrate(vibration);
		if(withsound) builder.setLights(Color.BLUE, 3000, 3000);

		// On Android 8.0 and later the body uses the app's blackout_notification layout, with
		// title and message written into its notif_title and notif_message views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			RemoteViews remote = new RemoteViews(context.getPackageName(), resources.getIdentifier("blackout_notification", "layout", context.getPackageName()));
			int notif_message = resources.getIdentifier("notif_message", "id", context.getPackageName());
			remote.setTextViewText(notif_message, message);
			int notif_title = resources.getIdentifier("notif_title", "id", context.getPackageName());
			remote.setTextViewText(notif_title, title);
			builder.setCustomContentView(remote);
		}

		// Posting under the same id replaces a notification that is still showing.
		manager.notify(id, builder.build());
	}

	/**
	 * The intent must match the one in SetNotification by component, request code and immutable
	 * flag; extras are not compared, so an empty intent is enough to cancel.
	 */
	public static void CancelPendingNotification(int id) {
		Activity unityActivity = UnityPlayer.currentActivity;
		Intent notificationIntent = new Intent(unityActivity, LocalNotification.class);
		AlarmManager manager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.cancel(pendingIntent);
	}
}
