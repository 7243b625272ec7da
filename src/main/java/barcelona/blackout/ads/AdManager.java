/*
 * Runs ad loading and display for a Unity game across several ad SDKs, driven by settings read
 * from Android resources and by JSON unit lists fetched from an HTTP endpoint. The constructor
 * reads the settings, builds the default units, initializes the SDKs and starts one ad format,
 * either at once or after a first-session delay. Interstitial, banner and rewarded ads each follow
 * the same cycle: request a list of units from the server, try them in order (a waterfall), fall
 * back to the default unit on a bad response, report a successful load back to the server, and
 * retry or refresh on a timer. Starting or finishing one format starts the others through the
 * guarded Initiate methods, so each format begins at most once per instance. State is shared
 * through the loaded unit fields, which block new requests while set, and through the per-format
 * lists, indices and impression counters.
 */
package barcelona.blackout.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import barcelona.blackout.android.BlackoutManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubLifecycleManager;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager
{
    /**
     * Set by the constructor, so it points at the most recently built manager; InitializeMopub
     * reaches the activity through it.
     */
    public static AdManager instance;
    public Activity unityActivity;

    BlackoutManager blackoutManager;
    Resources res;

    Timer timer;

    /**
     * Copied from the manager at construction; while true, each format starts only if its matching
     * first-session flag is set.
     */
    boolean isFirstLaunch;

    //MOPUB
    String unityGameObject = "AdManager";
    /**
     * Becomes true only once the MoPub initialization listener fires.
     */
    boolean mopubInitiated = false;

    //INTERSTITIAL
    String endPoint;
    public String admobPrefix;
    /**
     * Minimum number of seconds between two interstitial shows, compared against wall-clock
     * seconds in ShowInterstitial.
     */
    Long capping;
    /**
     * Wall-clock seconds of the last interstitial show attempt.
     */
    Long lastInterstitialTime;
    /**
     * On a later launch, starts rewarded first instead of interstitial, but only when a default
     * rewarded unit exists.
     */
    boolean prioritizeRewarded;
    boolean bannerAlwaysVisible;
    /**
     * While true, RequestBanner polls every 3 seconds instead of sending a request; ShowBanner and
     * HideBanner flip it.
     */
    public boolean bannerHidden;

    /**
     * The three first-session flags are read only on first launch; otherwise they stay false and
     * are not consulted because isFirstLaunch is false.
     */
    boolean interstitialOnFirstSession;
    boolean bannerOnFirstSession;
    boolean rewardedOnFirstSession;

    /**
     * Makes InitiateInterstitial start the interstitial cycle at most once.
     */
    boolean interstitialInitiated = false;

    /**
     * Waterfall of units from the last server response, tried in order starting at
     * interstitialRequestIndex.
     */
    List<Interstitial> interstitialRequest = new ArrayList<Interstitial>();
    int interstitialRequestIndex;
    /**
     * Incremented before each server request and sent as the "i" parameter, also on load reports
     * and click reports.
     */
    int interstitialImpression = 0;

    Interstitial defaultInterstitial;

    /**
     * Non-null while a unit has loaded and not yet been cleared by ScheduleInterstitial;
     * RequestInterstitial does nothing while it is set.
     */
    Interstitial loadedInterstitial;
    /**
     * Created on first use and reused for every 20-second retry.
     */
    Timer interstitialTimer;

    //BANNER
    boolean bannerInitiated = false;

    /**
     * Banner waterfall, its current position and request counter, used the same way as the
     * interstitial fields.
     */
    List<Banner> bannerRequest = new ArrayList<Banner>();
    int bannerRequestIndex;
    int bannerImpression = 0;

    Banner defaultBanner;

    /**
     * The banner currently shown or ready; cleared by the refresh task in ScheduleBanner.
     */
    Banner loadedBanner;
    Timer bannerTimer;

    //REWARDED
    boolean hasRewarded;
    boolean rewardedInitiated = false;

    /**
     * Rewarded waterfall, its current position and request counter, used the same way as the
     * interstitial fields.
     */
    List<Rewarded> rewardedRequest = new ArrayList<Rewarded>();
    int rewardedRequestIndex;
    int rewardedImpression = 0;

    Rewarded defaultRewarded;

    Rewarded loadedRewarded;
    Timer rewardedTimer;

    /**
     * Settings and default units are loaded before any SDK or request starts, because the fallback
     * paths send the default units.
     */
    public AdManager(final BlackoutManager blackoutManager)
    {
        instance = this;

        this.blackoutManager = blackoutManager;

        unityActivity = blackoutManager.unityActivity;
        res = unityActivity.getResources();

        isFirstLaunch = blackoutManager.isFirstLaunch;

        endPoint = GetStringFromXML("adEndPoint");
        admobPrefix = GetStringFromXML("admobPrefix");
        // Resource integer widened to Long for the capping arithmetic.
        capping = new Long(GetIntegerFromXML("capping"));
        // Backdating by one cap lets the first loaded interstitial show at once: with capping 60
        // and now 1000, the value is 940, and 1000 - 940 = 60 is not below 60.
        lastInterstitialTime = (System.currentTimeMillis() / 1000) - capping;
        prioritizeRewarded = GetBooleanFromXML("prioritizeRewarded");

        bannerAlwaysVisible = GetBooleanFromXML("bannerAlwaysVisible");
        // A banner that is not always visible starts hidden, so banner requests wait until
        // ShowBanner is called.
        bannerHidden = !bannerAlwaysVisible;

        SetDefaultAdunits();

        InitializeMopub();

        if (isFirstLaunch)
        {
            // First launch: SDK setup and the first ad are delayed, and only the format chosen by
            // these flags starts here.
            interstitialOnFirstSession = GetBooleanFromXML("interstitialOnFirstSession");
            bannerOnFirstSession = GetBooleanFromXML("bannerOnFirstSession");
            rewardedOnFirstSession = GetBooleanFromXML("rewardedOnFirstSession");

            int adDelayFirstSession = GetIntegerFromXML("adDelayFirstSession");

            // This timer field is also used by RequestBanner's 3-second polling; the task cancels
            // and nulls it, so a later poll creates a fresh one.
            timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    InitializeAdmob();
                    InitializeFacebookAdNetwork();
                    InitializeIronSource();

                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }

                    // Only one format starts here, in priority order interstitial, rewarded,
                    // banner; the others can start later from load, failure or close paths through
                    // the Initiate methods, which still check their own first-session flags.
                    if (interstitialOnFirstSession)
                    {
                        InitiateInterstitial();
                    }
                    else if (rewardedOnFirstSession)
                    {
                        InitiateRewarded();
                    }
                    else if (bannerOnFirstSession)
                    {
                        InitiateBanner();
                    }
                }
            };

            // The resource holds seconds, so a value of 5 schedules the task 5000 ms later.
            timer.schedule(task, adDelayFirstSession * 1000);
        }
        else
        {
            InitializeAdmob();
            InitializeFacebookAdNetwork();
            InitializeIronSource();

            // Later launches start SDKs immediately and begin with rewarded or interstitial.
            if (hasRewarded && prioritizeRewarded)
            {
                InitiateRewarded();
            }
            else
            {
                InitiateInterstitial();
            }
        }
    }

    /**
     * Looks up a resource by name at runtime; getIdentifier returns 0 for an unknown name, and
     * getString then throws Resources.NotFoundException, so each named resource must exist.
     */
    String GetStringFromXML(String xmlValue)
    {
        int id = res.getIdentifier(xmlValue, "string", unityActivity.getPackageName());
        return res.getString(id);
    }

    Integer GetIntegerFromXML(String xmlValue)
    {
        int id = res.getIdentifier(xmlValue, "integer", unityActivity.getPackageName());
        return res.getInteger(id);
    }

    Boolean GetBooleanFromXML(String xmlValue)
    {
        int id = res.getIdentifier(xmlValue, "bool", unityActivity.getPackageName());
        return res.getBoolean(id);
    }

    void InitializeAdmob()
    {
        MobileAds.initialize(unityActivity);
    }

    void InitializeFacebookAdNetwork()
    {
        AudienceNetworkInitializeHelper.initialize(unityActivity);
    }

    /**
     * Reads the IronSource app key from the manifest meta-data, initializes IronSource for
     * interstitials only, and forwards activity pause and resume to it; if the package lookup
     * fails, the exception is swallowed and IronSource stays uninitialized.
     */
    void InitializeIronSource()
    {
        try
        {
            String appKey = unityActivity.getPackageManager().getApplicationInfo(unityActivity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ironsource.sdk.key");

            IronSource.setMediationType("BlackoutAds");

            // The user id is set only when the manager has a non-empty id.
            if (blackoutManager.blackout_id != null && !blackoutManager.blackout_id.isEmpty())
            {
                IronSource.setUserId(blackoutManager.blackout_id);
            }

            IronSource.initISDemandOnly(unityActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL);//INTERSTITIAL

            IronSource.setConsent(true);

            // Pause and resume reach IronSource through MoPub's lifecycle manager; every other
            // lifecycle event is ignored.
            MoPubLifecycleManager.getInstance(unityActivity).addLifecycleListener(new LifecycleListener()
            {
                @Override
                public void onCreate(Activity activity){}

                @Override
                public void onStart(Activity activity){}

                @Override
                public void onStop(Activity activity){}

                @Override
                public void onDestroy(Activity activity){}

                @Override
                public void onRestart(Activity activity){}

                @Override
                public void onBackPressed(Activity activity){}

                @Override
                public void onPause(Activity activity)
                {
                    IronSource.onPause(activity);
                }

                @Override
                public void onResume(Activity activity)
                {
                    IronSource.onResume(activity);
                }
            });
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }
    }

    /**
     * Skips MoPub entirely when no default MoPub id is configured; otherwise initializes the SDK
     * on the UI thread with logging off.
     */
    void InitializeMopub()
    {
        final String defaultMopubId = GetStringFromXML("defaultMopubId");

        if (defaultMopubId.isEmpty())
        {
            return;
        }

        instance.unityActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(defaultMopubId).withLogLevel(MoPubLog.LogLevel.NONE).withLegitimateInterestAllowed(true).build();
                MoPub.initializeSdk(unityActivity, sdkConfiguration, MopubInitSdkListener());
            }
        });
    }

    /**
     * When initialization finishes, marks MoPub ready and asks Unity to show GDPR consent if MoPub
     * reports that GDPR applies.
     */
    private SdkInitializationListener MopubInitSdkListener()
    {
        return new SdkInitializationListener()
        {
            @Override
            public void onInitializationFinished()
            {
                mopubInitiated = true;

                PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                // gdprApplies returns a Boolean that may be null, so it is checked before it is
                // unboxed.
                if (personalInfoManager != null && personalInfoManager.gdprApplies() != null && personalInfoManager.gdprApplies())
                {
                    // Sends to the manager's Unity game object, not to this class's
                    // unityGameObject field.
                    UnityPlayer.UnitySendMessage(blackoutManager.unityGameObject, "ShowGDPRConsent", "");
                }
            }
        };
    }

    /**
     * Builds the fallback units from resources; the default banner refreshes every 40 seconds,
     * giving ScheduleBanner(40000).
     */
    void SetDefaultAdunits()
    {
        this.defaultBanner = new AdManager.Banner();
        this.defaultBanner.id = GetStringFromXML("defaultBannerId");
        this.defaultBanner.network = StringToNetwork(GetStringFromXML("defaultBannerNetwork"));
        this.defaultBanner.secondsAlive = 40;

        this.defaultInterstitial = new AdManager.Interstitial();
        this.defaultInterstitial.id = GetStringFromXML("defaultInterstitialId");
        this.defaultInterstitial.network = StringToNetwork(GetStringFromXML("defaultInterstitialNetwork"));

        String rewardedId = GetStringFromXML("defaultRewardedId");

        if (!rewardedId.isEmpty())
        {
            hasRewarded = true;

            this.defaultRewarded = new AdManager.Rewarded();
            this.defaultRewarded.id = rewardedId;
            this.defaultRewarded.network = StringToNetwork(GetStringFromXML("defaultRewardedNetwork"));
        }
    }

    /**
     * Case-insensitive match against the enum names: "ADMOB" gives Admob, and an unmatched string
     * such as "other" gives None.
     */
    AdManager.Network StringToNetwork(String network)
    {
        for (AdManager.Network n : AdManager.Network.values())
        {
            if (n.toString().toLowerCase().equals(network.toLowerCase()))
            {
                return n;
            }
        }

        return Network.None;
    }

    /**
     * Produces the lowercase form used in URLs, the inverse of StringToNetwork for the named
     * networks.
     */
    String NetworkToString(AdManager.Network network)
    {
        return network.toString().toLowerCase();
    }

    //INTERSTITIAL (FULL SCREEN)----------------------------------------------------------------------------------------------------------------------
    void RequestInterstitial()
    {
        // A loaded but unshown interstitial blocks new requests until ScheduleInterstitial clears
        // it.
        if (this.loadedInterstitial != null)
        {
            return;
        }

        interstitialImpression++;

        // The URL is endPoint followed by "request_interstitial?i=3" for the third request, then
        // the shared query parameters.
        String url = endPoint + "request_interstitial?i=" + interstitialImpression;
        url = url + AppendGlobalDataToURL();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // A valid JSON array restarts the waterfall from its first entry; malformed JSON
                // or a network error sends the default unit directly, without touching the list or
                // index.
                try
                {
                    JSONArray array = new JSONArray(response);
                    BuildInterstitialRequest(array);
                    NewInterstitialNetworkCall();
                }
                catch (JSONException e)
                {
                    DefaultInterstitialRequest();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DefaultInterstitialRequest();
            }
        });

        this.blackoutManager.queue.add(stringRequest);
    }

    /**
     * Builds the query suffix shared by all requests: game, user, session, app version, country,
     * the supported networks and the OS release.
     */
    String AppendGlobalDataToURL()
    {
        String url = "&g=" + this.blackoutManager.game;
        url += "&u=" + this.blackoutManager.blackout_id;
        url += "&s=" + this.blackoutManager.session;
        url += "&v=" + this.blackoutManager.appVersion;
        url += "&c=" + this.blackoutManager.countryCode;

        // The count puts commas only between names, giving
        // "admob,facebook,mopub,applovin,ironsource" in enum order, with None left out.
        int count = 0;
        url += "&n=";
        for (Network network : Network.values())
        {
            if (network != Network.None)
            {
                if (count > 0)
                {
                    url += ",";
                }

                count++;

                url += network.toString().toLowerCase();
            }
        }

        url += "&os=" + Build.VERSION.RELEASE;

        return url;
    }

    /**
     * Replaces the interstitial waterfall from a server array of objects with "n" (network) and
     * "i" (unit id). The first entry that is not an object or lacks a field adds the default unit
     * and stops, keeping the earlier entries: for [{n:admob,i:a},{n:other,i:b},{i:c}] the list
     * becomes [admob/a, default].
     */
    void BuildInterstitialRequest(JSONArray array)
    {
        interstitialRequestIndex = 0;
        interstitialRequest.clear();

        final int arrayLength = array.length();

        for (int i = 0; i < arrayLength; i++)
        {
            try
            {
                JSONObject object = array.getJSONObject(i);

                try
                {
                    AdManager.Interstitial interstitial = new AdManager.Interstitial();
                    interstitial.network = StringToNetwork(object.getString("n"));
                    interstitial.id = object.getString("i");

                    // Entries whose network name matches no enum value are dropped.
                    if (interstitial.network != AdManager.Network.None)
                    {
                        interstitialRequest.add(interstitial);
                    }
                }
                catch (JSONException e)
                {
                    interstitialRequest.add(this.defaultInterstitial);
                    break;
                }
            }
            catch (JSONException e)
            {
                interstitialRequest.add(this.defaultInterstitial);
                break;
            }
        }

        // An empty array from the server, or one whose every entry was dropped, falls back to
        // the default interstitial as the only entry.
        if (interstitialRequest.isEmpty())
        {
            interstitialRequest.add(this.defaultInterstitial);
        }
    }

    void DefaultInterstitialRequest()
    {
        SendInterstitialToNetwork(this.defaultInterstitial);
    }

    /**
     * Stops the waterfall quietly if the index has run past the list.
     */
    void NewInterstitialNetworkCall()
    {
        if (interstitialRequestIndex >= interstitialRequest.size())
        {
            return;
        }

        Interstitial interstitial = interstitialRequest.get(interstitialRequestIndex);

        SendInterstitialToNetwork(interstitial);
    }

    /**
     * Dispatches a unit to its network's loader; MoPub units construct a MopubInterstitial instead
     * of calling a static Request, and a unit whose network is None matches no branch, so nothing
     * is sent.
     */
    void SendInterstitialToNetwork(Interstitial interstitial)
    {
        if (interstitial.network == Network.Admob)
        {
            AdmobInterstitial.Request(interstitial);
        }
        else if (interstitial.network == Network.Facebook)
        {
            FacebookInterstitial.Request(interstitial);
        }
        else if (interstitial.network == Network.Mopub)
        {
            new MopubInterstitial(interstitial);
        }
        else if (interstitial.network == Network.AppLovin)
        {
            AppLovinInterstitial.Request(interstitial);
        }
        else if (interstitial.network == Network.IronSource)
        {
            IronSourceInterstitial.Request(interstitial);
        }
    }

    /**
     * A failure of the default unit ends this cycle with a 20-second retry. Any other failure
     * advances to the next entry, and running off the end also retries: with three entries, a
     * failure at index 2 makes the index 3 and schedules a retry. A server entry equal to the
     * default counts as the default and also ends the cycle.
     */
    void OnInterstitialFailedToLoad(Interstitial interstitial)
    {
        if (IsDefaultInterstitial(interstitial))
        {
            ScheduleInterstitial();
            return;
        }

        interstitialRequestIndex++;

        if (interstitialRequestIndex < interstitialRequest.size())
        {
            NewInterstitialNetworkCall();
        }
        else
        {
            ScheduleInterstitial();
        }
    }

    /**
     * Matches by network and id rather than by object, so a server entry with the default's values
     * counts as the default; null is never the default.
     */
    Boolean IsDefaultInterstitial(Interstitial interstitial)
    {
        if (interstitial == null)
        {
            return false;
        }

        return (interstitial.network == this.defaultInterstitial.network && interstitial.id.equals(this.defaultInterstitial.id));
    }

    /**
     * Starts banner and rewarded if they have not begun, tears down the Facebook and MoPub
     * interstitial objects, and clears loadedInterstitial so the request 20 seconds later is not
     * blocked.
     */
    void ScheduleInterstitial()
    {
        InitiateBanner();
        InitiateRewarded();

        FacebookInterstitial.Destroy();

        if (loadedInterstitial != null && loadedInterstitial.mopubInterstitial != null)
        {
            loadedInterstitial.mopubInterstitial.Destroy();
            loadedInterstitial.mopubInterstitial = null;
        }

        loadedInterstitial = null;

        if (interstitialTimer == null)
        {
            interstitialTimer = new Timer();
        }

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                RequestInterstitial();
            }
        };

        interstitialTimer.schedule(task, 20000);
    }

    /**
     * Stores the unit so ShowInterstitial can use it, reports the load, starts the other formats
     * if not yet started, and notifies Unity.
     */
    void OnInterstitialLoaded(Interstitial interstitial)
    {
        loadedInterstitial = interstitial;

        SendInterstitialRequestData(interstitial);

        InitiateBanner();
        InitiateRewarded();

        // Addressed to the Unity object named "AdManager", the same value as the unityGameObject
        // field.
        UnityPlayer.UnitySendMessage("AdManager", "OnInterstitialLoaded", "");
    }

    void OnInterstitialClosed()
    {
        ScheduleInterstitial();
    }

    void OnInterstitialClicked(Interstitial interstitial)
    {
        // Reports the click with the current impression counter, which matches the request that
        // loaded this unit unless a newer request has started.
        blackoutManager.SendAdClick("interstitial", NetworkToString(interstitial.network), interstitial.id, interstitialImpression);
    }

    /**
     * Reports which server unit filled the request; loads of the default unit are not reported,
     * and the response and errors are ignored.
     */
    void SendInterstitialRequestData(Interstitial interstitial)
    {
        if (interstitial == null || IsDefaultInterstitial(interstitial))
        {
            return;
        }

        String url = endPoint + "end_interstitial_request?i=" + interstitialImpression;
        url = url + AppendGlobalDataToURL();

        url = url + "&fi=" + interstitial.id;
        url = url + "&fn=" + NetworkToString(interstitial.network);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });

        this.blackoutManager.queue.add(stringRequest);
    }

    //HELPER--------------------------------------------------------------------------------------------------------------------------------------
    public void ShowInterstitial()
    {
        if (loadedInterstitial == null)
        {
            return;
        }

        if ((System.currentTimeMillis() / 1000) - lastInterstitialTime < capping)
        {
            return;
        }

        lastInterstitialTime = System.currentTimeMillis() / 1000;

        if (loadedInterstitial.network == Network.Admob)
        {
            AdmobInterstitial.Show();
        }
        else if (loadedInterstitial.network == Network.Facebook)
        {
            FacebookInterstitial.Show();
        }
        else if (loadedInterstitial.network == Network.AppLovin)
        {
            AppLovinInterstitial.Show();
        }
        else if (loadedInterstitial.network == Network.IronSource)
        {
            IronSourceInterstitial.Show();
        }
        else if (loadedInterstitial.network == Network.Mopub && loadedInterstitial.mopubInterstitial != null)
        {
            loadedInterstitial.mopubInterstitial.Show();
        }
        else
        {
            // Resets the cap so the next loaded unit can show at once, then restarts the cycle.
            lastInterstitialTime = (System.currentTimeMillis() / 1000) - capping;
            ScheduleInterstitial(); //This should never happen, but if happens this is a safe way to start again.
        }
    }

    /**
     * Starts the banner cycle at most once per instance, and on first launch only if the
     * first-session banner flag is set.
     */
    void InitiateBanner()
    {
        if (isFirstLaunch && !bannerOnFirstSession)
        {
            return;
        }

        if (bannerInitiated)
        {
            return;
        }

        bannerInitiated = true;

        RequestBanner();
    }

    /**
     * Starts the rewarded cycle at most once, only when a default rewarded unit exists, and on
     * first launch only if allowed.
     */
    void InitiateRewarded()
    {
        if (!hasRewarded)
        {
            return;
        }

        if (isFirstLaunch && !rewardedOnFirstSession)
        {
            return;
        }

        if (rewardedInitiated)
        {
            return;
        }

        rewardedInitiated = true;

        RequestRewarded();
    }

    /**
     * Starts the interstitial cycle at most once, and on first launch only if allowed.
     */
    void InitiateInterstitial()
    {
        if (isFirstLaunch && !interstitialOnFirstSession)
        {
            return;
        }

        if (interstitialInitiated)
        {
            return;
        }

        interstitialInitiated = true;

        RequestInterstitial();
    }

    //BANNER (BANNER)----------------------------------------------------------------------------------------------------------------------
    public void RequestBanner()
    {
        // Does nothing while a banner is loaded; the refresh task in ScheduleBanner clears it
        // before calling here.
        if (loadedBanner != null)
        {
            return;
        }

        // In the background the request is deferred by setting a flag on the manager rather than
        // being retried here.
        if (blackoutManager.appInBackground)
        {
            blackoutManager.requestBannerWhenForegrounded = true;
            return;
        }
        else if (bannerHidden)
        {
            // While hidden, this re-checks every 3 seconds, and each check schedules the next
            // until the banner is shown or the app goes to the background.
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    RequestBanner();
                }
            };

            if (timer == null)
            {
                timer = new Timer();
            }

            timer.schedule(task, 3000);

            return;
        }

        // Same request and fallback pattern as RequestInterstitial, using the banner endpoint and
        // counter.
        bannerImpression++;

        String url = endPoint + "request_banner?i=" + bannerImpression;
        url = url + AppendGlobalDataToURL();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONArray array = new JSONArray(response);
                    BuildBannerRequest(array);
                    NewBannerNetworkCall();
                }
                catch (JSONException e)
                {
                    DefaultBannerRequest();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DefaultBannerRequest();
            }
        });

        blackoutManager.queue.add(stringRequest);
    }

    /**
     * Same parsing rules as the interstitial list, except each entry also needs an integer "s" for
     * the seconds the banner stays up; an entry without it adds the default banner and stops.
     */
    void BuildBannerRequest(JSONArray array)
    {
        bannerRequestIndex = 0;
        bannerRequest.clear();

        final int arrayLength = array.length();

        for (int i = 0; i < arrayLength; i++)
        {
            try
            {
                JSONObject object = array.getJSONObject(i);

                try
                {
                    AdManager.Banner banner = new AdManager.Banner();
                    banner.network = StringToNetwork(object.getString("n"));
                    banner.id = object.getString("i");
                    banner.secondsAlive = object.getInt("s");

                    if (banner.network != AdManager.Network.None)
                    {
                        bannerRequest.add(banner);
                    }
                }
                catch (JSONException e)
                {
                    bannerRequest.add(this.defaultBanner);
                    break;
                }
            }
            catch (JSONException e)
            {
                bannerRequest.add(this.defaultBanner);
                break;
            }
        }

        if (bannerRequest.isEmpty())
        {
            bannerRequest.add(this.defaultBanner);
        }
    }

    void NewBannerNetworkCall()
    {
        if (bannerRequestIndex >= bannerRequest.size())
        {
            return;
        }

        Banner banner = bannerRequest.get(bannerRequestIndex);

        SendBannerToNetwork(banner);
    }

    void DefaultBannerRequest()
    {
        SendBannerToNetwork(this.defaultBanner);
    }

    /**
     * Only Admob and Mopub serve banners; a unit of another network fails, so the waterfall moves
     * on.
     */
    void SendBannerToNetwork(Banner banner)
    {
        if (banner.network == Network.Admob)
        {
            new AdmobBanner(this, unityActivity, banner);
        }
        else if (banner.network == Network.Mopub)
        {
            new MopubBanner(this, unityActivity, banner);
        }
        else
        {
            OnBannerFailedToLoad(banner);
        }
    }

    /**
     * Destroys any partly created banner view before moving on, then follows the interstitial
     * failure rules with a 20-second retry.
     */
    void OnBannerFailedToLoad(Banner banner)
    {
        if (banner.network == Network.Admob && banner.admobBanner != null)
        {
            banner.admobBanner.destroy();
            banner.admobBanner = null;
        }

        if (banner.network == Network.Mopub && banner.mopubBanner != null)
        {
            banner.mopubBanner.destroy();
            banner.mopubBanner = null;
        }

        if (IsDefaultBanner(banner))
        {
            ScheduleBanner(20000);
            return;
        }

        bannerRequestIndex++;

        if (bannerRequestIndex < bannerRequest.size())
        {
            NewBannerNetworkCall();
        }
        else
        {
            ScheduleBanner(20000);
        }
    }

    Boolean IsDefaultBanner(Banner banner)
    {
        if (banner == null)
        {
            return false;
        }

        return (banner.network == this.defaultBanner.network && banner.id.equals(this.defaultBanner.id));
    }

    /**
     * Any delay under 30000 ms becomes 20000: secondsAlive 25 gives 25000, which becomes 20000,
     * while the default 40 gives 40000, which is kept.
     */
    void ScheduleBanner(int milliseconds)
    {
        if (milliseconds < 30000)
        {
            milliseconds = 20000;
        }

        if (bannerTimer == null)
        {
            bannerTimer = new Timer();
        }

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // The refresh tears down the current banner view, clears loadedBanner so
                // RequestBanner is not blocked, and starts a new request.
                if (loadedBanner != null)
                {
                    if (loadedBanner.network == Network.Admob && loadedBanner.admobBanner != null)
                    {
                        loadedBanner.admobBanner.destroy();
                        loadedBanner.admobBanner = null;
                    }

                    if (loadedBanner.network == Network.Mopub && loadedBanner.mopubBanner != null)
                    {
                        loadedBanner.mopubBanner.destroy();
                        loadedBanner.mopubBanner = null;
                    }
                }

                loadedBanner = null;

                RequestBanner();
            }
        };

        bannerTimer.schedule(task, milliseconds);
    }

    /**
     * A loaded banner stays up for its secondsAlive and is then replaced; unlike the other
     * formats, a banner load does not start the other formats.
     */
    void OnBannerLoaded(Banner banner)
    {
        loadedBanner = banner;

        SendBannerRequestData(banner);

        int ms = banner.secondsAlive * 1000;

        ScheduleBanner(ms);
    }

    void OnBannerClicked(Banner banner)
    {
        blackoutManager.SendAdClick("banner", NetworkToString(banner.network), banner.id, bannerImpression);
    }

    /**
     * Reports which server banner unit filled the request; default banner loads are not reported.
     */
    void SendBannerRequestData(Banner banner)
    {
        if (banner == null || IsDefaultBanner(banner))
        {
            return;
        }

        String url = endPoint + "end_banner_request?i=" + bannerImpression;
        url = url + AppendGlobalDataToURL();

        url = url + "&fi=" + banner.id;
        url = url + "&fn=" + NetworkToString(banner.network);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });

        this.blackoutManager.queue.add(stringRequest);
    }

    //REWARDED (VIDEO)----------------------------------------------------------------------------------------------------------------------
    void RequestRewarded()
    {
        // Same request and fallback pattern as RequestInterstitial, using the rewarded endpoint
        // and counter.
        if (this.loadedRewarded != null)
        {
            return;
        }

        rewardedImpression++;

        String url = endPoint + "request_rewarded?i=" + rewardedImpression;
        url = url + AppendGlobalDataToURL();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONArray array = new JSONArray(response);
                    BuildRewardedRequest(array);
                    NewRewardedNetworkCall();
                }
                catch (JSONException e)
                {
                    DefaultRewardedRequest();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DefaultRewardedRequest();
            }
        });

        this.blackoutManager.queue.add(stringRequest);
    }

    /**
     * Same parsing rules as BuildInterstitialRequest, with the default rewarded unit as the
     * fallback.
     */
    void BuildRewardedRequest(JSONArray array)
    {
        rewardedRequestIndex = 0;
        rewardedRequest.clear();

        final int arrayLength = array.length();

        for (int i = 0; i < arrayLength; i++)
        {
            try
            {
                JSONObject object = array.getJSONObject(i);

                try
                {
                    AdManager.Rewarded rewarded = new AdManager.Rewarded();
                    rewarded.network = StringToNetwork(object.getString("n"));
                    rewarded.id = object.getString("i");

                    if (rewarded.network != AdManager.Network.None)
                    {
                        rewardedRequest.add(rewarded);
                    }
                }
                catch (JSONException e)
                {
                    rewardedRequest.add(this.defaultRewarded);
                    break;
                }
            }
            catch (JSONException e)
            {
                rewardedRequest.add(this.defaultRewarded);
                break;
            }
        }

        if (rewardedRequest.isEmpty())
        {
            rewardedRequest.add(this.defaultRewarded);
        }
    }

    void DefaultRewardedRequest()
    {
        SendRewardedToNetwork(this.defaultRewarded);
    }

    void NewRewardedNetworkCall()
    {
        if (rewardedRequestIndex >= rewardedRequest.size())
        {
            return;
        }

        Rewarded rewarded = rewardedRequest.get(rewardedRequestIndex);

        SendRewardedToNetwork(rewarded);
    }

    /**
     * Only Admob and Facebook serve rewarded ads; a unit of another network fails, so the
     * waterfall moves on.
     */
    void SendRewardedToNetwork(Rewarded rewarded)
    {
        if (rewarded.network == Network.Admob)
        {
            new AdmobRewarded(unityActivity, rewarded);
        }
        else if (rewarded.network == Network.Facebook)
        {
            FacebookRewarded.Request(unityActivity, rewarded);
        }
        else
        {
            OnRewardedFailedToLoad(rewarded);
        }
    }

    /**
     * Drops any AdMob rewarded object, then follows the interstitial failure rules; a null unit is
     * not the default, so it advances the index.
     */
    void OnRewardedFailedToLoad(Rewarded rewarded)
    {
        if (rewarded != null)
        {
            rewarded.admobRewarded = null;
        }

        if (IsDefaultRewarded(rewarded))
        {
            ScheduleRewarded();
            return;
        }

        rewardedRequestIndex++;

        if (rewardedRequestIndex < rewardedRequest.size())
        {
            NewRewardedNetworkCall();
        }
        else
        {
            ScheduleRewarded();
        }
    }

    Boolean IsDefaultRewarded(Rewarded rewarded)
    {
        if (rewarded == null)
        {
            return false;
        }

        return (rewarded.network == this.defaultRewarded.network && rewarded.id.equals(this.defaultRewarded.id));
    }

    /**
     * Starts banner and interstitial if not yet started, releases the AdMob and Facebook rewarded
     * objects, and clears loadedRewarded so the request 20 seconds later is not blocked.
     */
    void ScheduleRewarded()
    {
        InitiateBanner();
        InitiateInterstitial();

        if (loadedRewarded != null)
        {
            loadedRewarded.admobRewarded = null;
        }

        FacebookRewarded.Destroy();

        loadedRewarded = null;

        if (rewardedTimer == null)
        {
            rewardedTimer = new Timer();
        }

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                RequestRewarded();
            }
        };

        rewardedTimer.schedule(task, 20000);
    }

    /**
     * Stores the unit for ShowRewarded, reports the load, starts the other formats if needed, and
     * notifies Unity.
     */
    void OnRewardedLoaded(Rewarded rewarded)
    {
        loadedRewarded = rewarded;

        SendRewardedRequestData(rewarded);

        InitiateBanner();
        InitiateInterstitial();

        UnityPlayer.UnitySendMessage("AdManager", "OnRewardedLoaded", "");
    }

    /**
     * Closing tells Unity and starts the next rewarded cycle; completion is reported separately
     * through OnRewardeCompleted.
     */
    void OnRewardedClosed()
    {
        UnityPlayer.UnitySendMessage("AdManager", "OnRewardedClosed", "");

        ScheduleRewarded();
    }

    void OnRewardedClicked(Rewarded rewarded)
    {
        this.blackoutManager.SendAdClick("rewarded", NetworkToString(rewarded.network), rewarded.id, rewardedImpression);
    }

    void SendRewardedRequestData(Rewarded rewarded)
    {
        if (rewarded == null || IsDefaultRewarded(rewarded))
        {
            return;
        }

        String url = endPoint + "end_rewarded_request?i=" + rewardedImpression;
        url = url + AppendGlobalDataToURL();

        url = url + "&fi=" + rewarded.id;
        url = url + "&fn=" + NetworkToString(rewarded.network);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        });

        this.blackoutManager.queue.add(stringRequest);
    }

    //HELPER---------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void ShowRewarded()
    {
        // Rewarded ads have no cap; loadedRewarded stays set until the ad closes and
        // ScheduleRewarded runs.
        if (loadedRewarded == null)
        {
            return;
        }

        if (loadedRewarded.network == Network.Admob && loadedRewarded.admobRewarded != null)
        {
            loadedRewarded.admobRewarded.Show();
        }
        else if (loadedRewarded.network == Network.Facebook)
        {
            FacebookRewarded.Show();
        }
        else
        {
            ScheduleRewarded(); //This should never happen, but if happens this is a safe way to start again.
        }
    }

    /**
     * Sends to the object named by unityGameObject with "success" as the argument.
     */
    public void OnRewardeCompleted()
    {
        UnityPlayer.UnitySendMessage(unityGameObject, "OnRewardedCompleted", "success");
    }

    /**
     * Clearing the hidden flag lets the next 3-second poll in RequestBanner send a request when no
     * banner is loaded yet.
     */
    public void ShowBanner()
    {
        bannerHidden = false;

        if (loadedBanner != null)
        {
            if (loadedBanner.network == Network.Admob && loadedBanner.admobBanner != null)
            {
                loadedBanner.admobBanner.show();
            }

            if (loadedBanner.network == Network.Mopub && loadedBanner.mopubBanner != null)
            {
                loadedBanner.mopubBanner.show();
            }
        }
    }

    /**
     * A hidden banner keeps its refresh timer; at refresh it is destroyed, and RequestBanner then
     * polls until ShowBanner is called.
     */
    public void HideBanner()
    {
        bannerHidden = true;

        if (loadedBanner != null)
        {
            if (loadedBanner.network == Network.Admob && loadedBanner.admobBanner != null)
            {
                loadedBanner.admobBanner.hide();
            }

            if (loadedBanner.network == Network.Mopub && loadedBanner.mopubBanner != null)
            {
                loadedBanner.mopubBanner.hide();
            }
        }
    }

    //CLASSES-------------------------------------------------------------------------------------------------------------------
    enum Network
    {
        Admob,
        Facebook,
        Mopub,
        AppLovin,
        IronSource,
        None
    }

    /**
     * An interstitial unit from the server list or the defaults; mopubInterstitial holds its MoPub
     * object, which ScheduleInterstitial destroys and clears.
     */
    class Interstitial
    {
        Network network;
        String id;
        MopubInterstitial mopubInterstitial;
    }

    /**
     * A banner unit; secondsAlive comes from "s" or is 40 for the default, and the view references
     * are destroyed and nulled on failure or refresh.
     */
    class Banner
    {
        Network network;
        String id;
        int secondsAlive;
        AdmobBanner admobBanner;
        MopubBanner mopubBanner;
    }

    /**
     * A rewarded unit; admobRewarded holds the AdMob object that ShowRewarded uses, cleared on
     * failure and when a new cycle is scheduled.
     */
    class Rewarded
    {
        Network network;
        String id;
        AdmobRewarded admobRewarded;
    }
}
