/*
 * A background thread that waits one interval and then posts a BSM:FARE message for the current
 * cab to the dispatch MDT message service through WebService, repeating until it is interrupted.
 * The fare itself does not come back in this response; this class only logs whether the post went
 * through.
 */
package com.brilator.bsmandroid.Util;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.Activities.SlideshowActivity;

/**
 * Asks the cab's meter, through dispatch, for the current fare at a fixed interval. The meter
 * answers with the dispatch message FARE:amount.
 */
public class FareUpdater extends Thread {

    private static final String TAG = "FareUpdater";

    private static final long FARE_REQUEST_INTERVAL = 60 * 1000; // 1 minute
    private static final String MDT_MESSAGE_URL = "http://dispatch.cabfleet.example:8080/AT/rest/bsm/mdt/msg";

    private final WebService webService;
    private volatile boolean running = false;

    public FareUpdater(SlideshowActivity activity) {
        webService = new WebService(activity);
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so isRunning is already true when start returns and the
        // loop's first test passes.
        running = true;
        super.start();
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Sleeps before the first request, so nothing is sent until one full interval
                // after start; an interrupt during the sleep ends the loop.
                sleep(FARE_REQUEST_INTERVAL);
                sendFareRequest();
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "fare updater stopped");
        } finally {
            // Nothing else clears running, so only the interrupt path leaves the loop; clearing it
            // here makes isRunning report false afterwards.
            running = false;
        }
    }

    public boolean isRunning() {
        return running && !isInterrupted();
    }

    public void sendFareRequest() {
        try {
            String cabNumber = PaymentProcessActivity.getCabNumber();
            // With no cab number yet, nothing is sent and the next attempt comes one interval
            // later.
            if (TextUtils.isEmpty(cabNumber)) {
                return;
            }
            webService.postMethod(MDT_MESSAGE_URL, "?cn=" + cabNumber + "&msg=BSM:FARE", new WebService.WebServiceInterface() {
                @Override
                public void OnCompletion(VolleyError error, String result) {
                    if (error != null) {
                        Log.w(TAG, "fare request failed, error message '" + error.getMessage() + "'");
                    } else {
                        Log.i(TAG, "fare request sent: " + result);
                    }
                }
            }, false, true);
        } catch (Exception e) {
            // Caught so that a failure while sending never ends the updater thread.
            Log.w(TAG, "sendFareRequest() - error message '" + e.getMessage() + "'", e);
        }
    }
}
