/*
 * Creates the shared Volley request queue on first use and hands back the same instance on later
 * calls. The Context passed to later calls is ignored.
 */
package barcelona.blackout.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue, which every backend request goes through.
 */
public class VolleyManager {

    private static VolleyManager instance;
    private RequestQueue requestQueue;

    private VolleyManager(Context context) {
        // Built on the application context, so the queue does not hold on to whichever activity
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads asking at once still create only one instance.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null)
            instance = new VolleyManager(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
