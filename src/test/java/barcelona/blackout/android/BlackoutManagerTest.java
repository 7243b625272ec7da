/*
 * Checks BlackoutManager's launch, reporting and lifecycle work against the backend, whose
 * requests show in the printed log as [backend] lines, and against its SharedPreferences. Tests
 * start with launch or returningLaunch, may set the reply for a request path with answer
 * beforehand, and then wait for log lines, since backend replies arrive later. A second launch in
 * a test reads the same preferences, so it behaves as a returning one. Several tests set the
 * manager's fields, such as timer, countryCode and lastBackgroundedTime, to reach states that
 * would otherwise take real time, and restore static state in finally blocks.
 */
package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import barcelona.blackout.PluginHarness;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class BlackoutManagerTest extends PluginHarness {
    @Test
    public void firstLaunchStoresTheIdItGetsFromTheBackend() throws Exception {
        BlackoutManager manager = launch();
        // Matching stops at idfa= so the check holds whatever advertising id follows it.
        await("[backend] /newuser?g=lab&v=1.0&os=15&idfa=");
        await("[firebase] user id u-1001");
        // A first launch leaves session at 1, stores the id the backend answered with, and sets
        // isFirstLaunch.
        assertEquals(1, manager.sharedPreferences.getInt("session", 0));
        assertEquals("u-1001", manager.sharedPreferences.getString("id", ""));
        assertEquals("2026-12-12", manager.sharedPreferences.getString("last_day", ""));
        assertTrue(manager.isFirstLaunch);
    }

    @Test
    public void launchGoesOnWhenTheAdvertisingIdLookupGivesNothing() throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.info;
        // Clearing the static info makes the lookup give nothing; the finally block puts it back
        // so later tests see it.
        AdvertisingIdClient.info = null;
        try {
            BlackoutManager manager = launch();
            // The request still goes out with an empty idfa, and the manager goes on to build its
            // AdManager.
            await("[backend] /newuser?g=lab&v=1.0&os=15&idfa=&l=1&");
            assertNotNull(adManager(manager));
        } finally {
            AdvertisingIdClient.info = info;
        }
    }

    @Test
    public void returningLaunchReportsItsSession() throws Exception {
        BlackoutManager manager = returningLaunch();
        await("[backend] /newsession?&g=lab&u=u-1001&v=1.0&s=2&d=2026-12-11&cc=&tz=");
        // run(200) gives a late newuser request time to show before its absence is asserted.
        run(200);
        assertFalse(printed().contains("/newuser"));
        assertEquals(2, manager.sharedPreferences.getInt("session", 0));
        assertEquals("2026-12-13", manager.sharedPreferences.getString("last_day", ""));
    }

    @Test
    public void pushTokenIsSentOnceItChanged() throws Exception {
        BlackoutManager manager = launch();
        await("[backend] /fcm?&g=lab&t=");
        // The token is read back from preferences, where it is kept under fcm, to build the
        // expected query.
        String token = manager.sharedPreferences.getString("fcm", "");
        assertTrue(printed().contains("&t=" + token + "&u=u-1001&l=en"));

        clear();
        // This launch finds the same token stored, and run(300) after newsession leaves time for a
        // /fcm request that must not come.
        launch();
        await("/newsession");
        run(300);
        assertFalse(printed().contains("/fcm"));
    }

    @Test
    public void adClickIsReportedOncePerImpressionWithItsAnalyticsEvent() throws Exception {
        BlackoutManager manager = launch();
        await("/fcm");
        // The backend's reply to adclick is set to PT, a country that must not replace the ES the
        // device already gave.
        answer("adclick", "PT");
        manager.SendAdClick("banner", "admob", "unit", 3);
        manager.SendAdClick("banner", "admob", "unit", 3);
        await("[backend] /adclick?g=lab&v=1.0&os=15&idfa=");
        assertTrue(printed().contains("&u=u-1001&t=banner&n=admob&p=unit&cc=ES"));
        assertTrue(printed().contains("[facebook] event blackout_adevent"));
        assertTrue(printed().contains("[firebase] event blackout_adevent Bundle[{adtype=banner}]"));

        clear();
        // A click on an interstitial is reported once more, but raises no blackout_adevent.
        manager.SendAdClick("interstitial", "mopub", "unit", 3);
        await("&t=interstitial&n=mopub");
        run(300);
        assertEquals(1, count("/adclick"));
        assertFalse(printed().contains("blackout_adevent"));
        // The country was known already: the backend's two letters do not replace it.
        assertEquals("ES", manager.countryCode);
    }

    @Test
    public void deferredAppLinkWaitsForTheId() throws Exception {
        BlackoutManager manager = launch();
        manager.FBDeferredAppLink("fb://promo?c=1");
        await("[backend] /fbdeferredlink?u=u-1001&fb=fb%3A%2F%2Fpromo%3Fc%3D1");
    }

    @Test
    public void firebaseUserPropertyIsSet() throws Exception {
        launch().SetFirebaseUserProperty("level", "7");
        assertTrue(printed().contains("[firebase] user property level=7"));
    }

    @Test
    public void backgroundAndForegroundOfTheProcess() throws Exception {
        BlackoutManager manager = launch();
        await("/fcm");
        manager.ShowBanner();
        activity.pause().stop();
        // Idling the main looper for 700 ms after stop lets the manager's background handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(manager.appInBackground);
        // A banner asked for while away waits for the return.
        manager.adManager.RequestBanner();
        assertTrue(manager.requestBannerWhenForegrounded);
        activity.restart().resume();
        // Resuming sends the banner request that was held back while away.
        await("[backend] /request_banner?i=1");

        // Away for more than ten minutes, the app restarts from its launch activity.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // 601000 ms is just over ten minutes (600000 ms), so the next restart takes the
        // long-absence path.
        manager.lastBackgroundedTime = new Date(System.currentTimeMillis() - 601000);
        final List<Integer> exits = new ArrayList<Integer>();
        // This security manager allows every permission check but throws on exit, so System.exit's
        // status is recorded and the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            activity.restart();
        } catch (RuntimeException e) {
            // The process would have ended here.
        } finally {
            // Both are reset so the resume below neither meets the exit check nor sees the old
            // backgrounded time.
            System.setSecurityManager(null);
            manager.lastBackgroundedTime = null;
        }
        assertEquals(0, (int) exits.get(0));
        // Before exiting, the manager started the launch activity with FLAG_ACTIVITY_CLEAR_TASK,
        // read here from the application's started intents.
        Intent restart = shadowOf(activity.get().getApplication()).getNextStartedActivity();
        assertEquals("com.google.firebase.MessagingUnityPlayerActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        activity.resume();
    }

    @Test
    public void backendErrorsRetryOnTheTimerUpToTheLimit() throws Exception {
        // The endpoint points at port 1 on this machine, so every backend call fails.
        System.setProperty("blackout.endPoint", "http://127.0.0.1:1/");
        BlackoutManager manager = launch();
        final List<Long> delays = new ArrayList<Long>();
        // This Timer runs each task at once and records its delay, so the retries take no real
        // waiting.
        manager.timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                delays.add(delay);
                task.run();
            }
        };
        long end = System.currentTimeMillis() + 20000;
        while (manager.retryCount <= manager.maxRetry && System.currentTimeMillis() < end) run(50);
        run(500);
        // Twenty delays, 4000 ms first and 23000 ms last, fit one that grows by 1000 ms per retry:
        // 4000 + 19 × 1000 = 23000.
        assertEquals(20, delays.size());
        assertEquals(4000, (long) delays.get(0));
        assertEquals(23000, (long) delays.get(19));
        assertEquals(21, manager.retryCount);
    }

    @Test
    public void replyWithoutIdEndsTheLaunchWithoutOne() throws Exception {
        // A newuser reply that holds a day but no id.
        answer("newuser", "{\"day\":\"2026-12-12\"}");
        BlackoutManager manager = launch();
        await("/newuser");
        run(500);
        // With no id the launch stops: no retry timer remains, no id is stored and no /fcm goes
        // out.
        assertNull(manager.timer);
        assertEquals("", manager.sharedPreferences.getString("id", ""));
        assertFalse(printed().contains("/fcm"));
    }

    @Test
    public void serverCountryIsUsedOnlyWhenTheDeviceGaveNone() throws Exception {
        BlackoutManager manager = launch();
        await("/fcm");
        assertEquals("ES", manager.countryCode);

        // With the network country set to fr and preferences cleared, the next launch is a first
        // one again and takes the device's country, upper-cased to FR.
        shadowOf((TelephonyManager) activity.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        activity.get().getSharedPreferences("blackout", Context.MODE_PRIVATE).edit().clear().commit();
        manager = launch();
        await("/newuser", 2);
        run(300);
        assertEquals("FR", manager.countryCode);

        answer("adclick", "PT");
        // Emptying countryCode lets the PT reply to the next adclick fill it.
        manager.countryCode = "";
        manager.SendAdClick("banner", "mopub", "unit", 1);
        await("&t=banner&n=mopub");
        run(300);
        assertEquals("PT", manager.countryCode);
    }

    @Test
    public void userPropertyIsSentOnlyWhenItChanged() throws Exception {
        // The p array of a newsession reply holds a property name and its value.
        answer("newsession", "{\"p\":[\"cohort\",\"lab\"]}");
        BlackoutManager manager = returningLaunch();
        await("[firebase] user property cohort=lab");

        clear();
        launch();
        await("/newsession");
        run(300);
        assertFalse(printed().contains("user property"));

        // If this three-element reply had set night, the two-element reply after it would change
        // nothing and print nothing; awaiting cohort=night below shows this one was ignored.
        answer("newsession", "{\"p\":[\"cohort\",\"night\",\"extra\"]}");
        launch();
        await("/newsession");
        run(300);
        answer("newsession", "{\"p\":[\"cohort\",\"night\"]}");
        launch();
        await("[firebase] user property cohort=night");
        assertFalse(printed().contains("extra"));
        // The value last sent is kept under up_ plus the property name.
        assertEquals("night", manager.sharedPreferences.getString("up_cohort", ""));
    }
}
