/*
 * Hosts the fare, tip and payment fragments in one container and reads card swipe input from a
 * hidden text field. Each character of a swipe restarts a one-second quiet-period check. Once
 * input stops, the text is checked for its framing and format and stored in the shared static
 * FareBean. It is then handed to PaymentFragment.makePayment if that fragment is current, and
 * stored card data is cleared two minutes after an accepted swipe. Static fields and accessors let
 * other classes set the fare, cab number and card data, and currentFragment is kept in step with
 * the back stack by hand in replaceFragment and onBackPressed.
 */
package com.brilator.bsmandroid.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brilator.bsmandroid.App.AppController;
import com.brilator.bsmandroid.Fragments.FareFragment;
import com.brilator.bsmandroid.Fragments.PaymentFragment;
import com.brilator.bsmandroid.Fragments.TipFragment;
import com.brilator.bsmandroid.Models.FareBean;
import com.brilator.bsmandroid.Models.HBResponseModel;
import com.brilator.bsmandroid.R;
import com.brilator.bsmandroid.Util.AppManager;
import com.brilator.bsmandroid.Util.Helper;
import com.brilator.bsmandroid.Util.UserInterfaceUtils;
import com.brilator.bsmandroid.Util.WebService;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields below belong to the class rather than an instance, so other classes reach them
 * through the static accessors and they outlive any one activity.
 */
