package barcelona.blackout;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import barcelona.blackout.android.BlackoutManager;
import barcelona.blackout.android.LocalNotification;
import barcelona.blackout.android.LocalNotificationLauncher;
import barcelona.blackout.android.PushNotification;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The game's part, run by the README's start command: two launches of the game calling the
 * plug-in as its C# does, while the backend stand-in changes its waterfalls from round to round so
 * that every network of each format fills once. What the game and the device get is printed.
 */
public class BlackoutExample extends PluginHarness {
    @Test
    public void play() throws Exception {
        Context context = activity.get();
        System.out.println("== first launch");
        BlackoutManager first = launch();
        first.FBDeferredAppLink("fb://promo?campaign=winter");
        first.SetFirebaseUserProperty("level", "1");
        // The first launch must both load an interstitial and send the deferred app link before
        // the notification phase begins.
        await("OnInterstitialLoaded");
        await("/fbdeferredlink");

        System.out.println("== local notifications");
        // Notification 1 is due after 1000 ms and notification 2 after 3600000 ms; cancelling id 2
        // next should leave only the first alarm in the printed list.
        LocalNotification.SetNotification("barcelona.blackout.lab", 1, 1000, "Blackout", "Your energy is full");
        LocalNotification.SetNotification("barcelona.blackout.lab", 2, 3600000, "Blackout", "Come back tomorrow");
        LocalNotification.CancelPendingNotification(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            System.out.println("[device] alarm set for notification " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) + " at " + alarm.getTriggerAtMs());
        // Fires the earliest scheduled alarm, then idles the main looper so the delivered
        // broadcast is handled and its notification posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = printNotifications(context);
        // Sending the last posted notification's content intent stands in for the player tapping
        // it.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap's intent is taken from the activities the application started and is used to
        // build LocalNotificationLauncher, which starts one more activity printed next.
        Intent tap = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(LocalNotificationLauncher.class, tap).create();
        System.out.println("[device] notification tapped: LocalNotificationLauncher.notificationId = " + LocalNotificationLauncher.notificationId
                + ", then opens " + shadowOf(activity.get().getApplication()).getNextStartedActivity().getComponent().getClassName());

        System.out.println("== push message");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Blackout").putExtra("message", "A new level is out");
        // The push extras travel in an intent like a Firebase messaging event; startCommand(0, 1)
        // delivers it with no flags as start id 1.
        Robolectric.buildService(PushNotification.class, push).create().startCommand(0, 1);
        printNotifications(context);

        System.out.println("== the game goes to the background and comes back");
        activity.pause().stop();
        // The looper's clock advances 700 ms while the activity is stopped, before it comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        activity.restart().resume();

        System.out.println("== second launch, by a player in Spain");
        // The default locale is changed before the second launch, so that launch sees a player in
        // Spain.
        Locale.setDefault(new Locale("es", "ES"));
        clear();
        // Six entries give five rounds, and each network fills once: admob from the first answer,
        // then facebook, mopub, applovin and ironsource.
        String[] networks = {"ironsource", "admob", "facebook", "mopub", "applovin", "ironsource"};
        // Written before launch, so the first interstitial request of the second launch gets
        // ironsource failing and admob filling.
        answer("request_interstitial", waterfall(networks[0], networks[1], "interstitial"));
        BlackoutManager second = launch();
        await("/newsession");
        second.ShowBanner();
        await("OnRewardedLoaded");
        await("/end_banner_request");
        second.ShowRewarded();
        await("OnRewardedClosed");
        answer("request_rewarded", waterfall("admob", "facebook", "rewarded"));
        // The admob step has an empty id and so fails, leaving the mopub_banner unit to fill.
        answer("request_banner", "[{\"n\":\"admob\",\"i\":\"\",\"s\":30},{\"n\":\"mopub\",\"i\":\"mopub_banner\",\"s\":30}]");
        // Each round of the interstitial waterfall: the last round's network fails, the next fills.
        for (int round = 1; round < networks.length; round++) {
            await("/end_interstitial_request", round);
            if (round + 1 < networks.length)
                answer("request_interstitial", waterfall(networks[round], networks[round + 1], "interstitial"));
            second.ShowInterstitial();
            await("] interstitial", round);
        }
        // A count of 2 because the log was cleared before the second launch; the second load
        // follows the admob-then-facebook rewarded answer.
        await("OnRewardedLoaded", 2);
        second.ShowRewarded();
        await("OnRewardedClosed", 2);
        // The mopub_banner id appears only in the banner answer written above, so this waits for
        // the second banner step.
        await("fi=mopub_banner");
        second.HideBanner();
        // Keeps the looper and clock running 500 ms so the hide and any replies land before the
        // harness tears down.
        run(500);
    }

    /** A waterfall whose first step fails (an empty unit id) and whose next one fills. */
    private String waterfall(String failing, String filling, String format) {
        // For example, waterfall("admob", "facebook", "rewarded") gives
        // [{"n":"admob","i":""},{"n":"facebook","i":"facebook_rewarded"}].
        return "[{\"n\":\"" + failing + "\",\"i\":\"\"},{\"n\":\"" + filling + "\",\"i\":\"" + filling + "_" + format + "\"}]";
    }

    /**
     * Prints every notification the shadow manager holds, with its channel and shown text, and
     * returns the last one, or null when none is posted.
     */
    private Notification printNotifications(Context context) {
        Notification last = null;
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("[device] notification on channel " + notification.getChannelId() + ": " + shown(notification)
                    + (notification.getLargeIcon() != null ? ", with its large icon" : ""));
            last = notification;
        }
        return last;
    }
}
