/*
 * Drives the ad manager through game launches and checks its work mostly by the text it prints:
 * SDK start-up lines, backend request paths and Unity callback names. Each test starts with
 * returningLaunch or launch, wraps the BlackoutManager with adManager, then waits for a log line
 * before acting, because ad loads and their callbacks arrive later on the main thread. A waterfall
 * is the backend's reply for a request path, and a test can replace that reply with answer before
 * launching. Some tests also read or set the manager's fields directly to reach states such as an
 * expired cap.
 */
package barcelona.blackout.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import barcelona.blackout.PluginHarness;
import barcelona.blackout.android.BlackoutManager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class AdManagerTest extends PluginHarness {
    @Test
    public void adNetworksStartAndMopubAsksForGdprConsentInTheEea() throws Exception {
        // A Spanish default locale puts the device in the EEA for the consent check awaited next;
        // the locale is process-wide, so later tests run with it unless it is reset.
        Locale.setDefault(new Locale("es", "ES"));
        adManager(returningLaunch());
        await("[unity] BlackoutManager.ShowGDPRConsent()");
        assertTrue(printed().contains("[admob] initialized"));
        assertTrue(AudienceNetworkAds.isInitialized(activity.get()));
        assertTrue(printed().contains("[ironsource] user id u-1001"));
        assertTrue(printed().contains("[ironsource] initialized with key blackout_lab_key"));
        assertTrue(printed().contains("[applovin] initialized"));
        // ironSource hears of the game's pause and resume.
        activity.pause();
        assertTrue(printed().contains("[ironsource] onPause"));
        activity.resume();
        assertTrue(printed().contains("[ironsource] onResume"));
    }

    @Test
    public void interstitialWaterfallMovesPastAFailedStepAndShows() throws Exception {
        BlackoutManager manager = returningLaunch();
        AdManager ads = adManager(manager);
        await("[unity] AdManager.OnInterstitialLoaded()");
        // The end_interstitial_request report goes out once a step fills; its s=2 is the same
        // session number a returning launch sends in newsession.
        assertTrue(printed().contains("/end_interstitial_request?i=1&g=lab&u=u-1001&s=2"));
        // The round is reported as filled by the admob unit, so a failed step before it was passed
        // over rather than ending the round.
        assertTrue(printed().contains("&fi=8691691433&fn=admob"));

        manager.ShowInterstitial();
        await("[admob] interstitial ca-app-pub-3940256099942544/8691691433 shown");
        // run(300) gives the ad's close callback time to arrive before the manager's state is
        // checked.
        run(300);
        // Closed: the next round waits on its timer.
        assertNull(ads.loadedInterstitial);
        assertTrue(ads.interstitialTimer != null);
    }

    @Test
    public void interstitialsAreCapped() throws Exception {
        BlackoutManager manager = returningLaunch();
        AdManager ads = adManager(manager);
        await("OnInterstitialLoaded");
        manager.ShowInterstitial();
        await("] interstitial");
        run(300);
        // A second interstitial is loaded right after the first was shown, so the next
        // ShowInterstitial falls inside the capping window.
        ads.RequestInterstitial();
        await("OnInterstitialLoaded", 2);
        manager.ShowInterstitial();
        run(300);
        // Still one show line: the second ShowInterstitial was refused by the cap, not by a
        // missing ad, since one was loaded.
        assertEquals(1, count("] interstitial"));
        // Moving the last show time back by one full capping period makes the time since it at
        // least the cap, so the same loaded ad may now show.
        ads.lastInterstitialTime -= ads.capping;
        manager.ShowInterstitial();
        await("] interstitial", 2);
    }

    @Test
    public void bannerWaterfallShowsHidesReportsClicksAndRefreshes() throws Exception {
        BlackoutManager manager = returningLaunch();
        AdManager ads = adManager(manager);
        final List<Long> lifetimes = new ArrayList<Long>();
        final List<TimerTask> refreshes = new ArrayList<TimerTask>();
        // This Timer's schedule only records the delay and the task, so the refresh never fires on
        // its own; the test runs the task by hand later.
        ads.bannerTimer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                lifetimes.add(delay);
                refreshes.add(task);
            }
        };
        manager.ShowBanner();
        await("&fi=2934735716&fn=admob");
        run(300);
        // find looks only at direct children of the content view, so this relies on the banner
        // being added there.
        AdView banner = (AdView) find((ViewGroup) activity.get().findViewById(android.R.id.content));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Hiding sets the same view to GONE instead of removing it, and the next ShowBanner makes
        // it VISIBLE again.
        manager.HideBanner();
        run(100);
        assertEquals(View.GONE, banner.getVisibility());
        manager.ShowBanner();
        run(100);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The click reaches the view's listener, and the report carries t=banner, the network as n
        // and the unit as p.
        banner.performClick();
        await("&t=banner&n=admob&p=2934735716");
        // Its lifetime over, the banner goes and the next is asked for.
        assertEquals(30000, (long) lifetimes.get(0));
        // Running the recorded task is the timer going off: a second banner round is requested and
        // the old view leaves its parent.
        refreshes.get(0).run();
        await("/request_banner?i=2");
        assertNull(banner.getParent());
    }

    /**
     * Returns the first direct child that is an AdView, or null; nested views are not searched.
     */
    private View find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof AdView) return group.getChildAt(i);
        return null;
    }

    @Test
    public void rewardedGoesFirstOnAReturningLaunchAndRewardsBeforeClosing() throws Exception {
        BlackoutManager manager = returningLaunch();
        await("[unity] AdManager.OnRewardedLoaded()");
        // Comparing first positions in the log shows the rewarded request went out before the
        // interstitial one.
        assertTrue(printed().indexOf("/request_rewarded") < printed().indexOf("/request_interstitial"));
        assertTrue(printed().contains("&fi=5354046379&fn=admob"));

        manager.ShowRewarded();
        await("[unity] AdManager.OnRewardedClosed()");
        assertTrue(printed().indexOf("AdManager.OnRewardedCompleted(success)") < printed().indexOf("AdManager.OnRewardedClosed()"));
    }

    @Test
    public void firstLaunchWaitsThenStartsOnlyTheEnabledFormat() throws Exception {
        long start = System.currentTimeMillis();
        launch();
        await("/request_interstitial");
        // On a first launch at least 2000 ms pass between launch and the first ad request.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        await("OnInterstitialLoaded");
        run(1000);
        // After a further second neither a banner nor a rewarded request has appeared, so only the
        // interstitial round was started.
        assertFalse(printed().contains("/request_banner"));
        assertFalse(printed().contains("/request_rewarded"));
    }

    @Test
    public void waterfallsThatAreNotAListOfUnitsFallBackToTheDefaultUnit() throws Exception {
        // Not JSON at all: the first of three replies that each leave no usable unit.
        answer("request_interstitial", "no waterfall");
        AdManager ads = adManager(returningLaunch());
        await("OnInterstitialLoaded");
        assertSame(ads.defaultInterstitial, ads.loadedInterstitial);
        // When the default unit fills, no end_interstitial_request is printed.
        assertFalse(printed().contains("/end_interstitial_request"));

        answer("request_interstitial", "[]");
        // loadedInterstitial is cleared by hand so the new round starts holding no ad, and
        // assertSame afterwards proves this round filled it.
        ads.loadedInterstitial = null;
        ads.RequestInterstitial();
        await("OnInterstitialLoaded", 2);
        assertSame(ads.defaultInterstitial, ads.loadedInterstitial);

        // A list whose only entry names an unknown network is empty once that entry is dropped, so
        // the default unit fills.
        answer("request_interstitial", "[{\"n\":\"othernet\",\"i\":\"x\"}]");
        ads.loadedInterstitial = null;
        ads.RequestInterstitial();
        await("OnInterstitialLoaded", 3);
        assertSame(ads.defaultInterstitial, ads.loadedInterstitial);

        // An unknown network is dropped; a malformed entry ends the list with the default unit.
        answer("request_interstitial", "[{\"n\":\"othernet\",\"i\":\"x\"},{\"n\":\"applovin\",\"i\":\"applovin_unit\"},{\"n\":\"facebook\"}]");
        ads.loadedInterstitial = null;
        ads.RequestInterstitial();
        await("&fi=applovin_unit&fn=applovin");
        // Two entries remain: the applovin unit, then the default unit added where the malformed
        // facebook entry ended the list.
        assertEquals(2, ads.interstitialRequest.size());
        assertSame(ads.defaultInterstitial, ads.interstitialRequest.get(1));
    }

    @Test
    public void unitsOfNetworksWithoutTheFormatAreSkipped() throws Exception {
        // In each list the first entry's network lacks the format and is passed over, so the
        // second entry fills; the banner round starts from ShowBanner.
        answer("request_banner", "[{\"n\":\"applovin\",\"i\":\"applovin_banner\",\"s\":30},{\"n\":\"mopub\",\"i\":\"mopub_banner\",\"s\":30}]");
        answer("request_rewarded", "[{\"n\":\"ironsource\",\"i\":\"ironsource_rewarded\"},{\"n\":\"facebook\",\"i\":\"facebook_rewarded\"}]");
        BlackoutManager manager = returningLaunch();
        adManager(manager);
        manager.ShowBanner();
        await("&fi=facebook_rewarded&fn=facebook");
        await("&fi=mopub_banner&fn=mopub");
    }

    @Test
    public void failedDefaultUnitEndsTheRound() throws Exception {
        // The admob entry has an empty id, and the default unit's id is emptied before the request
        // goes out; an empty id fails to load.
        answer("request_interstitial", "[{\"n\":\"admob\",\"i\":\"\"},{\"n\":\"facebook\",\"i\":\"facebook_unit\"}]");
        AdManager ads = adManager(returningLaunch());
        ads.defaultInterstitial.id = "";
        await("/request_interstitial");
        run(1000);
        // Nothing loads, not even the facebook unit listed after them, and the step index is back
        // at 0 for the next round.
        assertFalse(printed().contains("OnInterstitialLoaded"));
        assertEquals(0, ads.interstitialRequestIndex);
    }
}
