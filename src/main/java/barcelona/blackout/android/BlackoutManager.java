/*
 * Connects a Unity game to a backend over HTTP GET requests. On construction it increments a
 * stored session counter and reads the advertising id on a background thread. It then either
 * registers a new user through GetBlackoutId or reports a session for the cached id through
 * SendNewSession, and creates the ad manager. Replies from either request can update the stored
 * id, the last day, the country code and one analytics user property, and then start the push
 * token upload in GetFCMToken. Failed registration and session requests share one retry counter
 * and one Timer, which any successful reply cancels. Process lifecycle callbacks track
 * backgrounding and restart the app after more than ten minutes away, while the public methods
 * pass ad and analytics calls through once the ad manager and id exist.
 */
package barcelona.blackout.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import barcelona.blackout.ads.AdManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackoutManager  implements LifecycleObserver {
	/**
	 * Base URL for every request. The system property of that name overrides the built-in default,
	 * and request paths are appended directly, so the value must end with a slash.
	 */
	String endPoint = System.getProperty("blackout.endPoint", "https://live.studio-backend.example/");
	public String unityGameObject = "BlackoutManager";
    public int session;
	public String blackout_id,game,appVersion,countryCode,osVersion;
	String idfa;
	boolean isLAT;
	public boolean isFirstLaunch;
	String userAgent;
	/**
	 * lastAdtype and lastImpressionId remember the latest reported ad click so SendAdClick can
	 * drop repeats.
	 */
	String lastAdtype;
	int lastImpressionId;
	/**
	 * Shared by GetBlackoutId and SendNewSession, so each failure of either adds one. Retries stop
	 * once the count passes maxRetry (20), and the n-th retry waits n+3 seconds: 4 s for the
	 * first, 23 s for the twentieth.
	 */
	int retryCount = 0;
	int maxRetry = 20;
	/**
	 * Holds pending retry tasks. CancelTimer cancels it and sets it to null, and the error
	 * handlers create a fresh Timer when it is null, because a cancelled Timer cannot schedule
	 * again.
	 */
	Timer timer;
	/**
	 * Field initializers run in order before the constructor body, so UnityPlayer.currentActivity
	 * must already be set when this class is built. unityActivity has to stay declared above queue
	 * and sharedPreferences, which read it.
	 */
	public Activity unityActivity = UnityPlayer.currentActivity;
	public RequestQueue queue = VolleyManager.getInstance(unityActivity).getRequestQueue();
	AdManager adManager;
	
	FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Cleared whenever the app goes to the background, so only a request made while the app is
	 * backgrounded leads to a banner request on the next return.
	 */
	public boolean requestBannerWhenForegrounded;
	public boolean appInBackground;
    Date startSessionTime;
    Date lastBackgroundedTime;
    
    /**
     * Class name that LocalNotificationLauncher starts when a notification is tapped.
     */
    public static String mainActivity = "com.google.firebase.MessagingUnityPlayerActivity";
    
    public SharedPreferences sharedPreferences = unityActivity.getSharedPreferences("blackout", Context.MODE_PRIVATE);

	public BlackoutManager() {
		String package_name = unityActivity.getPackageName();
		// Takes the third dot-separated segment of the package name, lowercased, so
		// com.studio.Puzzle gives puzzle. A package name with fewer than three segments throws
		// here.
		game = package_name.split("\\.")[2].toLowerCase();
		countryCode = GetNetworkCountryCode();
		// Also sets appVersion and osVersion, which every request URL built later reads.
		BuildUserAgent(package_name);
		timer = new Timer();
		// Runs synchronously, so session already holds the incremented count before any request is
		// built.
		SetSession();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(unityActivity);
		// Reading the advertising id blocks and must not run on the main thread. For that reason
		// it, and everything that depends on it (the id lookup, the first request and the ad
		// manager), runs on the AsyncTask pool.
		AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(unityActivity);
                    idfa = adInfo != null ? adInfo.getId() : "";
                    // No info object is treated like a failed lookup: no id, tracking limited.
                    isLAT = adInfo != null ? adInfo.isLimitAdTrackingEnabled() : true;
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
                    idfa = "";
                    isLAT = true;
                }

                // A stored id means a returning user, so the ad manager is created and a session
                // is reported right away. Otherwise the id is requested from the server; that call
                // returns at once, so the ad manager is created before the id arrives.
                if (GetCachedId()) {
                	isFirstLaunch = false;
                	InitiateAdManager();
                	SendNewSession();
                	mFirebaseAnalytics.setUserId(blackout_id);
                } else {
                	isFirstLaunch = true;
		        	GetBlackoutId();
		        	InitiateAdManager();
                }
            }
        });

        AppLovinSdk.initializeSdk(unityActivity);

        startSessionTime = new Date();
        // Registers the two @OnLifecycleEvent methods below for app-wide start and stop events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appInBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
    	// Records when the app left, so the next start event can measure how long it stayed away.
    	lastBackgroundedTime = new Date();
        appInBackground = true;
        requestBannerWhenForegrounded = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
    	appInBackground = false;
    	// The first ON_START comes before any ON_STOP, so there is no background time yet and
    	// nothing else happens.
    	if(lastBackgroundedTime == null) return;
    	// Counts whole seconds away. For example, 601 s restarts the app, while 600 s only
    	// requests a banner if one was asked for.
    	long seconds = (new Date().getTime() - lastBackgroundedTime.getTime()) / 1000;
    	if (seconds > 600) triggerRebirth(UnityPlayer.currentActivity);
        else if(requestBannerWhenForegrounded && adManager != null) adManager.RequestBanner();
    }

    // Restarts the app from its launch activity and ends the current process
    void triggerRebirth(Context context) {
    	PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        // Exits after the restart intent is sent, so the relaunched task starts in a new process.
        Runtime.getRuntime().exit(0);
    }

	/**
	 * Keeps a persistent launch counter under the key session: a stored 4 becomes 5, and a first
	 * launch stores 1. commit writes synchronously, so the count is saved before any request uses
	 * it.
	 */
	void SetSession() {
        session = sharedPreferences.getInt("session", 0);
        session += 1;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("session", session);
        editor.commit();
    }

    /**
     * Loads the stored id into blackout_id and reports whether one exists; an empty string counts
     * as absent.
     */
    boolean GetCachedId() {
    	blackout_id = sharedPreferences.getString("id", "");
    	return !blackout_id.isEmpty();
    }

    /**
     * Registers a new user. The query carries the already URL-encoded user agent and OS version,
     * the advertising id, and a limited-tracking flag of 1 or 0. Any reply cancels pending
     * retries, but only a JSON reply containing an id is acted on; any other reply is ignored.
     */
    public void GetBlackoutId() {
        String getUrl = endPoint + "newuser?g=" + this.game + "&v=" + appVersion + "&os=" + osVersion + "&idfa=" + idfa + "&l=" + (isLAT ? "1" : "0") + "&ua=" + userAgent + "&cc=" + countryCode;
        StringRequest stringRequestGet = new StringRequest(com.android.volley.Request.Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	try {
            		CancelTimer();
					JSONObject obj = new JSONObject(response);
					if (obj.has("id")) {
						blackout_id = obj.getString("id");
	    	        	SharedPreferences.Editor editor = sharedPreferences.edit();
				        editor.putString("id", blackout_id);
				        editor.commit();
				        mFirebaseAnalytics.setUserId(blackout_id);

				        if (obj.has("day")) {
				        	try {
					        	// The same editor is reused, and this second commit saves
					        	// last_day, which SendNewSession sends on later launches.
					        	editor.putString("last_day", obj.getString("day"));
				        		editor.commit();
				        	} catch (JSONException e) {
				        		//do nothing
				        	}
						}

						//use the server's country code when the device gave none
						if(countryCode.isEmpty() && obj.has("cc")) {
							try {
					        	countryCode = obj.getString("cc");
				        	} catch (JSONException e) {
				        		//do nothing
				        	}
						}

						if (obj.has("p")) {
							try {
								SetUserProperty(obj.getJSONArray("p"));
							} catch (JSONException e) {
				        		//do nothing
				        	}
						}
		            	// Runs only after an id has been received, because the token upload sends
		            	// the id.
		            	GetFCMToken();
					}
				} catch (JSONException e) {
    				//do nothing
    			}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	//retry on error
            	retryCount++;
                if (retryCount <= maxRetry) {
                    TimerTask retryTask = new TimerTask() {
                        public void run() {
                            GetBlackoutId();
                        }
                    };

                    if (timer == null) timer = new Timer();
                    // Each retry re-issues the whole request, which gets its own error handler and
                    // so can schedule the next retry.
                    timer.schedule(retryTask, (retryCount+3) * 1000);
                }
            }
        });
        // Volley itself does not retry here; all retries come from the Timer in the error handler.
        stringRequestGet.setRetryPolicy(defaultRetryPolicy);
        queue.add(stringRequestGet);
    }

    /**
     * Accepts only a two-element array [key, value]. The property is sent to analytics only when
     * it differs from the copy cached under up_ plus the key, so [tier, gold] is sent once and
     * then skipped while the cache still holds gold.
     */
    void SetUserProperty(JSONArray jsonArray) {
    	if (jsonArray.length() != 2 || mFirebaseAnalytics == null) return;
    	try {
    		String key = jsonArray.getString(0);
    		String value = jsonArray.getString(1);
    		String cache = sharedPreferences.getString("up_"+key, "");
    		if (!cache.equals(value)) {
    			mFirebaseAnalytics.setUserProperty(key, value);
    			SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("up_"+key, value);
				editor.commit();
    		}
    	} catch (JSONException e) {
    		//do nothing
    	}
    }

    void SendNewSession() {
    	String lastDay = sharedPreferences.getString("last_day", "");
    	// s is the stored session count and d is the last_day saved from earlier replies. tz is
    	// the UTC offset in whole hours by integer division of milliseconds, so 3600000 gives 1
    	// and 19800000 gives 5.
    	String getUrl = endPoint+"newsession?&g="+game+"&u="+blackout_id+"&v="+appVersion+"&s="+session+"&d="+lastDay+"&cc="+countryCode+"&tz="+Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis())/3600000);
        StringRequest stringRequestGet = new StringRequest(com.android.volley.Request.Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	// Cancelling first stops pending retries even when the reply cannot be parsed.
            	CancelTimer();
            	try {
					final JSONObject obj = new JSONObject(response);
					if (obj.has("id")) {
						try {
							SharedPreferences.Editor editor;
							// The server may return a different id, which then replaces the stored
							// one.
							blackout_id = obj.getString("id");
							editor = sharedPreferences.edit();
							editor.putString("id", blackout_id);
							editor.commit();
						} catch (JSONException e) {
							//do nothing
						}
					}
					if (obj.has("day")) {
						try {
							String last_day = obj.getString("day");
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("last_day", last_day);
							editor.commit();
						} catch (JSONException e) {
							//do nothing
						}
					}
					//use the server's country code when the device gave none
					if(countryCode.isEmpty() && obj.has("cc")) {
						try {
				        	countryCode = obj.getString("cc");
			        	} catch (JSONException e) {
			        		//do nothing
			        	}
					}

					if (obj.has("p")) SetUserProperty(obj.getJSONArray("p"));

				} catch (JSONException e) {
    				//do nothing
    			}
	            // Sits outside the try, so any successful reply, parseable or not, leads to a
	            // token check.
	            GetFCMToken();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	//retry on error
            	retryCount++;
                if (retryCount <= maxRetry) {
                    TimerTask retryTask = new TimerTask() {
                        public void run() {
                            SendNewSession();
                        }
                    };

                    if (timer == null) timer = new Timer();
                    timer.schedule(retryTask, (retryCount+3) * 1000);
                }
            }
        });
        stringRequestGet.setRetryPolicy(defaultRetryPolicy);
    	queue.add(stringRequestGet);
    }

    /**
     * Does nothing when no Timer exists, as after an earlier success.
     */
    void CancelTimer() {
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }

    void GetFCMToken() {
    	// FirebaseInstanceId.getInstance throws IllegalStateException when no default Firebase app
    	// is set up; the catch below then skips the token step.
    	try {
    		if (FirebaseInstanceId.getInstance() == null) return;
    		FirebaseInstanceId.getInstance().getInstanceId()
	        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
	            @Override
	            public void onComplete(Task<InstanceIdResult> task) {
	                // A failed token fetch leaves the stored token untouched and sends nothing.
	                if (!task.isSuccessful()) return;
	                try {
	                	String token = task.getResult().getToken();
	        			String existing_token = sharedPreferences.getString("fcm", "");
	        			// The token is sent only when it differs from the stored one; it is saved
	        			// before the request and dropped again when the send fails, so a later
	        			// launch sends it again.
	        			if(existing_token.isEmpty() || !token.equals(existing_token)) {
	        				SharedPreferences.Editor editor = sharedPreferences.edit();
	        				editor.putString("fcm", token);
	        				editor.commit();
	                        String tz = Integer.toString(Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis())/3600000));
	        				// Sends the token with the id, the device language and the same
	        				// whole-hour offset that SendNewSession uses.
	        				String getUrl = endPoint+"fcm?&g="+game+"&t="+token+"&u="+blackout_id+"&l="+Locale.getDefault().getLanguage()+"&tz="+tz;
	        				StringRequest stringRequestGet = new StringRequest(com.android.volley.Request.Method.GET, getUrl, new Response.Listener<String>() {
								@Override
							    public void onResponse(String response) {}
	        				}, new Response.ErrorListener() {
			                    @Override
			                    public void onErrorResponse(VolleyError error) {
			                    	sharedPreferences.edit().remove("fcm").commit();
			                    }
			                });

			            	queue.add(stringRequestGet);
	        			}
	                } catch (NullPointerException e) {}
	            }
	        });
    	} catch (java.lang.IllegalStateException e) {}
    }

	public void SendAdClick(String adtype, String network, String location, int impressionId) {
		//prevent multiple adclick function calls from displaying 1 ad
		if(lastImpressionId == impressionId && Objects.equals(adtype, lastAdtype)) return;
		// With the checks above, two calls with (banner, 7) send only once, while (banner, 8) or
		// (interstitial, 7) send again.
		lastAdtype = adtype;
		lastImpressionId = impressionId;
		String getUrl = endPoint+"adclick?g="+game+"&v="+appVersion+"&os="+osVersion+"&idfa="+idfa+"&l="+(isLAT ? "1" : "0")+"&ua="+userAgent+"&u="+blackout_id+"&t="+adtype+"&n="+network+"&p="+location+"&cc="+countryCode;
		StringRequest stringRequestGet = new StringRequest(com.android.volley.Request.Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            	if (countryCode.isEmpty() && response.length() == 2) countryCode = response; //use the server's country code when the device gave none
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        queue.add(stringRequestGet);
        
        //log the ad event to Facebook and Firebase analytics
        if ("admob".equals(network) || "facebook".equals(network)) {
			// The logger is created on the first admob or facebook click and reused after that.
			if (logger == null) logger = AppEventsLogger.newLogger(unityActivity);
			if (logger != null) logger.logEvent("blackout_adevent");

			Bundle bundle = new Bundle();
	        bundle.putString("adtype", adtype);
	        mFirebaseAnalytics.logEvent("blackout_adevent", bundle);
		}
	}
	
	/**
	 * Created lazily in SendAdClick.
	 */
	AppEventsLogger logger;

	/**
	 * Upper-cases the ISO code of the registered network, so es becomes ES. A missing telephony
	 * service or any exception leaves it empty, which lets server replies fill it in later.
	 */
	String GetNetworkCountryCode() {
    	String ret = "";
    	try {
	    	TelephonyManager telephony = (TelephonyManager) unityActivity.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony == null) return ret;
			ret = telephony.getNetworkCountryIso().toUpperCase();
		} catch(Exception e) {}
		return ret;
	}
	
	/**
	 * Builds package/version (Android release; locale; model; Build/build id) and URL-encodes it
	 * so it can go straight into a query string. appVersion falls back to empty when the package
	 * info is not found.
	 */
	void BuildUserAgent(String package_name) {
		userAgent = package_name;
    	try {
    		appVersion = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		appVersion = "";
    	}
		userAgent += "/" + appVersion + " (Android " + Build.VERSION.RELEASE + "; " + getLocale() + "; " + Build.MODEL + "; Build/" + Build.ID + ")";

		try {
		    userAgent = URLEncoder.encode(userAgent, "UTF-8");
		} catch (UnsupportedEncodingException e) {}

		//string to be sent to server
		try {
		    osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
	}
	
	public static String getLocale() {
	    // Default locale as language_COUNTRY, such as en_US.
	    return Locale.getDefault().toString();
	}

	/**
	 * 10 s timeout, no Volley-level retries and a backoff multiplier of 1. As a field initializer
	 * it is set before the first request is built.
	 */
	public DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(10000, 0, 1.0f);
            
	/**
	 * Called from the constructor's background thread. Until then adManager is null, which the
	 * public ad methods below check.
	 */
	void InitiateAdManager() {
		adManager = new AdManager(this);
	}
	
	////////////////////////
    // Start admanager.. //
    //////////////////////
	
    public void ShowInterstitial() {
    	// Calls made before the ad manager exists are dropped, not queued.
    	if(adManager == null) return;
    	adManager.ShowInterstitial();
    }
    
    public void ShowBanner() {
        if(adManager == null) return;
        adManager.ShowBanner();
    }
    
    public void HideBanner() {
        if(adManager == null) return;
        adManager.HideBanner();
    }
    
    public void ShowRewarded() {
        if(adManager == null) return;
        adManager.ShowRewarded();
    }
    
    ////////////////////////////////////////
    // Start facebook deferred app link..//
    //////////////////////////////////////
    
    public void FBDeferredAppLink(final String data) {
    	if(data.isEmpty()) return;
    	
    	// Waits for the backend id: retries every 5 s with no upper limit, each wait on its own
    	// Timer that ends once it has fired.
    	if(blackout_id == null || blackout_id.isEmpty()) {
    		final Timer timer = new Timer();
	    	TimerTask timerTask = new TimerTask() {
		        public void run() {
		        	timer.cancel();
		        	FBDeferredAppLink(data);
			    }
			};
			
		    timer.schedule(timerTask, 5000);
		    return;
    	}
    	
    	try {
			// Encoded once here, so retries in SendDeferredLink resend the same encoded text.
			String encodedData = URLEncoder.encode(data, "UTF-8");
			SendDeferredLink(encodedData);
		} catch (UnsupportedEncodingException e) {}
    }
    
    void SendDeferredLink(final String data) {
    	// data arrives already URL-encoded and is appended as is.
    	String getUrl = endPoint+"fbdeferredlink?u="+blackout_id+"&fb="+data;
        
        StringRequest stringRequestGet = new StringRequest(com.android.volley.Request.Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	final Timer retryTimer = new Timer();
            	TimerTask retryTask = new TimerTask() {
                    public void run() {
                        retryTimer.cancel();
                        SendDeferredLink(data);
                    }
                };

                // Failed deferred-link sends retry every 5 s with no limit; the Timer ends once it
                // has fired.
                retryTimer.schedule(retryTask, 5000);
            }
        });
        stringRequestGet.setRetryPolicy(defaultRetryPolicy);
        queue.add(stringRequestGet);
    }
    
    /**
     * Sets the property directly without touching the up_ cache that SetUserProperty keeps.
     */
    public void SetFirebaseUserProperty(String key, String value) {
    	if(mFirebaseAnalytics == null) return;
    	mFirebaseAnalytics.setUserProperty(key, value);
    }
}
