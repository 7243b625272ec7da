/*
 * Checks local notifications set through LocalNotification's static methods and push messages
 * handled by PushNotification, using Robolectric shadows of the alarm and notification managers.
 * An alarm is matched to its notification by the id extra of its saved intent, fired by hand, and
 * the main looper is idled so the work it posts runs. A tap is followed through the started
 * intents: it opens LocalNotificationLauncher, which records the tapped id and starts the game's
 * main activity.
 */
package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import barcelona.blackout.PluginHarness;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends PluginHarness {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.get().getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm of this notification goes off. */
    private void fire(int id) {
        // Every alarm whose id extra matches is fired; an intent without the extra reads as 0.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) alarms().fireAlarm(alarm);
        // Idling the main looper runs any work the fired alarm posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localNotificationIsSetReplacedAndCancelled() {
        long now = System.currentTimeMillis();
        LocalNotification.SetNotification("barcelona.blackout.lab", 1, 1000, "Blackout", "Energy");
        // Setting id 1 again replaces its alarm, and cancelling 2 removes the other, so one alarm
        // is left.
        LocalNotification.SetNotification("barcelona.blackout.lab", 1, 60000, "Blackout", "Energy full");
        LocalNotification.SetNotification("barcelona.blackout.lab", 2, 1000, "Blackout", "Come back");
        LocalNotification.CancelPendingNotification(2);

        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        // The trigger comes from the second call's 60000 ms delay, not the 1000 ms of the first.
        assertTrue(set.get(0).getTriggerAtMs() >= now + 60000);
        Intent intent = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals(1, intent.getIntExtra("id", 0));
        assertEquals("Energy full", intent.getStringExtra("message"));
        assertTrue(shadowOf(set.get(0).operation).isImmutable());
    }

    @Test
    public void alarmPostsTheNotificationInTheCustomLayout() {
        LocalNotification.SetNotification("barcelona.blackout.lab", 7, 1000, "Blackout", "Energy full");
        fire(7);

        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("blackout_lab", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("blackout_lab"));
        // The text read from the custom layout holds both the title and the message.
        assertEquals("Blackout / Energy full", shown(notification));
        // The small icon is the drawable named ic_stat_small_icon in the package passed to
        // SetNotification.
        assertEquals(activity.get().getResources().getIdentifier("ic_stat_small_icon", "drawable", "barcelona.blackout.lab"), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void tapRecordsTheTappedNotificationAndOpensTheGame() throws Exception {
        LocalNotification.SetNotification("barcelona.blackout.lab", 1, 1000, "Blackout", "First");
        LocalNotification.SetNotification("barcelona.blackout.lab", 2, 1000, "Blackout", "Second");
        // Two notifications are posted so the check below can tell which one was tapped.
        fire(1);
        fire(2);

        PendingIntent tapIntent = shadowOf(notifications()).getNotification(1).contentIntent;
        assertTrue(shadowOf(tapIntent).isImmutable());
        tapIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        // The started intent is handed to a LocalNotificationLauncher built here, since
        // Robolectric only records started activities and does not create them.
        Robolectric.buildActivity(LocalNotificationLauncher.class, tap).create();

        // The launcher kept the tapped notification's id, 1, not that of the later 2.
        assertEquals(1, LocalNotificationLauncher.notificationId);
        Intent game = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        assertEquals(BlackoutManager.mainActivity, game.getComponent().getClassName());
    }

    @Test
    public void pushMessageIsShownAndOpensTheGame() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Blackout").putExtra("message", "A new level is out");
        // The push arrives as a MESSAGING_EVENT intent delivered through startCommand.
        Robolectric.buildService(PushNotification.class, push).create().startCommand(0, 1);

        // A push message is posted under notification id 0.
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("blackout_lab", notification.getChannelId());
        assertEquals("Blackout / A new level is out", shown(notification));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BlackoutManager.mainActivity, open.getComponent().getClassName());
    }
}
