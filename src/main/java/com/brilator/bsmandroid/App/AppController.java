/*
 * Holds the process-wide state that screens reach through static calls: the application instance
 * set in onCreate, one Volley request queue built lazily and shared by all web calls, and the
 * activity most recently registered as the one in front.
 */
package com.brilator.bsmandroid.App;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley request queue for all web service calls, and the screen in front.
 */
public class AppController extends Application {

    public static final String TAG = "AppController";

    /**
     * Null until Android has run onCreate, so getInstance returns null if it is called earlier.
     */
    private static AppController mInstance;
    /**
     * Static, so it outlives any one screen; it holds only what setActivity last stored and is
     * null before the first call.
     */
    private static Activity activity;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // Built on the application context rather than the caller's, so the queue outlives
            // every screen; the context argument plays no part here. The method is synchronized,
            // so two threads cannot build two queues.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag, Context context) {
        // A null or empty tag falls back to TAG, so every request carries a tag that
        // RequestQueue.cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue(context).add(req);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        AppController.activity = activity;
    }
}