public class PaymentProcessActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "PaymentProcessActivity : ";
    /**
     * These tags serve both as keys for replaceFragment and as the FragmentManager tags the
     * fragments are added under.
     */
    public static final String FARE_FRAGMENT = "FareFragment";
    public static final String TIP_FRAGMENT = "TipFragment";
    public static final String PAYMENT_FRAGMENT = "PaymentFragment";

    /**
     * Twenty seconds, passed to the swipe error dialog as its display time.
     */
    private static final long PAYMENT_MSG_DISPLAY_TIME = 20 * 1000;

    //Card swipe controls
    private long delay = 1000L;
    /**
     * Time of the latest non-empty text change; input_finish_checker compares it with delay to
     * decide that a swipe is complete.
     */
    private long last_text_edit = 0;
    /**
     * Created when the activity is constructed, on the main thread, so input_finish_checker runs
     * on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Holds fare, tip and card data; static so setFare, loadFare and the card accessors work
     * without an activity instance.
     */
    public static FareBean fareBean = new FareBean();
    public static String selectedTipStr = "";
    private static String cabNumber = "";

    /**
     * Pads to three integer digits and two decimals: 12.5 becomes 012.50. This is the form setFare
     * stores.
     */
    public static final DecimalFormat df = new DecimalFormat("000.00");
    /**
     * Formats without leading padding: 12.5 becomes 12.50.
     */
    public static final DecimalFormat lblDf = new DecimalFormat("0.00");
    private WebService webService;
    private Gson gson;

    private EditText txtSwipeData;

    private FareFragment fareFragment;
    private TipFragment tipFragment = null;
    private PaymentFragment paymentFragment = null;

    /**
     * Tracked by hand instead of read from the FragmentManager, so every navigation path must
     * update it; the swipe handlers use it to pick which fragment to notify.
     */
    private Fragment currentFragment;

    /**
     * Stays -1 until setFare first parses a fare.
     */
    private static long fareUpdateTimestamp = -1;

    private Timer cardDataExpiryTimer = null;
    private TimerTask doExipryAsynchronousTask = null;
    /**
     * Time of the last accepted swipe, reset to -1 when the data expires.
     */
    long cardExpiryTime = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_payment_process);

            AppController.setActivity(PaymentProcessActivity.this);

            // The first fare fragment is added without a back stack entry, so it stays as the root
            // that onBackPressed leaves by finishing the activity.
            fareFragment = new FareFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fareFragment, FARE_FRAGMENT)
                    .commit();

            setCurrentFragment(fareFragment);

            webService = new WebService(this);
            gson = new Gson();

            txtSwipeData = (EditText) findViewById(R.id.txtSwipeData);
            // TYPE_NULL gives the field no editable input type, and single-line mode is off so
            // line breaks in swipe input are kept; the filter drops characters past 1024.
            txtSwipeData.setInputType(InputType.TYPE_NULL);
            txtSwipeData.setSingleLine(false);
            txtSwipeData.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});

            txtSwipeData.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    try {
                        // Clearing the field with setText("") also fires this watcher; the length
                        // check keeps that from rescheduling the checker or showing the processing
                        // layout.
                        if (s.length() > 0) {
                            last_text_edit = System.currentTimeMillis();
                            // onTextChanged has already removed any checker queued by the previous
                            // character, so only the one posted after the last character survives,
                            // giving a one-second quiet period.
                            handler.postDelayed(input_finish_checker, delay);
                            showProcessingTransactionLayout();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs before afterTextChanged for each edit, cancelling the checker queued by
                    // the previous change.
                    handler.removeCallbacks(input_finish_checker);

                    // Card swipe data is sensitive; log only its size
                    Log.i("Card Data: ", "received " + s.length() + " chars");
                }
            });

            txtSwipeData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        try {
                            // Pulls focus back whenever the field loses it, so swipe input keeps
                            // arriving here whichever fragment is shown.
                            txtSwipeData.requestFocus();
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private Runnable input_finish_checker = new Runnable() {
        public void run() {
            try {
                // With delay 1000, a last edit at t=10000 passes once the time exceeds 10500, so
                // the checker posted then and run near 11000 goes ahead.
                if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                    String cardData = txtSwipeData.getText().toString();

                    hideProcessingTransactionLayout();

                    // Rejects input unless it starts with 02 and ends with 03. A framed string
                    // under 200 characters also needs Helper.isCardOneSwipeData: at 150 characters
                    // it passes only if that helper accepts it, while at 250 it passes this check
                    // regardless.
                    if (!cardData.startsWith("02") || !cardData.endsWith("03") ||
                            (cardData.length() < 200 && !Helper.isCardOneSwipeData(cardData)) ) {
                        // This already runs on the UI thread, so runOnUiThread executes the block
                        // at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    txtSwipeData.setText("");
                                    // Also clears any earlier stored card data, so a rejected
                                    // swipe does not leave the previous card in fareBean.
                                    setCardData("");
                                    UserInterfaceUtils.showSwipeErrorDialog("Credit card data not retrieved. Try again in a while", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                        @Override
                                        public void onDismiss() {
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                            }
                        });

                        return;
                    }

                    //swipe data validation
                    if (!TextUtils.isEmpty(cardData)) {
                        // Only data accepted by Helper.validateCreditCardData is stored and starts
                        // the two-minute expiry timer.
                        if (Helper.validateCreditCardData(cardData)) {
                            setCardData(cardData);
                            cardExpiryTime = System.currentTimeMillis();
                            startCardDataExpiryService();
                            txtSwipeData.setText("");
                            // Payment starts automatically only on the payment screen; on the fare
                            // or tip screens the data waits in fareBean until it is read or
                            // expires.
                            if(getCurrentFragment() instanceof PaymentFragment){
                                ((PaymentFragment)getCurrentFragment()).makePayment();
                            }
                        } else {
                            txtSwipeData.setText("");
                            UserInterfaceUtils.showSwipeErrorDialog("Credit card data not retrieved. Try again in a while", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                @Override
                                public void onDismiss() {
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    };

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // When a new fare update is flagged, the tip is cleared and the screens are rewound to
            // the fare fragment.
            if (AppManager.isFareUpdateRequest) {
                selectedTipStr = "";

                FragmentManager fm = getSupportFragmentManager();
                // Pops every back stack entry, leaving the root fare fragment; replaceFragment
                // then finds it by tag, commits no transaction and only updates currentFragment.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                replaceFragment(FARE_FRAGMENT);

                AppManager.isFareUpdateRequest = false;
            }
            else{
                // Without a fare update, resuming still clears the tip on fareBean, but
                // selectedTipStr is left as it was.
                fareBean.setTip("");
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Shows the screen for the given tag, reusing one cached instance per screen. An unrecognized
     * tag leaves newFragment null, so getClass throws and the exception is only logged, with
     * currentFragment unchanged.
     */
    public void replaceFragment(String fragmentTag) {

        Fragment newFragment = null;
        try {
            if (fragmentTag.equalsIgnoreCase(FARE_FRAGMENT)) {
                if (fareFragment == null) {
                    fareFragment = new FareFragment();
                }
                newFragment = fareFragment;
            } else if (fragmentTag.equalsIgnoreCase(TIP_FRAGMENT)) {
                if (tipFragment == null) {
                    tipFragment = new TipFragment();
                }
                newFragment = tipFragment;
            } else if (fragmentTag.equalsIgnoreCase(PAYMENT_FRAGMENT)) {
                if (paymentFragment == null) {
                    paymentFragment = new PaymentFragment();
                }
                newFragment = paymentFragment;
            }

            String backState = newFragment.getClass().getName();

            FragmentManager manager = getSupportFragmentManager();

            // Flag 0 pops the entries above the one named backState, leaving that fragment on top;
            // true means it was already in the stack and is now showing.
            boolean fragmentPopped = manager.popBackStackImmediate(backState, 0);

            // The tag lookup keeps the root fare fragment, which has no back stack entry, from
            // being added a second time.
            if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) {
                //fragment not in back stack, create it.
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.content, newFragment, fragmentTag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The entry is named by the fragment's class name, matching the lookup above.
                ft.addToBackStack(backState);
                ft.commit();
            }
            setCurrentFragment(newFragment);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    @Override
    public void onBackPressed() {
        try {

            int count = getSupportFragmentManager().getBackStackEntryCount();

            // replaceFragment pushes Fare, then Tip, then Payment, so the fragment on top tells
            // which one becomes current after the pop.
            if(count > 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

                if (fragment instanceof TipFragment) {
                    setCurrentFragment(fareFragment);
                    selectedTipStr = "";
                    // Leaving the tip screen drops any chosen tip.
                    fareBean.setTip("");
                } else if (fragment instanceof PaymentFragment) {
                    setCurrentFragment(tipFragment);
                }
            }

            if (count > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                // From the root screen, back closes the activity after posting a cancel message
                // for the cab.
                sendMessageToMDT("BSM:CANCEL");
                super.onBackPressed();
            }
            // Cleared on every back press, so a pending fare update does not trigger the rewind in
            // the next onResume.
            AppManager.isFareUpdateRequest = false;

        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    private void sendMessageToMDT(String msg) {
        try {

            String cabNumber = getCabNumber();

            //Don't send to web service if cabnumber is not mapped yet
            if(cabNumber == null || TextUtils.isEmpty(cabNumber))
                return;

            String url = "http://dispatch.example:8080/AT/rest/bsm/mdt/msg";
            // Cab number and message are sent as query parameters on the POST.
            String args = "?cn=" + getCabNumber() + "&msg=" + msg;

            webService.postMethod(url, args, new WebService.WebServiceInterface() {
                @Override
                public void OnCompletion(VolleyError error, String taskResult) {

                    try {
                        if (error != null) {
                            // A 404 means the server does not know this cab number; other errors
                            // only end the callback.
                            if (error.networkResponse.statusCode == 404) {
                                Log.i(TAG, "Cab number not found");
                            }
                        } else if (taskResult == null || TextUtils.isEmpty(taskResult)) {
                            Log.w(TAG, "some error occurred while sending status message");
                        } else {
                            // A non-empty reply is parsed as HBResponseModel JSON, and a SUCCESS
                            // status code, compared ignoring case, logs the server's message.
                            HBResponseModel hbResponse = gson.fromJson(taskResult, HBResponseModel.class);
                            if (hbResponse.getResponseStatusCode().equalsIgnoreCase("SUCCESS")) {
                                Log.i("BSM Status Message", hbResponse.getResponseMessage());
                            } else {
                                Log.i("BSM Status Message", "Error saving status");
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG + "OnServiceCompletion", e);
                    }
                }
            }, false, true);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Called on each non-empty text change so the current screen shows its processing layout while
     * a swipe arrives; hideProcessingTransactionLayout undoes it when the checker runs.
     */
    private void showProcessingTransactionLayout(){
        try{
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof FareFragment) {
                ((FareFragment)fragment).showTransactionLayout(true);
            }
            else if (fragment instanceof TipFragment) {
                ((TipFragment)fragment).showTransactionLayout(true);
            }
            else if (fragment instanceof PaymentFragment) {
                ((PaymentFragment)fragment).showTransactionLayout(true);
            }


        }catch(Exception e){
            Log.w(TAG, e);
        }
    }

    private void hideProcessingTransactionLayout(){
        try{
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof FareFragment) {
                ((FareFragment)fragment).showTransactionLayout(false);
            }
            else if (fragment instanceof TipFragment) {
                ((TipFragment)fragment).showTransactionLayout(false);
            }
            else if (fragment instanceof PaymentFragment) {
                ((PaymentFragment)fragment).showTransactionLayout(false);
            }

        }catch(Exception e){
            Log.w(TAG, e);
        }
    }

    private void setCurrentFragment(Fragment fragment){
        try{
            currentFragment = fragment;
        }catch(Exception e){
            Log.w(TAG, e);
        }
    }

    private Fragment getCurrentFragment(){
        return currentFragment;
    }

    /**
     * Needs currentFragment to be set, as onCreate does first.
     */
    private String getCurrentFragmentTag(){

        return currentFragment.getTag();
    }

    /**
     * A null or blank fare is ignored. Otherwise, for example, "12.5" is stored as 012.50, passed
     * to SlideshowActivity and timestamped; a non-numeric fare makes parseFloat throw and is only
     * logged, with nothing changed.
     */
    public static void setFare(String fare) {
        try {

            if (fare == null || "".equals(fare.trim()))
                return;

            try {
                fareBean.setFare(df.format(Float.parseFloat(fare)));
                SlideshowActivity.setFare(fareBean.getFare());
                setFareUpdateTimestamp(System.currentTimeMillis());

                // Refreshes the slideshow button label only when SlideshowActivity is the activity
                // AppController last recorded.
                Activity activity = AppController.getActivity();
                if(activity != null && activity instanceof SlideshowActivity){
                  ((SlideshowActivity)activity).updateButtonLabel();
                }

            } catch (Exception e) {
                Log.w("PaymentProcessActivity", "setFare()", e);
            }

        } catch (Exception e) {
            Log.w("PaymentProcessActivity", "setFare()", e);
        }
    }

    public static String getFare() {
        return fareBean.getFare();
    }

    /**
     * Returns 0 for null or unparsable text such as "abc".
     */
    private double getAmount(String amountStr) {
        double amount = 0;
        try {
            amount = Double.valueOf(amountStr);
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return amount;
    }

    public static void setCardData(String cardData) {
        fareBean.setCardData(cardData);
    }

    public static String getCardData() {
        return fareBean.getCardData();
    }

    public static String getCabNumber() {
        return cabNumber;
    }

    public static void setCabNumber(String cabNumber) {
        PaymentProcessActivity.cabNumber = cabNumber;
    }

    public static long getFareUpdateTimestamp() {
        return fareUpdateTimestamp;
    }

    public static void setFareUpdateTimestamp(long fareUpdateTimestamp) {
        PaymentProcessActivity.fareUpdateTimestamp = fareUpdateTimestamp;
    }

    /**
     * Fills the shared fareBean from JSON through FareBean.parseAndLoad.
     */
    public static void loadFare(String jsonData){
        fareBean.parseAndLoad(jsonData);
    }

    /**
     * Restarts the two-minute expiry after each accepted swipe. Any earlier timer is cancelled
     * first, so a second swipe at 90 seconds moves expiry to 120 seconds after that swipe.
     */
    private void startCardDataExpiryService(){
        try {
            // The Timer runs its task on a background thread; this handler posts the clearing work
            // back to the UI thread, where the field and Toast can be used.
            final Handler handler = new Handler();
            if (cardDataExpiryTimer != null) {
                cardDataExpiryTimer.cancel();
            }
            cardDataExpiryTimer = new Timer();
            doExipryAsynchronousTask = new TimerTask() {
                @Override
                public void run() {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long timeElapsed = System.currentTimeMillis() - cardExpiryTime;

                                // Repeats the timer's own two-minute interval against the stored
                                // swipe time before clearing the card data.
                                if(timeElapsed >= (2* 60 * 1000)){

                                    setCardData("");
                                    txtSwipeData.setText("");
                                    cardExpiryTime = -1;

                                    Toast.makeText(PaymentProcessActivity.this, "Card data expired, Swipe again", Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                Log.w(TAG, " onclick - handler - run", e);
                            }
                        }
                    });
                }
            };
            cardDataExpiryTimer.schedule(doExipryAsynchronousTask, 2 * 60 * 1000);
        }catch(Exception e){
            Log.w(TAG, e);
        }
    }
}
