/*
 * Shows each Firebase Cloud Messaging data message as a custom-layout notification that opens the
 * game's main activity. onMessageReceived reads "message" and "title" from the payload, and
 * sendNotification resolves the activity class named in BlackoutManager.mainActivity, fills a
 * RemoteViews layout and posts it. Both branches post with id 0, so a new message replaces the
 * shown one.
 */
package barcelona.blackout.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotification extends FirebaseMessagingService {
	private static String channel = "blackout_lab";
	/**
	 * The first element is a delay: {500, 500} waits 500 ms, then vibrates for 500 ms.
	 */
	private static long[] vibration = new long[] { 500L, 500L };

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// A missing key gives null, which is passed on unchanged as that text.
		sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"));
	}

	private void sendNotification (String msg, String title) {
		Class<?> mainActivity = null;

		try {
			// If the class name can't be resolved, mainActivity stays null and no notification is
			// posted.
			mainActivity = Class.forName(BlackoutManager.mainActivity);
		} catch (ClassNotFoundException e) {}

		if (mainActivity == null) {
			return;
		}

		Resources resources = getResources();
		Intent intent = new Intent(this, mainActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_ONE_SHOT lets the intent fire once; Android 12 and later require a mutability flag
		// such as FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(
			this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
		);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Resources are looked up by name in the host package at run time; getIdentifier returns 0
		// when a name is absent.
		int smallIconResourceId = resources.getIdentifier("ic_stat_small_icon", "drawable", getPackageName());
		RemoteViews contentView = new RemoteViews(
			getPackageName(), resources.getIdentifier("blackout_notification", "layout", getPackageName())
		);
		contentView.setTextViewText(resources.getIdentifier("notif_message", "id", getPackageName()), msg);
		contentView.setTextViewText(resources.getIdentifier("notif_title", "id", getPackageName()), title);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// The third argument is the notification's timestamp, set to 0 here.
			Notification notification = new Notification(smallIconResourceId, msg, 0);

			notification.contentView = contentView;
			notification.contentIntent = pendingIntent;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;

			notificationManager.notify(0, notification);
		} else {
			// Re-creating an existing channel does not change its lights or vibration, so the
			// settings here apply only on first creation.
			CreateNotificationChanel();

			Notification notification = new Notification.Builder(this, channel)
				.setAutoCancel(true)
				.setSmallIcon(smallIconResourceId)
				.setCustomContentView(contentView)
				.setContentIntent(pendingIntent)
				.build();

			notificationManager.notify(0, notification);
		}
	}

	private void CreateNotificationChanel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel notificationChannel = new NotificationChannel(
			channel, "Blackout Lab", NotificationManager.IMPORTANCE_DEFAULT
		);

		notificationChannel.setDescription("Good games are made in Barcelona.");
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.enableVibration(true);
		notificationChannel.setVibrationPattern(vibration);

		notificationManager.createNotificationChannel(notificationChannel);
	}
}
