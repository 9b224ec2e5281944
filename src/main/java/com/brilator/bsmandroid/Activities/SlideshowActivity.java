package com.brilator.bsmandroid.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.android.volley.VolleyError;
import com.brilator.bsmandroid.App.AppController;
import com.brilator.bsmandroid.Firebase.BSMFirebaseMessagingService;
import com.brilator.bsmandroid.Models.Accepted;
import com.brilator.bsmandroid.Models.Belongings;
import com.brilator.bsmandroid.Models.ConfigurationModel;
import com.brilator.bsmandroid.Models.HBResponseModel;
import com.brilator.bsmandroid.Models.InternetConnectivity;
import com.brilator.bsmandroid.Models.LoadedLong;
import com.brilator.bsmandroid.Models.LoadedMedium;
import com.brilator.bsmandroid.Models.LoadedShort;
import com.brilator.bsmandroid.Models.OnSite;
import com.brilator.bsmandroid.Models.ResourceModel;
import com.brilator.bsmandroid.Models.SlideBean;
import com.brilator.bsmandroid.R;
import com.brilator.bsmandroid.Util.AppManager;
import com.brilator.bsmandroid.Util.FareUpdater;
import com.brilator.bsmandroid.Util.Helper;
import com.brilator.bsmandroid.Util.MarshMallowPermission;
import com.brilator.bsmandroid.Util.Slideshow;
import com.brilator.bsmandroid.Util.UserInterfaceUtils;
import com.brilator.bsmandroid.Util.WebService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.zallatia.device.IDT_Augusta;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ViewFactory so the ImageSwitcher gets its child views from makeView, and
 * OnClickListener so a click on the payment button id is routed into handleMessage as a SWIPE:
 * message.
 */
public class SlideshowActivity extends FragmentActivity implements ViewSwitcher.ViewFactory, View.OnClickListener {

    private static final String TAG = "SlideshowActivity";

    /**
     * Passed to showSwipeErrorDialog as its display time in milliseconds when a swipe fails
     * validation: 20 * 1000 = 20000.
     */
    private static final long PAYMENT_MSG_DISPLAY_TIME = 20 * 1000; // 20 seconds

    private Gson gson;
    /**
     * Static so the static sendTokenToServer can post with it; it is assigned only in onCreate, so
     * that method needs an instance to have been created first.
     */
    private static WebService webService;

    /**
     * Selects slide type 0, and is also saved as the last message after DESTONSITE so that a later
     * resume does not replay the destination slides.
     */
    private static final String MSG_CLEAR = "CLEAR";

    private ImageSwitcher imageSwitcher;

    // slides types and sub types
    private static final String MSG_ACCEPTED = "ACCEPTED";
    private static final String MSG_ONSITE = "ONSITE";
    private static final String MSG_LOADED = "LOADED";
    private static final String MSG_LOADED_MEDIUM = "LOADED_MEDIUM";
    private static final String MSG_LOADED_SHORT = "LOADED_SHORT";
    private static final String MSG_LOADED_LONG = "LOADED_LONG";
    /**
     * SCH-LOADED selects the same slide type, 3, as LOADED and LOADED_MEDIUM in handleMessage.
     */
    private static final String MSG_SCH_LOADED = "SCH-LOADED";
    /**
     * DESTONSITE selects slide type 5 and is the one status word that is not itself saved for
     * replay.
     */
    private static final String MSG_DESTONSITE = "DESTONSITE";

    /**
     * Matched with startsWith in handleMessage, as LOST_CONNECTION is, so any text after these
     * words is ignored.
     */
    private static final String MSG_STATUS = "__STATUS__";
    private static final String MSG_LOST_CONNECTION = "LOST_CONNECTION";

    /**
     * STOP is handled exactly like CLEAR: slide type 0 and the image switcher shown, with the
     * saved message left untouched.
     */
    private static final String MSG_STOP = "STOP";
    /**
     * Not expected from outside: handleToast stores the text in toastMessage and then posts this
     * word to handleMessage to show it.
     */
    private static final String MSG_SHOW_TOAST = "SHOW_TOAST";

    private static final String marshmallowMacAddress = "02:00:00:00:00:00";

    /**
     * createDialog builds a dialog only for this value; any other type leaves pDialog as it was.
     */
    public static final int progress_bar_type = 0; // Progress dialog type (0 - for Horizontal progress bar)

    private VideoView videoView;
    /**
     * Saved in onPause from the video view so onResume can seek back to the same point and hand
     * the remaining milliseconds to the slideshow.
     */
    private int videoPausePosition = 0;
    private int videoRemainingTime = 0;

    private ProgressDialog pDialog;

    /**
     * Text for the next SHOW_TOAST; it is reset to null once shown, so a second SHOW_TOAST without
     * a new handleToast call shows nothing.
     */
    private String toastMessage = null;
    /**
     * Static identity values set in onCreate; macAddress serves as the fallback id in
     * getCabNumber, with colons already replaced by dashes.
     */
    private static String packageName;
    private static String androidID = null, macAddress = null, versionName = null;

    /**
     * animBlink is started once per status message by flashButton; animBlinking is started by
     * startFlashing and cleared by stopFlashing.
     */
    private Animation animBlink = null, animBlinking = null;

    /**
     * Each timer is paired with the task of the same role on the next line; the expiry and
     * heartbeat timers are cancelled before being replaced, so a new call restarts their schedule
     * rather than adding a second one.
     */
    private Timer cabNumberServiceTimer = null, cardDataExpiryTimer = null, hearBeatTimer = null;
    private TimerTask doAsynchronousTask = null, doExipryAsynchronousTask = null, doHearBeatAsynchronousTask = null;
    /**
     * Time of the last accepted swipe in milliseconds, or -1 once the stored card data has been
     * cleared; the expiry task measures two minutes from this value.
     */
    private static long cardExpiryTime = -1;

    /**
     * Shared with DownloadFilesFromURL: true makes the next task fetch the configuration JSON,
     * false makes it fetch every file in resourceNamesList. It is set before execute in
     * downloadConfigurationFile and cleared at the start of its callback, so the media task that
     * follows takes the file branch.
     */
    private static boolean isConfigurationFileDownload = false;
    /**
     * Gates the download at the end of downloadAllImages; both callers in
     * downloadConfigurationFile set it to true first.
     */
    private static boolean isImagesToBeDownload = false;
    /**
     * Refreshed from storage each time a configuration download completes;
     * checkConfigurationFileExists uses a local of the same name instead.
     */
    private static boolean isConfigurationFileExists = false;
    private static boolean isAllFilesNeedToBeDownload = false;
    /**
     * Prints at most two decimals and no trailing zeros, rounding half-even: 12.50 prints as 12.5,
     * 7.0 as 7, and 3.456 as 3.46.
     */
    private static final DecimalFormat rateFormat = new DecimalFormat("###.##");

    /**
     * Files still to be fetched, rebuilt by each of the three slide-building methods and read on
     * the download task's background thread; entries are kept unique by name plus extension
     * through contains.
     */
    ArrayList<ResourceModel> resourceNamesList;

    /**
     * Created on the main thread in field initialisation, so input_finish_checker posted through
     * it runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Quiet period after the last character; together with last_text_edit it decides when a swipe
     * is complete.
     */
    private long delay = 1000; // 1 seconds after user stops typing
    private long last_text_edit = 0;
    /**
     * Receives the card reader's output as typed characters; onCreate keeps the soft keyboard away
     * and forces focus back here.
     */
    private EditText txtSwipeData;
    /**
     * While true, new swipe text does not show the swipe layout; startFlashing sets it and
     * stopFlashing clears it.
     */
    private boolean isSwipeBtnFlashing = false;
    private View layoutSwipe = null;
    /**
     * Ensures getCabNumberService creates its two-minute retry timer at most once per activity
     * instance.
     */
    private boolean isCabNumberServiceStarted = false;
    private static boolean isTokenSent = false;
    /**
     * Last fare that parsed as a number in a FARE: message; static so getFare, setFare and the
     * payment paths share it, and null until the first such message or setFare call.
     */
    private static String fare;
    /**
     * Lets a failed Android ID lookup fall back to the MAC address once per round; the retry task
     * resets it before each new round.
     */
    private static boolean isUpdateCheckExecuted = false, isMacAddressTried = false;
    /**
     * Hourly update checker, cancelled in onPause and recreated by scheduleUpdateCheck in
     * onResume.
     */
    private Timer updateTimer;

    private IDT_Augusta myUniPayReader = null;
    private NotificationManager notificationManager;
    private FareUpdater fareUpdater;
    /**
     * Picks the north or south division lists in every slide-building method; it starts false and
     * is changed only by the reply to getCabDivision, so configurations parsed before that reply
     * use the south lists.
     */
    private boolean isNorth = false;
    private Button swipeAsYouGo;
    private TextView cabNumber;

    /**
     * Object that cycles the slides and calls showSlide back; it is created on first need in
     * initiateSlideshow or handleMessage.
     */
    private Slideshow slideshow;

    // runs once the card reader has stopped typing into the swipe field
    private Runnable input_finish_checker = new Runnable() {
        @Override
        public void run() {
            try {
                // Each new character reposts this runnable with the one-second delay, so it
                // normally runs one second after the last character; the 500 ms slack lets the
                // check pass even if the callback fires a little early. Example: a last edit at
                // t=10000 queues a run near t=11000, which is past 10000 + 1000 - 500 = 10500.
                if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                    String swipeData = txtSwipeData.getText().toString();
                    Log.i(TAG, "final swipe data received, length: " + swipeData.length());
                    // Hiding the swipe prompt before validation means it disappears whether the
                    // swipe is accepted or rejected.
                    hideSwipeLayout();
                    // the pattern also asks for STX (02) first and ETX (03) last
                    if (swipeData.length() < 200 || !Helper.validateCreditCardData(swipeData)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtSwipeData.setText("");
                                UserInterfaceUtils.showSwipeErrorDialog("Error reading credit card, please try again.",
                                        PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                            @Override
                                            public void onDismiss() {
                                            }
                                        });
                            }
                        });
                        return;
                    }
                    // The card data goes to the payment screen first and its timestamp is taken
                    // here, so the two-minute expiry started next counts from this moment; the
                    // fare passed on may still be null if no FARE: message has arrived.
                    PaymentProcessActivity.setCardData(swipeData);
                    cardExpiryTime = System.currentTimeMillis();
                    PaymentProcessActivity.setFare(fare);
                    startCardDataExpiryService();
                    txtSwipeData.setText("");
                    // The slideshow is paused before the payment screen comes forward; onResume
                    // resumes it when this screen returns.
                    slideshow.pauseSlideshow();
                    Intent intent = new Intent(SlideshowActivity.this, PaymentProcessActivity.class);
                    // REORDER_TO_FRONT brings an existing payment activity forward instead of
                    // stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    // Records when the payment screen was requested; onResume sets it back to -1.
                    AppManager.requestTimeStamp = System.currentTimeMillis();
                }
            } catch (Exception e) {
                Log.w(TAG, "error in input finish checker task, error message '" + e.getMessage() + "'", e);
            }
        }
    };

    /**
     * Builds the views, starts configuration loading and the cab number lookup, registers the
     * message receiver and wires the swipe field. Every step is inside one try block, so an
     * exception skips all later steps and only logs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The activity is registered globally before anything else, since sendTokenToServer
            // writes preferences through the activity AppController holds.
            AppController.setActivity(this);
            setContentView(R.layout.activity_slideshow);

            // Kept for building android.resource URIs in showVideo(int).
            packageName = this.getPackageName();

            try {
                // The version name is appended to notifications; if the lookup fails it stays null
                // and those texts read 'ver: null', while sendNotification skips the suffix.
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS).versionName;
            } catch (Exception e) {
                Log.w(TAG, "Failed to get package info", e);
            }
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            androidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null MAC address becomes an empty string, and colons become dashes, e.g.
            // aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff before it is sent as an id.
            macAddress = info.getMacAddress() == null ? "" : info.getMacAddress().replace(":", "-");
            Log.i("----- Android ID -----", "Android ID: " + androidID);

            Helper.setNotification(this, "Android ID: " + androidID + " ver: " + versionName);

            // Without network only a toast is shown; startup carries on and the web calls fail on
            // their own.
            InternetConnectivity connectivity = Helper.isConnected(this);
            if (!connectivity.isInternetAvailable()) {
                Toast.makeText(this, "" + connectivity.getReason(), Toast.LENGTH_SHORT).show();
            }

            videoView = (VideoView) findViewById(R.id.videoView);

            cabNumber = (TextView) findViewById(R.id.txt_cab_number);

            layoutSwipe = findViewById(R.id.layout_swipe);

            swipeAsYouGo = (Button) findViewById(R.id.btnSwipeAsYouGo);
            // This button opens the payment screen directly without setting the fare, unlike the
            // SWIPE: message path, and also stamps the request time.
            swipeAsYouGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(SlideshowActivity.this, PaymentProcessActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        AppManager.requestTimeStamp = System.currentTimeMillis();
                    } catch (Exception e) {
                        Log.w(TAG, "error while staring payment process activity, error message '" + e.getMessage() + "'", e);
                    }
                }
            });

            imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher);
            // The factory must be set before any image is shown, because the switcher asks
            // makeView for its child views.
            imageSwitcher.setFactory(this);

            animBlink = AnimationUtils.loadAnimation(this, R.anim.blink);
            animBlinking = AnimationUtils.loadAnimation(this, R.anim.blinking);

            gson = new Gson();
            // Assigned before checkConfigurationFileExists and getCabNumber, which both rely on
            // gson or webService.
            webService = new WebService(SlideshowActivity.this);

            // Runs before getCabNumber, so any slides built from a saved configuration here use
            // the south lists because isNorth is still false.
            checkConfigurationFileExists();

            // Starts the lookup with the Android ID; a failure falls back to the MAC address and
            // then to the two-minute retry service.
            getCabNumber(androidID);

            // Messages broadcast by the messaging service arrive in messageReceiver and go to
            // handleMessage; the receiver is unregistered in onDestroy.
            registerReceiver(messageReceiver, new IntentFilter(BSMFirebaseMessagingService.INTENT_FILTER));

            txtSwipeData = (EditText) findViewById(R.id.txtSwipeData);
            // TYPE_NULL keeps the soft keyboard from opening while hardware key input still types
            // into the field.
            txtSwipeData.setInputType(InputType.TYPE_NULL);
            txtSwipeData.setSingleLine(false);
            // Caps a single swipe at 1024 characters; longer input is cut off by the filter.
            txtSwipeData.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
            // Focus is requested again whenever it leaves, so reader keystrokes keep landing in
            // this field.
            txtSwipeData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        if (hasFocus) {
                            Log.i("Swipe Data Edit text", "Has focus");
                        } else {
                            txtSwipeData.requestFocus();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "error while trying to request focus for swipe data, error message '" + e.getMessage() + "'", e);
                    }
                }
            });

            txtSwipeData.requestFocus();
            txtSwipeData.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    Log.i("Card Data: ", "length " + txtSwipeData.getText().length());
                    // Every non-empty change stamps the time and queues the checker;
                    // onTextChanged, which runs before this, has already removed any copy queued
                    // by the previous character, so only the newest remains.
                    if (s.length() > 0) {
                        last_text_edit = System.currentTimeMillis();
                        handler.postDelayed(input_finish_checker, delay);
                        // The swipe layout is shown on incoming text only when the button is not
                        // in its flashing state.
                        if (!isSwipeBtnFlashing) {
                            showSwipeLayout();
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Cancels the pending completion check so a swipe still in progress is not cut
                    // short.
                    handler.removeCallbacks(input_finish_checker);
                    Log.i("Card Data: ", "length " + (txtSwipeData.getText().length() + s.length()));
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "onCreate() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Uses the saved configuration when it has both division sections, building the slides and
     * starting the show at once; otherwise it downloads a fresh configuration, first requesting
     * storage write permission on Android 6 and later if it is missing. When permission has to be
     * requested, the download continues in onRequestPermissionsResult.
     */
    private void checkConfigurationFileExists() {
        boolean downloadFlag = true;
        try {
            // This local shadows the static field of the same name, so the static flag is not
            // updated here.
            boolean isConfigurationFileExists = Helper.checkIfConfigurationExists(SlideshowActivity.this);
            if (isConfigurationFileExists) {
                String savedConfiguration = Helper.getConfiguration(SlideshowActivity.this);
                Log.i(TAG, "saved configuration: " + savedConfiguration);

                ConfigurationModel savedConfigModel = gson.fromJson(savedConfiguration, ConfigurationModel.class);

                // Both divisions must be present because every slide builder picks one of them by
                // isNorth.
                if (savedConfigModel != null && savedConfigModel.getConfiguration() != null && savedConfigModel.getConfiguration().getNorthDivision() != null && savedConfigModel.getConfiguration().getSouthDivision() != null) {
                    downloadFlag = false;
                    // createSlidesData fetches any files missing on disk and, once that finishes,
                    // downloads the configuration again to pick up changes.
                    createSlidesData(savedConfigModel);
                    initiateSlideshow();
                }
            }

            // Reached when no file exists or the saved one lacks a division; a JSON parse error
            // skips this through the catch instead.
            if (downloadFlag) {
                MarshMallowPermission permission = new MarshMallowPermission(SlideshowActivity.this);
                if (MarshMallowPermission.isMarshMallowOrAbove()) {
                    if (ActivityCompat.checkSelfPermission(SlideshowActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permission.requestPermissionForWriteExternalStorage();
                    } else {
                        downloadConfigurationFile();
                    }
                } else {
                    downloadConfigurationFile();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "checkConfigurationFileExists() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Forwards the 'message' extra of each broadcast to handleMessage; a missing extra gives null,
     * which handleMessage only logs.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String sms = intent.getStringExtra("message");
                handleMessage(sms);
            } catch (Exception e) {
                Log.w(TAG, "messageReceiver.onReceive() - error message '" + e.getMessage() + "'", e);
            }
        }
    };

    private void sendMessage(String message) {
        try {
            Toast.makeText(this, "Data received", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.w(TAG, "sendMessage() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Retries the cab number lookup starting at once and then every two minutes, but each run
     * calls getCabNumber only when no cab number was saved when the service started.
     * savedCabNumber is read once, so a number found later does not stop the runs; the success
     * branch of getCabNumber cancels the timer instead.
     */
    private void getCabNumberService() {
        try {
            Helper.getPreferencesValue(this, "token");
            final String savedCabNumber = Helper.getPreferencesValue(this, "cabNumber");
            isCabNumberServiceStarted = true;
            // Timer tasks run on the timer's own thread; posting through this handler moves each
            // lookup onto the thread that called this method, where the view updates in the reply
            // can run.
            final Handler handler = new Handler();
            cabNumberServiceTimer = new Timer();
            doAsynchronousTask = new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(savedCabNumber)) {
                                    // Reset so a failed Android ID attempt in this round can fall
                                    // back to the MAC address again.
                                    isMacAddressTried = false;
                                    getCabNumber(androidID);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "getCabNumberService() - timerTask.run() - error message '" + e.getMessage() + "'", e);
                            }
                        }
                    });
                }
            };
            // A delay of 0 runs the first attempt immediately; the period is 1000 * 60 * 2 =
            // 120000 ms.
            cabNumberServiceTimer.schedule(doAsynchronousTask, 0, 1000 * 60 * 2); //execute in every 120000 ms (2 minute)
        } catch (Exception e) {
            Log.w(TAG, "getCabNumberService() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Clears the stored card data two minutes after a swipe so it cannot be used later. Any
     * earlier timer is cancelled first, so each new swipe restarts the full two-minute window from
     * its own timestamp.
     */
    private void startCardDataExpiryService() {
        try {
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
                                // The timer fires once after 120000 ms and this check confirms
                                // that much time has passed since cardExpiryTime; e.g. a swipe at
                                // t=0 and a run at t=120000 gives 120000 >= 120000, so the data is
                                // cleared and a toast asks for a new swipe.
                                if (System.currentTimeMillis() - cardExpiryTime >= 120000L) {
                                    PaymentProcessActivity.setCardData("");
                                    txtSwipeData.setText("");
                                    // -1 marks that no card data is held until the next valid
                                    // swipe sets a new time.
                                    cardExpiryTime = -1;
                                    Toast.makeText(SlideshowActivity.this, "Card data expired swipe again", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "startCardDataExpiryService() - timerTask.run() - error message '" + e.getMessage() + "'", e);
                            }
                        }
                    });
                }
            };
            // Scheduled once, without a period, so the task runs a single time per swipe.
            cardDataExpiryTimer.schedule(doExipryAsynchronousTask, 120000L);
        } catch (Exception e) {
            Log.w(TAG, "startCardDataExpiryService() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Only the external storage request code is recognised; any other code leaves isGranted false
     * and shows the denied toast. grantResults[0] expects one permission in the request; an empty
     * array throws inside the try and is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        try {
            boolean isGranted = false;
            switch (requestCode) {
                case MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                    isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    break;
                default:
                    break;
            }
            if (isGranted) {
                downloadConfigurationFile();
            } else {
                Toast.makeText(this, "Permission Denied for writing the file", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "onRequestPermissionResult() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Fetches the messaging instance token asynchronously, saves it under 'token' and registers it
     * with the server. It is called after a successful cab number lookup, while onResume
     * separately resends whatever token is saved.
     */
    private void getFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            try {
                                if (!task.isSuccessful()) {
                                    Log.w("", "getInstanceId failed", task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String token = task.getResult().getToken();

                                Log.i("Token", token);

                                // An empty token is neither saved nor sent.
                                if (!TextUtils.isEmpty(token)) {
                                    Helper.setPreferencesValue(SlideshowActivity.this, "token", token);
                                    if (PaymentProcessActivity.getCabNumber() != null || !TextUtils.isEmpty(PaymentProcessActivity.getCabNumber())) {
                                        String url = "http://dispatch.cabfleet.example:8080/AT/rest/fcm/register/bsm";
                                        // sendTokenToServer repeats its own cab number check
                                        // before posting anything.
                                        sendTokenToServer(url, token);
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "getFirebaseToken() - onComplete() - error message '" + e.getMessage() + "'", e);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "getFirebaseToken() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Posts the cab number and token as query parameters and does nothing when no cab number is
     * known. A non-empty reply sets isTokenSent and stores the current time under
     * 'request-timestamp' through the activity AppController holds. Being static, it needs
     * onCreate to have created webService.
     */
    public static void sendTokenToServer(String url, String token) {
        try {
            if (PaymentProcessActivity.getCabNumber() != null && !TextUtils.isEmpty(PaymentProcessActivity.getCabNumber())) {
                // Values are appended as they are, e.g. ?cabNumber=<cab>&token=<token>; a null
                // token from preferences is sent as the text null.
                String params = "?cabNumber=" + PaymentProcessActivity.getCabNumber() + "&token=" + token;
                webService.postMethod(url, params, new WebService.WebServiceInterface() {
                    @Override
                    public void OnCompletion(VolleyError error, String result) {
                        try {
                            if (!TextUtils.isEmpty(result)) {
                                isTokenSent = true;
                                Helper.setPreferencesValue(AppController.getActivity(), "request-timestamp", "" + System.currentTimeMillis());
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "sendTokenToServer() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                        }
                    }
                }, false, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "sendTokenToServer() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Asks the auth service which cab this device id belongs to. On an error, a 404 clears the
     * shown and saved cab number, the MAC address is tried once, and the two-minute retry service
     * starts if it is not already running. An empty reply clears the number and starts the retries
     * too. A non-empty reply is the cab number: it is shown and saved, the division is looked up,
     * a fare request and token registration follow, and the retry timer is cancelled.
     */
    private void getCabNumber(final String id) {
        try {
            // A null id ends the attempt without a request and without starting the retry service.
            if (id == null) {
                Log.i(TAG, "Mac address/Android ID is null");
                return;
            }

            String params = "?id=" + id + "&type=fcm";
            String url = "http://dispatch.cabfleet.example:8080/AT/rest/bsm/auth";
            webService.postMethod(url, params, new WebService.WebServiceInterface() {
                        @Override
                        public void OnCompletion(VolleyError error, String result) {
                            try {
                                if (error != null) {
                                    if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                        Log.i(TAG, "Cab number not found");
                                        cabNumber.setText("");
                                        Helper.setPreferencesValue(SlideshowActivity.this, "cabNumber", "");
                                    }

                                    // The flag is set before the recursive call, so a failure of
                                    // the MAC attempt lands here with the flag already true and
                                    // does not call itself again.
                                    if (!isMacAddressTried) {
                                        isMacAddressTried = true;
                                        Log.i(TAG, "Mac Address tried");
                                        getCabNumber(macAddress);
                                    }

                                    // Starting the retry service once covers both the Android ID
                                    // and MAC failures that follow.
                                    if (!isCabNumberServiceStarted) {
                                        getCabNumberService();
                                    }
                                } else {
                                    if (result == null || TextUtils.isEmpty(result)) {
                                        Log.w(TAG, "cab number not found, will try again in 2 minutes");
                                        cabNumber.setText("");
                                        PaymentProcessActivity.setCabNumber("");
                                        if (!isCabNumberServiceStarted) {
                                            getCabNumberService();
                                        }
                                    } else {
                                        // Uses the same 'Taxi #: ' prefix that showCabNumber
                                        // writes.
                                        cabNumber.setText("Taxi #: " + result);
                                        // The division reply sets isNorth, which the next
                                        // configuration parse uses to choose its lists.
                                        getCabDivision(result);
                                        PaymentProcessActivity.setCabNumber(result);
                                        Helper.setPreferencesValue(SlideshowActivity.this, "cabNumber", result);
                                        Helper.setPreferencesValue(SlideshowActivity.this, "request-timestamp", "" + System.currentTimeMillis());
                                        // The startup notification is replaced by one that carries
                                        // the id that succeeded, using the Oreo variant on API 26
                                        // and later.
                                        Helper.cancelNotification(SlideshowActivity.this);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Helper.setOreoNotification(SlideshowActivity.this, "Android ID: " + id + " ver: " + versionName);
                                        } else {
                                            Helper.setNotification(SlideshowActivity.this, "Android ID: " + id + " ver: " + versionName);
                                        }

                                        // fareUpdater exists only after the first onResume, so a
                                        // reply that arrives earlier skips the fare request.
                                        if (fareUpdater != null) {
                                            fareUpdater.sendFareRequest();
                                        }
                                        getFirebaseToken();

                                        // Once a cab number is known, the periodic retries stop.
                                        if (cabNumberServiceTimer != null) {
                                            cabNumberServiceTimer.cancel();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "getCabNumber() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                            }
                        }
                    }, false, false);
        } catch (Exception e) {
            Log.w(TAG, "getCabNumber() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Asks for the cab's division and sets isNorth from the reply after CR LF pairs are removed:
     * '1' means north and '2' means south. Any other non-empty value leaves isNorth unchanged but
     * is still saved under 'division'. Example: '1\r\n' becomes '1' and selects north.
     */
    private void getCabDivision(String cabNumberVal) {
        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("command", "getCabDivision");
            params.put("cn", cabNumberVal);

            String url = "http://dispatch.cabfleet.example:8080/AT/servlet/OnlineOrderServices";
            webService.getMethod(url, params, "", new WebService.WebServiceInterface() {

                @Override
                public void OnCompletion(VolleyError error, String result) {
                    try {
                        if (!result.isEmpty()) {
                            String division = result.replaceAll("\r\n", "");

                            if (division.equalsIgnoreCase("1")) {
                                isNorth = true;
                            } else if (division.equalsIgnoreCase("2")) {
                                isNorth = false;
                            }

                            Helper.setPreferencesValue(SlideshowActivity.this, "division", division);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "getCabDivision() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                    }
                }
            }, false);

        } catch (Exception e) {
            Log.w(TAG, "getCabDivision() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Initiate slideshow after download is completed of images
     */
    private void initiateSlideshow() {
        // Creates and starts a new Slideshow whenever the current one is missing, not running or
        // no longer alive, then shows slide type 0 and runs an update check. Each completed media
        // download ends here too, so each one also checks for an app update.
        try {
            if (slideshow == null || !slideshow.isRunning() || !slideshow.isAlive()) {
                slideshow = new Slideshow(SlideshowActivity.this);
                slideshow.start(); // start the slideshow
            }
            // Type 0 is the same type that ACCEPTED, CLEAR and STOP select.
            slideshow.setSlidesType(0);
            setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
            verifyAppVersion();
        } catch (Exception e) {
            Log.w(TAG, "initiateSlideShow() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Used when the downloaded configuration version is not higher than the saved one. It rebuilds
     * all six slide arrays from the new configuration but queues only files whose per-resource
     * version is higher than the saved entry at the same position. Each category runs in its own
     * try, so an error in one leaves the others built. A media download starts only when something
     * was queued, and initiateSlideshow runs after it; with nothing queued the slideshow is not
     * restarted here.
     */
    private void downloadImages(final ConfigurationModel configurationModel, final ConfigurationModel oldConfigurationModel) {
        try {
            resourceNamesList = new ArrayList<ResourceModel>();
            // Index i picks the category in a fixed order: 0 accepted, 1 onsite, 2 loaded short, 3
            // loaded medium, 4 loaded long, 5 belongings.
            for (int i = 0; i < 6; i++) {
                try {
                    switch (i) {
                        case 0:
                            List<Accepted> acceptedList = null;
                            if (isNorth) {
                                acceptedList = configurationModel.getConfiguration().getNorthDivision().getAccepted();
                            } else {
                                acceptedList = configurationModel.getConfiguration().getSouthDivision().getAccepted();
                            }

                            List<Accepted> oldAcceptedList = null;
                            if (isNorth) {
                                oldAcceptedList = oldConfigurationModel.getConfiguration().getNorthDivision().getAccepted();
                            } else {
                                oldAcceptedList = oldConfigurationModel.getConfiguration().getSouthDivision().getAccepted();
                            }

                            // The array is sized from the new list and filled by index; an entry
                            // whose type is neither image nor video stays null in it.
                            Slideshow.acceptedSlides = new SlideBean[acceptedList.size()];
                            for (int j = 0; j < acceptedList.size(); j++) {
                                Accepted accepted = acceptedList.get(j);
                                // Old and new entries are paired by position, so the saved list
                                // needs an entry at every index j of the new one; otherwise the
                                // exception ends this category through its catch.
                                Accepted oldAccepted = oldAcceptedList.get(j);
                                if (accepted.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), accepted.getResourceExtension());
                                } else if (accepted.getResourceType().equalsIgnoreCase("video")) {
                                    // Videos carry their length parsed as an integer; a
                                    // non-numeric length also ends the category through its catch.
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), Integer.parseInt(accepted.getLength()), SlideBean.SlideType.VIDEO, accepted.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(accepted.getResourceExtension());
                                newResourceModel.setResourceName(accepted.getResourceName());
                                newResourceModel.setResourceType(accepted.getResourceType());
                                newResourceModel.setVersion(accepted.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldAccepted.getResourceExtension());
                                oldResourceModel.setResourceName(oldAccepted.getResourceName());
                                oldResourceModel.setResourceType(oldAccepted.getResourceType());
                                oldResourceModel.setVersion(oldAccepted.getVersion());

                                // Example: version 3 against a saved 2 at the same index queues
                                // the file; equal versions skip it, and a name plus extension
                                // already queued from another category is not added twice.
                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        case 1:
                            List<OnSite> onSiteList = null;
                            if (isNorth) {
                                onSiteList = configurationModel.getConfiguration().getNorthDivision().getOnSite();
                            } else {
                                onSiteList = configurationModel.getConfiguration().getSouthDivision().getOnSite();
                            }

                            List<OnSite> oldOnSiteList = null;
                            if (isNorth) {
                                oldOnSiteList = oldConfigurationModel.getConfiguration().getNorthDivision().getOnSite();
                            } else {
                                oldOnSiteList = oldConfigurationModel.getConfiguration().getSouthDivision().getOnSite();
                            }

                            // Same steps as the accepted category, applied to the onsite lists of
                            // the new and saved configurations.
                            Slideshow.onsiteSlides = new SlideBean[onSiteList.size()];
                            for (int j = 0; j < onSiteList.size(); j++) {
                                OnSite onSite = onSiteList.get(j);
                                OnSite oldOnSite = oldOnSiteList.get(j);
                                if (onSite.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), onSite.getResourceExtension());
                                } else if (onSite.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), Integer.parseInt(onSite.getLength()), SlideBean.SlideType.VIDEO, onSite.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(onSite.getResourceExtension());
                                newResourceModel.setResourceName(onSite.getResourceName());
                                newResourceModel.setResourceType(onSite.getResourceType());
                                newResourceModel.setVersion(onSite.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldOnSite.getResourceExtension());
                                oldResourceModel.setResourceName(oldOnSite.getResourceName());
                                oldResourceModel.setResourceType(oldOnSite.getResourceType());
                                oldResourceModel.setVersion(oldOnSite.getVersion());

                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        case 2:
                            List<LoadedShort> loadedShortList = null;
                            if (isNorth) {
                                loadedShortList = configurationModel.getConfiguration().getNorthDivision().getLoadedShort();
                            } else {
                                loadedShortList = configurationModel.getConfiguration().getSouthDivision().getLoadedShort();
                            }

                            List<LoadedShort> oldLoadedShortList = null;
                            if (isNorth) {
                                oldLoadedShortList = oldConfigurationModel.getConfiguration().getNorthDivision().getLoadedShort();
                            } else {
                                oldLoadedShortList = oldConfigurationModel.getConfiguration().getSouthDivision().getLoadedShort();
                            }

                            // Same steps for the loaded short lists; the entry pairing by index
                            // applies here as well.
                            Slideshow.loadedSlidesShort = new SlideBean[loadedShortList.size()];
                            for (int j = 0; j < loadedShortList.size(); j++) {
                                LoadedShort loadedShort = loadedShortList.get(j);
                                LoadedShort oldLoadShort = oldLoadedShortList.get(j);
                                if (loadedShort.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), loadedShort.getResourceExtension());
                                } else if (loadedShort.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), Integer.parseInt(loadedShort.getLength()), SlideBean.SlideType.VIDEO, loadedShort.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(loadedShort.getResourceExtension());
                                newResourceModel.setResourceName(loadedShort.getResourceName());
                                newResourceModel.setResourceType(loadedShort.getResourceType());
                                newResourceModel.setVersion(loadedShort.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldLoadShort.getResourceExtension());
                                oldResourceModel.setResourceName(oldLoadShort.getResourceName());
                                oldResourceModel.setResourceType(oldLoadShort.getResourceType());
                                oldResourceModel.setVersion(oldLoadShort.getVersion());

                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        case 3:
                            List<LoadedMedium> loadedMediumList = null;
                            if (isNorth) {
                                loadedMediumList = configurationModel.getConfiguration().getNorthDivision().getLoadedMedium();
                            } else {
                                loadedMediumList = configurationModel.getConfiguration().getSouthDivision().getLoadedMedium();
                            }

                            List<LoadedMedium> oldLoadedMediumList = null;
                            if (isNorth) {
                                oldLoadedMediumList = oldConfigurationModel.getConfiguration().getNorthDivision().getLoadedMedium();
                            } else {
                                oldLoadedMediumList = oldConfigurationModel.getConfiguration().getSouthDivision().getLoadedMedium();
                            }

                            // Same steps for the loaded medium lists.
                            Slideshow.loadedSlidesMedium = new SlideBean[loadedMediumList.size()];
                            for (int j = 0; j < loadedMediumList.size(); j++) {
                                LoadedMedium loadedMedium = loadedMediumList.get(j);
                                LoadedMedium oldLoadedMedium = oldLoadedMediumList.get(j);
                                if (loadedMedium.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), loadedMedium.getResourceExtension());
                                } else if (loadedMedium.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), Integer.parseInt(loadedMedium.getLength()), SlideBean.SlideType.VIDEO, loadedMedium.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(loadedMedium.getResourceExtension());
                                newResourceModel.setResourceName(loadedMedium.getResourceName());
                                newResourceModel.setResourceType(loadedMedium.getResourceType());
                                newResourceModel.setVersion(loadedMedium.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldLoadedMedium.getResourceExtension());
                                oldResourceModel.setResourceName(oldLoadedMedium.getResourceName());
                                oldResourceModel.setResourceType(oldLoadedMedium.getResourceType());
                                oldResourceModel.setVersion(oldLoadedMedium.getVersion());

                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        case 4:
                            List<LoadedLong> loadedLongList = null;
                            if (isNorth) {
                                loadedLongList = configurationModel.getConfiguration().getNorthDivision().getLoadedLong();
                            } else {
                                loadedLongList = configurationModel.getConfiguration().getSouthDivision().getLoadedLong();
                            }

                            List<LoadedLong> oldLoadedLongList = null;
                            if (isNorth) {
                                oldLoadedLongList = oldConfigurationModel.getConfiguration().getNorthDivision().getLoadedLong();
                            } else {
                                oldLoadedLongList = oldConfigurationModel.getConfiguration().getSouthDivision().getLoadedLong();
                            }

                            // Same steps for the loaded long lists.
                            Slideshow.loadedSlidesLong = new SlideBean[loadedLongList.size()];
                            for (int j = 0; j < loadedLongList.size(); j++) {
                                LoadedLong loadedLong = loadedLongList.get(j);
                                LoadedLong oldLoadedLong = oldLoadedLongList.get(j);
                                if (loadedLong.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), loadedLong.getResourceExtension());
                                } else if (loadedLong.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), Integer.parseInt(loadedLong.getLength()), SlideBean.SlideType.VIDEO, loadedLong.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(loadedLong.getResourceExtension());
                                newResourceModel.setResourceName(loadedLong.getResourceName());
                                newResourceModel.setResourceType(loadedLong.getResourceType());
                                newResourceModel.setVersion(loadedLong.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldLoadedLong.getResourceExtension());
                                oldResourceModel.setResourceName(oldLoadedLong.getResourceName());
                                oldResourceModel.setResourceType(oldLoadedLong.getResourceType());
                                oldResourceModel.setVersion(oldLoadedLong.getVersion());

                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        case 5:
                            List<Belongings> belongingsList = null;
                            if (isNorth) {
                                belongingsList = configurationModel.getConfiguration().getNorthDivision().getBelongings();
                            } else {
                                belongingsList = configurationModel.getConfiguration().getSouthDivision().getBelongings();
                            }

                            List<Belongings> oldBelongingsList = null;
                            if (isNorth) {
                                oldBelongingsList = oldConfigurationModel.getConfiguration().getNorthDivision().getBelongings();
                            } else {
                                oldBelongingsList = oldConfigurationModel.getConfiguration().getSouthDivision().getBelongings();
                            }

                            // Same steps for the belongings lists, the last category in the loop.
                            Slideshow.belongingsSlides = new SlideBean[belongingsList.size()];
                            for (int j = 0; j < belongingsList.size(); j++) {
                                Belongings belongings = belongingsList.get(j);
                                Belongings oldBelongings = oldBelongingsList.get(j);
                                if (belongings.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), belongings.getResourceExtension());
                                } else if (belongings.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), Integer.parseInt(belongings.getLength()), SlideBean.SlideType.VIDEO, belongings.getResourceExtension());
                                }

                                ResourceModel newResourceModel = new ResourceModel();
                                newResourceModel.setResourceExtension(belongings.getResourceExtension());
                                newResourceModel.setResourceName(belongings.getResourceName());
                                newResourceModel.setResourceType(belongings.getResourceType());
                                newResourceModel.setVersion(belongings.getVersion());

                                ResourceModel oldResourceModel = new ResourceModel();
                                oldResourceModel.setResourceExtension(oldBelongings.getResourceExtension());
                                oldResourceModel.setResourceName(oldBelongings.getResourceName());
                                oldResourceModel.setResourceType(oldBelongings.getResourceType());
                                oldResourceModel.setVersion(oldBelongings.getVersion());

                                if (newResourceModel.getVersion() > oldResourceModel.getVersion() && !contains(resourceNamesList, newResourceModel)) {
                                    resourceNamesList.add(newResourceModel);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "downloadImages() - case " + i + ", " + " error message '" + e.getMessage() + "'", e);
                }
            }

            Log.i("ImagesSize", "" + resourceNamesList.size());

            // An empty list means no file changed, so no download starts.
            if (resourceNamesList.size() != 0) {
                DownloadFilesFromURL downloadFiles = new DownloadFilesFromURL(new OnDownloadComplete() {
                    @Override
                    public void OnCompletion(String contents) {
                        initiateSlideshow();
                    }
                });
                // With isConfigurationFileDownload false the task ignores this argument's role as
                // a file name and builds each file URL from the same base plus the resource name.
                downloadFiles.execute("http://mdt.cabfleet.example:8080/BSM-Slides/AT/");
            }
        } catch (Exception e) {
            Log.w(TAG, "downloadImages() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Used when there is no saved configuration or the new configuration version is higher. It
     * rebuilds all six slide arrays and queues every referenced file, whatever is on disk and
     * whatever its version. The download runs when isImagesToBeDownload is set, and
     * initiateSlideshow runs after it.
     */
    private void downloadAllImages(final ConfigurationModel configurationModel) {
        try {
            resourceNamesList = new ArrayList<ResourceModel>();
            for (int i = 0; i < 6; i++) {
                try {
                    switch (i) {
                        case 0:
                            List<Accepted> acceptedList = null;
                            if (isNorth) {
                                acceptedList = configurationModel.getConfiguration().getNorthDivision().getAccepted();
                            } else {
                                acceptedList = configurationModel.getConfiguration().getSouthDivision().getAccepted();
                            }

                            Slideshow.acceptedSlides = new SlideBean[acceptedList.size()];
                            for (int j = 0; j < acceptedList.size(); j++) {
                                Accepted accepted = acceptedList.get(j);
                                if (accepted.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), accepted.getResourceExtension());
                                } else if (accepted.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), Integer.parseInt(accepted.getLength()), SlideBean.SlideType.VIDEO, accepted.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(accepted.getResourceExtension());
                                model.setResourceName(accepted.getResourceName());
                                model.setResourceType(accepted.getResourceType());

                                // Duplicates across categories are skipped by name plus extension,
                                // so a file used by two categories is fetched once.
                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 1:
                            List<OnSite> onSiteList = null;
                            if (isNorth) {
                                onSiteList = configurationModel.getConfiguration().getNorthDivision().getOnSite();
                            } else {
                                onSiteList = configurationModel.getConfiguration().getSouthDivision().getOnSite();
                            }

                            Slideshow.onsiteSlides = new SlideBean[onSiteList.size()];
                            for (int j = 0; j < onSiteList.size(); j++) {
                                OnSite onSite = onSiteList.get(j);
                                if (onSite.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), onSite.getResourceExtension());
                                } else if (onSite.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), Integer.parseInt(onSite.getLength()), SlideBean.SlideType.VIDEO, onSite.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(onSite.getResourceExtension());
                                model.setResourceName(onSite.getResourceName());
                                model.setResourceType(onSite.getResourceType());

                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 2:
                            List<LoadedShort> loadedShortList = null;
                            if (isNorth) {
                                loadedShortList = configurationModel.getConfiguration().getNorthDivision().getLoadedShort();
                            } else {
                                loadedShortList = configurationModel.getConfiguration().getSouthDivision().getLoadedShort();
                            }

                            Slideshow.loadedSlidesShort = new SlideBean[loadedShortList.size()];
                            for (int j = 0; j < loadedShortList.size(); j++) {
                                LoadedShort loadedShort = loadedShortList.get(j);
                                if (loadedShort.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), loadedShort.getResourceExtension());
                                } else if (loadedShort.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), Integer.parseInt(loadedShort.getLength()), SlideBean.SlideType.VIDEO, loadedShort.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedShort.getResourceExtension());
                                model.setResourceName(loadedShort.getResourceName());
                                model.setResourceType(loadedShort.getResourceType());

                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 3:
                            List<LoadedMedium> loadedMediumList = null;
                            if (isNorth) {
                                loadedMediumList = configurationModel.getConfiguration().getNorthDivision().getLoadedMedium();
                            } else {
                                loadedMediumList = configurationModel.getConfiguration().getSouthDivision().getLoadedMedium();
                            }

                            Slideshow.loadedSlidesMedium = new SlideBean[loadedMediumList.size()];
                            for (int j = 0; j < loadedMediumList.size(); j++) {
                                LoadedMedium loadedMedium = loadedMediumList.get(j);
                                if (loadedMedium.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), loadedMedium.getResourceExtension());
                                } else if (loadedMedium.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), Integer.parseInt(loadedMedium.getLength()), SlideBean.SlideType.VIDEO, loadedMedium.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedMedium.getResourceExtension());
                                model.setResourceName(loadedMedium.getResourceName());
                                model.setResourceType(loadedMedium.getResourceType());

                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 4:
                            List<LoadedLong> loadedLongList = null;
                            if (isNorth) {
                                loadedLongList = configurationModel.getConfiguration().getNorthDivision().getLoadedLong();
                            } else {
                                loadedLongList = configurationModel.getConfiguration().getSouthDivision().getLoadedLong();
                            }

                            Slideshow.loadedSlidesLong = new SlideBean[loadedLongList.size()];
                            for (int j = 0; j < loadedLongList.size(); j++) {
                                LoadedLong loadedLong = loadedLongList.get(j);
                                if (loadedLong.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), loadedLong.getResourceExtension());
                                } else if (loadedLong.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), Integer.parseInt(loadedLong.getLength()), SlideBean.SlideType.VIDEO, loadedLong.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedLong.getResourceExtension());
                                model.setResourceName(loadedLong.getResourceName());
                                model.setResourceType(loadedLong.getResourceType());

                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 5:
                            List<Belongings> belongingsList = null;
                            if (isNorth) {
                                belongingsList = configurationModel.getConfiguration().getNorthDivision().getBelongings();
                            } else {
                                belongingsList = configurationModel.getConfiguration().getSouthDivision().getBelongings();
                            }

                            Slideshow.belongingsSlides = new SlideBean[belongingsList.size()];
                            for (int j = 0; j < belongingsList.size(); j++) {
                                Belongings belongings = belongingsList.get(j);
                                if (belongings.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), belongings.getResourceExtension());
                                } else if (belongings.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), Integer.parseInt(belongings.getLength()), SlideBean.SlideType.VIDEO, belongings.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(belongings.getResourceExtension());
                                model.setResourceName(belongings.getResourceName());
                                model.setResourceType(belongings.getResourceType());
                                model.setVersion(belongings.getVersion());

                                if (!contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "downloadAllImages() - case " + i + ", " + " error message '" + e.getMessage() + "'", e);
                }
            }

            Log.i("ImagesSize", "" + resourceNamesList.size());

            // Both callers set this flag right before calling, so the download normally runs even
            // when the list is empty, which still shows the progress dialog and restarts the
            // slideshow.
            if (isImagesToBeDownload) {
                DownloadFilesFromURL downloadFiles = new DownloadFilesFromURL(new OnDownloadComplete() {
                    @Override
                    public void OnCompletion(String contents) {
                        initiateSlideshow();
                    }
                });
                downloadFiles.execute("http://mdt.cabfleet.example:8080/BSM-Slides/AT/");
            }
        } catch (Exception e) {
            Log.w(TAG, "downloadAllImages() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Builds the slide arrays from a configuration and queues only files not yet in the BSM
     * folder. When something is missing it downloads those files and then fetches the
     * configuration again before restarting the slideshow; when nothing is missing, no download
     * and no refetch happen here. This is the path taken at startup when a usable saved
     * configuration exists.
     */
    private void createSlidesData(final ConfigurationModel configurationModel) {
        try {
            Log.d(TAG, "createSlidesData() - " + configurationModel);
            resourceNamesList = new ArrayList<ResourceModel>();
            for (int i = 0; i < 6; i++) {
                try {
                    switch (i) {
                        case 0:
                            List<Accepted> acceptedList = null;
                            if (isNorth) {
                                acceptedList = configurationModel.getConfiguration().getNorthDivision().getAccepted();
                            } else {
                                acceptedList = configurationModel.getConfiguration().getSouthDivision().getAccepted();
                            }

                            // The log accepts a null list, but sizing the array needs a list; a
                            // null list ends this category through its catch.
                            Log.d(TAG, "number of accepted slides: " + (acceptedList != null ? acceptedList.size() : 0));
                            Slideshow.acceptedSlides = new SlideBean[acceptedList.size()];
                            for (int j = 0; j < acceptedList.size(); j++) {
                                Accepted accepted = acceptedList.get(j);
                                if (accepted.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), accepted.getResourceExtension());
                                } else if (accepted.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.acceptedSlides[j] = new SlideBean(accepted.getResourceName(), Integer.parseInt(accepted.getLength()), SlideBean.SlideType.VIDEO, accepted.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(accepted.getResourceExtension());
                                model.setResourceName(accepted.getResourceName());
                                model.setResourceType(accepted.getResourceType());

                                // A file counts as present when BSM/name.extension exists on
                                // external storage; e.g. name promo with extension jpg is skipped
                                // if BSM/promo.jpg is there.
                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 1:
                            List<OnSite> onSiteList = null;
                            if (isNorth) {
                                onSiteList = configurationModel.getConfiguration().getNorthDivision().getOnSite();
                            } else {
                                onSiteList = configurationModel.getConfiguration().getSouthDivision().getOnSite();
                            }

                            Log.d(TAG, "number of onsite slides: " + (onSiteList != null ? onSiteList.size() : 0));
                            Slideshow.onsiteSlides = new SlideBean[onSiteList.size()];
                            for (int j = 0; j < onSiteList.size(); j++) {
                                OnSite onSite = onSiteList.get(j);
                                if (onSite.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), onSite.getResourceExtension());
                                } else if (onSite.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.onsiteSlides[j] = new SlideBean(onSite.getResourceName(), Integer.parseInt(onSite.getLength()), SlideBean.SlideType.VIDEO, onSite.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(onSite.getResourceExtension());
                                model.setResourceName(onSite.getResourceName());
                                model.setResourceType(onSite.getResourceType());

                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 2:
                            List<LoadedShort> loadedShortList = null;
                            if (isNorth) {
                                loadedShortList = configurationModel.getConfiguration().getNorthDivision().getLoadedShort();
                            } else {
                                loadedShortList = configurationModel.getConfiguration().getSouthDivision().getLoadedShort();
                            }

                            Log.d(TAG, "number of loaded short slides: " + (loadedShortList != null ? loadedShortList.size() : 0));
                            Slideshow.loadedSlidesShort = new SlideBean[loadedShortList.size()];
                            for (int j = 0; j < loadedShortList.size(); j++) {
                                LoadedShort loadedShort = loadedShortList.get(j);
                                if (loadedShort.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), loadedShort.getResourceExtension());
                                } else if (loadedShort.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesShort[j] = new SlideBean(loadedShort.getResourceName(), Integer.parseInt(loadedShort.getLength()), SlideBean.SlideType.VIDEO, loadedShort.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedShort.getResourceExtension());
                                model.setResourceName(loadedShort.getResourceName());
                                model.setResourceType(loadedShort.getResourceType());

                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 3:
                            List<LoadedMedium> loadedMediumList = null;
                            if (isNorth) {
                                loadedMediumList = configurationModel.getConfiguration().getNorthDivision().getLoadedMedium();
                            } else {
                                loadedMediumList = configurationModel.getConfiguration().getSouthDivision().getLoadedMedium();
                            }

                            Log.d(TAG, "number of loaded medium slides: " + (loadedMediumList != null ? loadedMediumList.size() : 0));
                            Slideshow.loadedSlidesMedium = new SlideBean[loadedMediumList.size()];
                            for (int j = 0; j < loadedMediumList.size(); j++) {
                                LoadedMedium loadedMedium = loadedMediumList.get(j);
                                if (loadedMedium.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), loadedMedium.getResourceExtension());
                                } else if (loadedMedium.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesMedium[j] = new SlideBean(loadedMedium.getResourceName(), Integer.parseInt(loadedMedium.getLength()), SlideBean.SlideType.VIDEO, loadedMedium.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedMedium.getResourceExtension());
                                model.setResourceName(loadedMedium.getResourceName());
                                model.setResourceType(loadedMedium.getResourceType());

                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 4:
                            List<LoadedLong> loadedLongList = null;
                            if (isNorth) {
                                loadedLongList = configurationModel.getConfiguration().getNorthDivision().getLoadedLong();
                            } else {
                                loadedLongList = configurationModel.getConfiguration().getSouthDivision().getLoadedLong();
                            }

                            Log.d(TAG, "number of loaded long slides: " + (loadedLongList != null ? loadedLongList.size() : 0));
                            Slideshow.loadedSlidesLong = new SlideBean[loadedLongList.size()];
                            for (int j = 0; j < loadedLongList.size(); j++) {
                                LoadedLong loadedLong = loadedLongList.get(j);
                                if (loadedLong.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), loadedLong.getResourceExtension());
                                } else if (loadedLong.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.loadedSlidesLong[j] = new SlideBean(loadedLong.getResourceName(), Integer.parseInt(loadedLong.getLength()), SlideBean.SlideType.VIDEO, loadedLong.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(loadedLong.getResourceExtension());
                                model.setResourceName(loadedLong.getResourceName());
                                model.setResourceType(loadedLong.getResourceType());

                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        case 5:
                            List<Belongings> belongingsList = null;
                            if (isNorth) {
                                belongingsList = configurationModel.getConfiguration().getNorthDivision().getBelongings();
                            } else {
                                belongingsList = configurationModel.getConfiguration().getSouthDivision().getBelongings();
                            }

                            Log.d(TAG, "number of belongings slides: " + (belongingsList != null ? belongingsList.size() : 0));
                            Slideshow.belongingsSlides = new SlideBean[belongingsList.size()];
                            for (int j = 0; j < belongingsList.size(); j++) {
                                Belongings belongings = belongingsList.get(j);
                                Belongings oldBelongings = belongingsList.get(j);
                                if (belongings.getResourceType().equalsIgnoreCase("image")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), belongings.getResourceExtension());
                                } else if (belongings.getResourceType().equalsIgnoreCase("video")) {
                                    Slideshow.belongingsSlides[j] = new SlideBean(belongings.getResourceName(), Integer.parseInt(belongings.getLength()), SlideBean.SlideType.VIDEO, belongings.getResourceExtension());
                                }

                                ResourceModel model = new ResourceModel();
                                model.setResourceExtension(belongings.getResourceExtension());
                                model.setResourceName(belongings.getResourceName());
                                model.setResourceType(belongings.getResourceType());
                                model.setVersion(belongings.getVersion());

                                if (!checkIfResourceExists(model.getResourceName(), model.getResourceExtension()) && !contains(resourceNamesList, model)) {
                                    resourceNamesList.add(model);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "createSlidesData() - case " + i + ", " + " error message '" + e.getMessage() + "'", e);
                }
            }

            Log.i("ImagesSize", "" + resourceNamesList.size());

            // Nothing missing means neither the media download nor the configuration refetch
            // happens from this method.
            if (resourceNamesList.size() != 0) {
                DownloadFilesFromURL downloadFiles = new DownloadFilesFromURL(new OnDownloadComplete() {
                    @Override
                    public void OnCompletion(String contents) {
                        // downloadConfigurationFile sets its flag and starts its task before
                        // initiateSlideshow runs, so the slideshow starts with the slides just
                        // built while the new configuration is still loading.
                        downloadConfigurationFile();
                        initiateSlideshow();
                    }
                });
                downloadFiles.execute("http://mdt.cabfleet.example:8080/BSM-Slides/AT/");
            }
        } catch (Exception e) {
            Log.w(TAG, "createSlidesData() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Fetches configuration_schema.json and compares its top-level version with the saved copy. A
     * higher version, or no saved copy, stores the new JSON and downloads every file; otherwise
     * the saved JSON stays and only files with a higher per-resource version are fetched.
     */
    private void downloadConfigurationFile() {
        try {
            // Must be set before execute because the task reads it in doInBackground,
            // onProgressUpdate and onPostExecute to choose the JSON branch.
            isConfigurationFileDownload = true;
            DownloadFilesFromURL downLoadFiles = new DownloadFilesFromURL(new OnDownloadComplete() {
                @Override
                public void OnCompletion(String contents) {
                    try {
                        // Cleared before any media download is started from this callback, so that
                        // task takes the file-list branch.
                        isConfigurationFileDownload = false;
                        Log.d(TAG, "downloaded config file contents: " + contents);
                        ConfigurationModel newConfigurationModel = gson.fromJson(contents, ConfigurationModel.class);
                        isConfigurationFileExists = Helper.checkIfConfigurationExists(SlideshowActivity.this);
                        if (isConfigurationFileExists) {
                            String oldConfiguration = Helper.getConfiguration(SlideshowActivity.this);
                            ConfigurationModel oldConfigurationModel = gson.fromJson(oldConfiguration, ConfigurationModel.class);

                            // Example: saved version 1.0 and downloaded 1.1 takes the full
                            // download path; downloaded 1.0 against saved 1.0 takes the per-file
                            // path.
                            double prevVersion = oldConfigurationModel.getConfiguration().getVersion();

                            if (newConfigurationModel.getConfiguration().getVersion() > prevVersion) {
                                // The new JSON replaces the saved one only on this path and when
                                // no saved copy exists.
                                Helper.setConfiguration(SlideshowActivity.this, contents);
                                isImagesToBeDownload = true;
                                isAllFilesNeedToBeDownload = true;
                                downloadAllImages(newConfigurationModel);
                            } else {
                                isAllFilesNeedToBeDownload = false;
                                downloadImages(newConfigurationModel, oldConfigurationModel);
                            }
                        } else {
                            // No saved copy: the JSON is stored and every referenced file is
                            // downloaded.
                            isImagesToBeDownload = true;
                            Helper.setConfiguration(SlideshowActivity.this, contents);
                            downloadAllImages(newConfigurationModel);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "downloadConfigurationFile() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                    }
                }
            });
            downLoadFiles.execute("http://mdt.cabfleet.example:8080/BSM-Slides/AT/");
        } catch (Exception e) {
            Log.w(TAG, "downloadConfigurationFile() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Callback that DownloadFilesFromURL runs from onPostExecute on the main thread; contents is
     * the configuration JSON read back from disk after a configuration download and an empty
     * string after a media download.
     */
    public interface OnDownloadComplete {
        public void OnCompletion(String contents);
    }

    /**
     * Downloads either the configuration JSON or every file in resourceNamesList into the BSM
     * folder on external storage while showing a horizontal progress dialog. The mode comes from
     * the shared isConfigurationFileDownload flag, read on the background thread and again in
     * onPostExecute, so the flag must not change while a task runs. An exception stops the
     * remaining downloads with only a log line, and the completion callback still runs.
     */
    class DownloadFilesFromURL extends AsyncTask<String, String, String> {

        private OnDownloadComplete completionBlock;
        /**
         * Used only for the progress text; currentImageNo is zero-based, so the second of five
         * files shows 'Downloading files 2/5'.
         */
        int currentImageNo = 0, totalNumberOfImages = 0;

        public DownloadFilesFromURL(OnDownloadComplete completionBlock) {
            this.completionBlock = completionBlock;
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            // Creates and shows pDialog on the main thread before the background work starts.
            try {
                super.onPreExecute();
                createDialog(progress_bar_type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... url) {
            try {
                Log.i(TAG, "loading configuration from url: " + url);
                // The flag is read again here, on the background thread, to pick between the JSON
                // file and the media list.
                if (isConfigurationFileDownload) {

                    // One file in this mode, so the progress text reads 1/1.
                    totalNumberOfImages = 1;

                    // mkdirs creates the BSM folder on first use; the JSON is written there and
                    // read back in onPostExecute.
                    File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/BSM");

                    if (!downloadFolder.exists()) {
                        downloadFolder.mkdirs();
                    }

                    String configUrl = url[0] + "configuration_schema.json";

                    URL urltodown = new URL(configUrl);
                    // This connection is used only for the content length; the bytes come from a
                    // second request opened by openStream.
                    URLConnection conection = urltodown.openConnection();
                    conection.connect();
                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    InputStream input = new BufferedInputStream(urltodown.openStream(), 8192);

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/BSM/" + "configuration_schema.json");

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    // Progress is total * 100 / length, e.g. 512 of 2048 bytes gives 25; a missing
                    // length of -1 gives negative values, and a length of 0 throws and ends the
                    // download through the catch.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    // Streams are closed only on success; after an exception the method goes
                    // straight to the log and returns null.
                    input.close();
                } else {

                    // Media mode walks the list built by the most recent slide-building call, one
                    // file after another.
                    totalNumberOfImages = resourceNamesList.size();

                    for (int i = 0; i < resourceNamesList.size(); i++) {
                        currentImageNo = i;

                        Log.i(TAG, " Downloading File # " + i);

                        File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/BSM");

                        if (!downloadFolder.exists()) {
                            downloadFolder.mkdirs();
                        }

                        String resourceUrl = "", resourceName = "";

                        ResourceModel model = resourceNamesList.get(i);
                        // Images and videos build their URL the same way; any other type leaves
                        // resourceUrl empty, new URL throws, and the remaining files are skipped.
                        if (model.getResourceType().equalsIgnoreCase("image")) {
                            resourceName = model.getResourceName() + "." + model.getResourceExtension();
                            resourceUrl = "http://mdt.cabfleet.example:8080/BSM-Slides/AT/" + resourceName;
                        } else if (model.getResourceType().equalsIgnoreCase("video")) {
                            resourceName = model.getResourceName() + "." + model.getResourceExtension();
                            resourceUrl = "http://mdt.cabfleet.example:8080/BSM-Slides/AT/" + resourceName;
                        }

                        URL urltodown = new URL(resourceUrl);
                        URLConnection conection = urltodown.openConnection();
                        conection.connect();
                        // getting file length
                        int lenghtOfFile = conection.getContentLength();

                        // input stream to read file - with 8k buffer
                        InputStream input = new BufferedInputStream(urltodown.openStream(), 8192);

                        // Output stream to write file
                        OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/BSM/" + resourceName);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;

                        // Same percentage as above, now per file, so the bar restarts at 0 for
                        // each file.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();
                    }
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            // The return value is not used; onPostExecute chooses its action from the shared flag.
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            try {
                // Receives the percentage strings published in doInBackground; the dialog's
                // maximum is 100.
                pDialog.setProgress(Integer.parseInt(progress[0]));
                if (isConfigurationFileDownload) {
                    pDialog.setMessage("Downloading configuration file " + (currentImageNo + 1) + "/" + totalNumberOfImages + " Please wait...");
                } else {
                    pDialog.setMessage("Downloading files " + (currentImageNo + 1) + "/" + totalNumberOfImages + " Please wait...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses the dialog, then hands the configuration text or an empty string to the
            // callback.
            try {
                // dismiss the dialog after the file was downloaded
                dismissDialog();
                // The JSON is read back from the file on disk; if the download failed, whatever
                // file is left at that path is what gets read.
                if (isConfigurationFileDownload) {
                    // get content from file
                    String contents = Helper.readFile(Environment.getExternalStorageDirectory() + "/BSM/" + "configuration_schema.json");
                    completionBlock.OnCompletion(contents);
                } else {
                    completionBlock.OnCompletion("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses the slideshow and any playing video, stops the hourly update check and interrupts the
     * fare updater; the heartbeat timer keeps running until onDestroy.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();

            // Paused rather than stopped so onResume can continue the same slideshow.
            if (slideshow != null) {
                if (slideshow.isRunning() || slideshow.isAlive()) {
                    slideshow.pauseSlideshow();
                }
            }

            if (videoView != null) {
                if (videoView.getVisibility() == VideoView.VISIBLE) {
                    videoView.pause();
                    // Remaining time is duration minus position, e.g. 30000 - 12000 = 18000 ms,
                    // which onResume passes to the slideshow.
                    videoPausePosition = videoView.getCurrentPosition();
                    videoRemainingTime = videoView.getDuration() - videoPausePosition;
                }
            }

            // Hourly checks stop while paused; onResume schedules a fresh timer.
            if (updateTimer != null) {
                updateTimer.cancel();
            }

            // The updater is interrupted only while running; onResume starts a new one when it is
            // no longer running.
            if (fareUpdater == null || !fareUpdater.isRunning()) {
                return;
            }

            try {
                fareUpdater.interrupt();
            } catch (Exception e) {

            }
        } catch (Exception e) {
            Log.w(TAG, "onPause() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Restores services and display after the activity returns: fare updater, heartbeat, token
     * registration, update check, video position, slideshow, and the last saved status message.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Registered again on every resume so static callbacks reach this instance.
            AppController.setActivity(this);
            // -1 clears the request time set when the payment screen was opened.
            AppManager.requestTimeStamp = -1;

            if (fareUpdater == null || !fareUpdater.isRunning()) {
                fareUpdater = new FareUpdater(SlideshowActivity.this);
                fareUpdater.start();
            } else {
                // whenever app comes to foreground from background, we will sent fare request if fare updater is already running
                fareUpdater.sendFareRequest();
            }

            // Sends a heartbeat at once and then every 110 seconds; any earlier heartbeat timer is
            // cancelled inside.
            startHearBeatService();

            String token = Helper.getPreferencesValue(this, "token");
            // Resends the saved token each time; sendTokenToServer skips it while no cab number is
            // known.
            sendTokenToServer("http://dispatch.cabfleet.example:8080/AT/rest/fcm/register/bsm", token);

            scheduleUpdateCheck();

            if (videoView != null) {
                if (videoView.getVisibility() == VideoView.VISIBLE) {
                    videoView.postInvalidate();
                    // The video continues from the saved position, and the slideshow receives the
                    // remaining milliseconds through interruptAndSleep.
                    videoView.seekTo(videoPausePosition);
                    videoView.start();

                    if (videoRemainingTime > 0) {
                        slideshow.interruptAndSleep(videoRemainingTime);
                    }
                }
            }

            if (slideshow != null) {
                if (slideshow.isRunning() || slideshow.isAlive()) {
                    slideshow.resumeSlideshow();
                }
            }

            // Replays the last saved status word so the slide type survives a pause; after
            // DESTONSITE the saved word is CLEAR, which returns to type 0.
            String msg = Helper.getPreferencesValue(this, "message");
            if (!TextUtils.isEmpty(msg)) {
                handleMessage(msg);
            }

            // Discards any partial swipe text typed while the activity was paused.
            txtSwipeData.setText("");
        } catch (Exception e) {
            Log.w(TAG, "onPause() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Prefixes the payment button label with the fare when it is a positive number, e.g. fare
     * '12.50' gives '$12.5 - ' followed by the label. Null, blank, '0', non-numeric and
     * non-positive values leave the plain label.
     */
    public void updateButtonLabel() {
        try {
            if (fare != null && !"".equals(fare.trim()) && !"0".equals(fare.trim())) {
                String label = getString(R.string.btn_swipe_as_you_go);
                try {
                    double fareValue = Double.parseDouble(fare.trim());
                    if (fareValue > 0.0) {
                        label = "$" + rateFormat.format(fareValue) + " - " + label;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                swipeAsYouGo.setText(label);
            } else {
                String label = getString(R.string.btn_swipe_as_you_go);
                swipeAsYouGo.setText(label);
            }
        } catch (Exception e) {
            Log.w(TAG, "updateButtonLabel() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Cancels notifications, stops the slideshow, cancels the heartbeat timer and unregisters the
     * receiver; each step depends on the ones before it not throwing.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            try {
                if (slideshow != null) {
                    // Marks the slideshow as not running and interrupts it so it can end.
                    slideshow.setRunning(false);
                    slideshow.interrupt();
                }
            } catch (Exception e) {
                Log.w(TAG, "error while trying to stop slideshow thread", e);
            }

            if (hearBeatTimer != null) { // stop the timer
                hearBeatTimer.cancel();
            }
            // Pairs with registerReceiver in onCreate.
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            Log.w(TAG, "onDestroy() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Shows a bundled drawable; the visibility change is posted to the UI thread while the image
     * is set on the calling thread.
     */
    public void switchImage(int resourceId) {
        try {
            setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
            imageSwitcher.setImageResource(resourceId);
        } catch (Exception e) {
            Log.w(TAG, "switchImage() - error message '" + e.getMessage() + "'", e);
        }
    }

    public void switchImage(String name, String ext) {
        try {
            setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
            // Files are read from BSM on external storage, where DownloadFilesFromURL writes them;
            // e.g. name intro with extension png reads BSM/intro.png, and a missing file gives a
            // null drawable.
            String absolutePath = Environment.getExternalStorageDirectory().toString() + "/BSM/" + name + "." + ext;
            Drawable drawable = Drawable.createFromPath(absolutePath);
            imageSwitcher.setImageDrawable(drawable);
        } catch (Exception e) {
            Log.w(TAG, "switchImage() - error message '" + e.getMessage() + "'", e);
        }
    }

    public void showVideo(int resourceId) {
        try {
            setImageSwitcherVisibility(SlideBean.SlideType.VIDEO);
            videoView.setMediaController(null);
            Uri uri = Uri.parse("android.resource://" + packageName + "/" + resourceId);
            videoView.setVideoURI(uri);
            videoView.start();
        } catch (Exception e) {
            Log.w(TAG, "showVideo() - id '" + resourceId + "', error message '" + e.getMessage() + "'", e);
        }
    }

    public void showVideo(String name, String ext) {
        try {
            setImageSwitcherVisibility(SlideBean.SlideType.VIDEO);
            videoView.setMediaController(null);
            // Points the video view at the downloaded file by its plain path in the BSM folder.
            Uri uri = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/BSM/" + name + "." + ext);
            videoView.setVideoURI(uri);
            videoView.start();
        } catch (Exception e) {
            Log.w(TAG, "showVideo() - name '" + name + "', ext '" + ext + "', error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Dispatches a bundled slide by type; HIDE and any other type do nothing here.
     */
    public void showSlide(int resourceId, SlideBean.SlideType type) {
        try {
            switch (type) {
                case IMAGE:
                    switchImage(resourceId);
                    break;
                case VIDEO:
                    showVideo(resourceId);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "showSlide() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Same dispatch for a downloaded slide identified by name and extension.
     */
    public void showSlide(String name, SlideBean.SlideType type, String ext) {
        try {
            switch (type) {
                case IMAGE:
                    switchImage(name, ext);
                    break;
                case VIDEO:
                    showVideo(name, ext);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "showSlide() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Shows the image switcher or the video view, never both, or hides both for HIDE. The work is
     * posted to the UI thread so callers on any thread can use it. Leaving video stops playback
     * and seeks to 0, so the next video starts from the beginning.
     */
    public void setImageSwitcherVisibility(final SlideBean.SlideType type) {
        try {
            if (imageSwitcher != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case IMAGE:
                                try {
                                    if (imageSwitcher.getVisibility() == ImageSwitcher.GONE) {
                                        imageSwitcher.setVisibility(ImageSwitcher.VISIBLE);
                                    }

                                    if (videoView.getVisibility() == VideoView.VISIBLE) {
                                        videoView.setVisibility(VideoView.GONE);
                                        videoView.stopPlayback();
                                        videoView.seekTo(0);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "setImageSwitcherVisibility() - case IMAGE, error message '" + e.getMessage() + "'", e);
                                }
                                break;
                            case VIDEO:
                                try {
                                    if (imageSwitcher.getVisibility() == ImageSwitcher.VISIBLE) {
                                        imageSwitcher.setVisibility(ImageSwitcher.GONE); // set invisible the image switcher
                                    }

                                    // The video view is made visible here; playback itself is
                                    // started by showVideo.
                                    if (videoView.getVisibility() == VideoView.GONE) {
                                        videoView.setVisibility(VideoView.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "setImageSwitcherVisibility() - case VIDEO, error message '" + e.getMessage() + "'", e);
                                }
                                break;
                            case HIDE:
                                try {
                                    if (imageSwitcher.getVisibility() == ImageSwitcher.VISIBLE) {
                                        imageSwitcher.setVisibility(ImageSwitcher.GONE); // set invisible the image switcher
                                    }

                                    if (videoView.getVisibility() == VideoView.VISIBLE) {
                                        videoView.setVisibility(VideoView.GONE);
                                        videoView.stopPlayback();
                                        videoView.seekTo(0);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "setImageSwitcherVisibility() - case HIDE, error message '" + e.getMessage() + "'", e);
                                }
                            default:
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "setImageSwitcherVisibility() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Called by the ImageSwitcher for each of its child views; FIT_XY stretches every slide to
     * fill the screen whatever its aspect ratio.
     */
    @Override
    public View makeView() {
        ImageView view = new ImageView(this);
        try {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            Log.w(TAG, "makeView() - error message '" + e.getMessage() + "'", e);
        }
        return view;
    }

    /**
     * Routes the payment button through the SWIPE: message path, which sets the fare before
     * opening the payment screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSwipeAsYouGo) {
            handleMessage("SWIPE:");
        }
    }

    /**
     * Leaving it empty means the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {
        // null implementation
    }

    /**
     * Linear search that treats two resources as the same when name and extension match, ignoring
     * type and version. A null name or extension in the new model throws, is logged, and counts as
     * not found.
     */
    private boolean contains(ArrayList<ResourceModel> resourceNamesList, ResourceModel model) {
        try {
            for (ResourceModel m : resourceNamesList) {
                if (model.getResourceName().equals(m.getResourceName()) && model.getResourceExtension().equals(m.getResourceExtension())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "contains() - error message '" + e.getMessage() + "'", e);
        }
        return false;
    }

    /**
     * Keeps one notification visible at a time by cancelling all others before posting. Blank
     * messages are ignored, and a known version name is appended, e.g. 'Ready' becomes 'Ready (v'
     * plus the version name plus ')'.
     */
    public void sendNotification(int id, String message) {
        try {
            if (message != null && !"".equals(message.trim())) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (versionName != null && !"".equals(versionName.trim())) {
                    message += " (v" + versionName + ")";
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("BSM").setContentText(message);
                notificationManager.cancelAll();
                notificationManager.notify(id, builder.build());
            }
        } catch (Exception e) {
            Log.w(TAG, "sendNotification() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Plays the blink animation once on the payment button; every status word except CLEAR and
     * STOP calls it.
     */
    private void flashButton() {
        try {
            swipeAsYouGo.startAnimation(animBlink);
        } catch (Exception e) {
            Log.w(TAG, "flashButton() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Sets the flag that stops incoming swipe text from showing the swipe layout, and starts the
     * blinking animation.
     */
    private void startFlashing() {
        try {
            isSwipeBtnFlashing = true;
            swipeAsYouGo.startAnimation(animBlinking);
        } catch (Exception e) {
            Log.w(TAG, "startFlashing() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Clears that flag and removes any running animation from the button.
     */
    private void stopFlashing() {
        try {
            isSwipeBtnFlashing = false;
            swipeAsYouGo.clearAnimation();
        } catch (Exception e) {
            Log.w(TAG, "stopFlashing() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Switches the payment button background between the green and red colour resources.
     */
    private void changeButtonColor(boolean isGreenColor) {
        try {
            if (isGreenColor) {
                swipeAsYouGo.setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                swipeAsYouGo.setBackgroundColor(getResources().getColor(R.color.red));
            }
        } catch (Exception e) {
            Log.w(TAG, "changeButtonColor() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Central dispatcher for status strings from the broadcast receiver, the onResume replay, the
     * payment button and handleToast. Status words are matched case-insensitively and set the
     * slide type, flash the button and are saved for replay; prefixed messages such as CC:, FARE:
     * and SWIPE: are matched case-sensitively with startsWith. The first matching branch wins, so
     * the order of the checks matters.
     */
    public void handleMessage(String message) {
        try {
            // Created on demand so that setSlidesType and pauseSlideshow below always have an
            // object to act on.
            if (slideshow == null) {
                slideshow = new Slideshow(SlideshowActivity.this);
                slideshow.start(); // start the slideshow
            }
            if (message != null) {
                Log.d(TAG, "handleMessage() - message '" + message + "'");
                // Every non-null message refreshes the receive-time notification, formatted
                // HH:mm:ss, e.g. 14:05:09.
                Helper.setMessageReceiveNotification(this, "" + new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis())));
                if (message.equalsIgnoreCase(MSG_ACCEPTED)) {
                    slideshow.setSlidesType(0);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    // Saving the word lets onResume replay it after a pause.
                    Helper.setPreferencesValue(this, "message", message);
                } else if (message.equalsIgnoreCase(MSG_ONSITE)) {
                    slideshow.setSlidesType(1);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    Helper.setPreferencesValue(this, "message", message);

                    // whenever ON-SITE message comes from MT, we will sent fare update request
                    if (fareUpdater != null) {
                        fareUpdater.sendFareRequest();
                    }
                } else if (message.equalsIgnoreCase(MSG_LOADED) || message.equalsIgnoreCase(MSG_LOADED_MEDIUM)) {
                    slideshow.setSlidesType(3);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    Helper.setPreferencesValue(this, "message", message);

                    // whenever LOADED message comes from MT, we will sent fare update request
                    if (fareUpdater != null) {
                        fareUpdater.sendFareRequest();
                    }
                } else if (message.equalsIgnoreCase(MSG_LOADED_SHORT)) {
                    slideshow.setSlidesType(2);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    Helper.setPreferencesValue(this, "message", message);

                    // whenever LOADED SHORT message comes from MT, we will sent fare update request
                    if (fareUpdater != null) {
                        fareUpdater.sendFareRequest();
                    }
                } else if (message.equalsIgnoreCase(MSG_LOADED_LONG)) {
                    slideshow.setSlidesType(4);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    Helper.setPreferencesValue(this, "message", message);

                    // whenever LOADED LONG message comes from MT, we will sent fare update request
                    if (fareUpdater != null) {
                        fareUpdater.sendFareRequest();
                    }
                } else if (message.equalsIgnoreCase(MSG_SCH_LOADED)) {
                    slideshow.setSlidesType(3);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    Helper.setPreferencesValue(this, "message", message);

                    // whenever SCH-LOADED message comes from MT, we will sent fare update request
                    if (fareUpdater != null) {
                        fareUpdater.sendFareRequest();
                    }
                } else if (message.equalsIgnoreCase(MSG_DESTONSITE)) {
                    slideshow.setSlidesType(5);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                    flashButton();
                    // CLEAR is saved instead of DESTONSITE, so a later resume shows type 0 rather
                    // than these slides.
                    Helper.setPreferencesValue(this, "message", MSG_CLEAR);
                } else if (message.equalsIgnoreCase(MSG_CLEAR) || message.equalsIgnoreCase(MSG_STOP)) {
                    slideshow.setSlidesType(0);
                    setImageSwitcherVisibility(SlideBean.SlideType.IMAGE);
                } else if (message.startsWith("CC:")) {
                    // While the swipe dialog is visible the fare request is dropped, with no
                    // acknowledgement sent.
                    if (AppManager.isSwipeDialogVisible) {
                        return;
                    }
                    slideshow.pauseSlideshow();
                    // The amount after 'CC:' goes to the payment screen, e.g. 'CC:25.40' loads
                    // '25.40'.
                    PaymentProcessActivity.loadFare(message.replace("CC:", ""));
                    AppManager.isFareUpdateRequest = true;
                    Intent intent = new Intent(this, PaymentProcessActivity.class);
                    // NEW_TASK here, unlike the REORDER_TO_FRONT flag used by the swipe paths.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Tells the dispatch side that the fare request was received.
                    sendMessageToMDT("BSM:ACK");
                    AppManager.requestTimeStamp = System.currentTimeMillis();
                } else if (message.startsWith("FARE:")) {
                    // The fare is kept only if it parses as a double, e.g. 'FARE:18.75' stores
                    // '18.75'; 'FARE:abc' sets the payment screen's fare to '0' and leaves the
                    // local fare as it was.
                    String fareValue = message.replace("FARE:", "");
                    try {
                        Double.parseDouble(fareValue);
                        fare = fareValue;
                        PaymentProcessActivity.loadFare(fareValue);
                    } catch (Exception e) {
                        Log.w(TAG, "failed to parse fare '" + fareValue + "'");
                        PaymentProcessActivity.setFare("0");
                    }
                } else if (message.startsWith("CLEARFARE")) {
                    // Only the payment screen's fare is reset; the local fare stays and is passed
                    // on again by the next SWIPE: message.
                    PaymentProcessActivity.setFare("0");
                } else if (message.startsWith("SWIPE:")) {
                    // Passes the last good fare, which may be null if none has arrived.
                    PaymentProcessActivity.setFare(fare);
                    slideshow.pauseSlideshow();
                    Intent intent = new Intent(this, PaymentProcessActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else if (message.startsWith("Credit card approved:")) {
                    // These result prefixes are case-sensitive and must match exactly as written.
                    PaymentProcessActivity.setFare("0");

                    Toast.makeText(this, "Payment Successful", Toast.LENGTH_SHORT).show();
                } else if (message.startsWith("Credit Card Denied:")) {
                    Toast.makeText(this, "Payment Denied", Toast.LENGTH_SHORT).show();
                } else if (message.startsWith(MSG_LOST_CONNECTION)) {
                    // A lost-connection notice triggers an immediate heartbeat outside the
                    // 110-second schedule.
                    sendHearBeat();
                } else if (message.startsWith(MSG_STATUS)) {
                    // Status queries are answered with BSM:CONNECTED through the message endpoint.
                    sendMessageToMDT("BSM:CONNECTED");
                } else if (message.equalsIgnoreCase(MSG_SHOW_TOAST)) {
                    // Nothing is shown when no text was stored by handleToast.
                    if (toastMessage != null && !"".equals(toastMessage)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    toastMessage = null;
                                } catch (Exception e) {
                                    Log.e(TAG, "handleMessage() - error message '" + e.getMessage() + "'", e);
                                }
                            }
                        });
                    }
                }
            } else {
                Log.d(TAG, "handleMessage() - message is null");
            }
        } catch (Exception e) {
            Log.w(TAG, "error while trying to handle message '" + message + "'", e);
        }
    }

    /**
     * Returns the Android ID value stored in onCreate.
     */
    public static String getMacAddress() {
        return androidID;
    }

    /**
     * Returns the last fare set by a FARE: message or setFare; null until then.
     */
    public static String getFare() {
        return fare;
    }

    /**
     * Stores the text and shows it through the SHOW_TOAST branch of handleMessage; blank text is
     * ignored.
     */
    public void handleToast(String message) {
        try {
            if (message != null && !"".equals(message.trim())) {
                toastMessage = message;
                handleMessage(MSG_SHOW_TOAST);
            }
        } catch (Exception e) {
            Log.w(TAG, "handleToast() - error message '" + e.getMessage() + "'", e);
        }
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT, false);
    }

    /**
     * isPing places the toast at the top, otherwise it is centred; posted to the UI thread so any
     * thread can call it.
     */
    public void showToast(final String msg, final int duration, final boolean isPing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                    if (isPing) {
                        toast.setGravity(Gravity.TOP, 0, 0);
                    } else {
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.show();
                } catch (Exception e) {
                    Log.w(TAG, "showToast() - error message '" + e.getMessage() + "'", e);
                }
            }
        });
    }

    /**
     * Shows 'Taxi #: ' plus the number, or hides the label and empties it for null, blank or
     * 'NOT_FOUND' values.
     */
    public void showCabNumber(final String number) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cabNumber != null) {
                        if (number != null && !"".equals(number.trim()) && !"NOT_FOUND".equals(number)) {
                            if (cabNumber.getVisibility() == TextView.GONE) {
                                cabNumber.setVisibility(TextView.VISIBLE);
                            }
                            cabNumber.setText("Taxi #: " + number);
                        } else {
                            if (cabNumber.getVisibility() == TextView.VISIBLE) {
                                cabNumber.setVisibility(TextView.GONE);
                            }
                            cabNumber.setText("");
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "showCabNumber() - error message '" + e.getMessage() + "'", e);
                }
            }
        });
    }

    /**
     * Sets the shared static fare read by getFare and the SWIPE: path.
     */
    public static void setFare(String fare) {
        SlideshowActivity.fare = fare;
    }

    /**
     * Builds a non-cancellable horizontal dialog with a maximum of 100, matching the percentages
     * the download task publishes.
     */
    private void createDialog(int type) {
        try {
            switch (type) {
                case progress_bar_type:
                    pDialog = new ProgressDialog(SlideshowActivity.this);
                    pDialog.setMessage("Downloading file. Please wait...");
                    pDialog.setIndeterminate(false);
                    pDialog.setMax(100);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            try {
                Log.w(TAG, "createDialog() - error message '" + e.getMessage() + "'", e);
            } catch (Exception ex) {
                Log.w(TAG, "createDialog() - error message '" + ex.getMessage() + "'", ex);
            }

        }
    }

    /**
     * Hide progress dialog
     */
    private void dismissDialog() {
        // Dismisses the shared progress dialog only if it is still showing.
        try {
            if (pDialog != null && pDialog.isShowing()) { // dismiss the dialog after the file was downloaded
                pDialog.dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "dismissDialog() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Shows the swipe prompt, called from the swipe field's text watcher.
     */
    private void showSwipeLayout() {
        try {
            layoutSwipe.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.w(TAG, "showSwipeLayout() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Hides the swipe prompt, called when a swipe finishes.
     */
    private void hideSwipeLayout() {
        try {
            layoutSwipe.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w(TAG, "hideSwipeLayout() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Checks for BSM/name.extension on external storage, the path DownloadFilesFromURL writes; an
     * exception counts as not present.
     */
    private boolean checkIfResourceExists(String resourceName, String resourceExtension) {
        try {
            String name = resourceName + "." + resourceExtension;
            return (new File(Environment.getExternalStorageDirectory() + "/BSM/" + name)).exists();
        } catch (Exception e) {
            Log.w(TAG, "checkIfResourceExists() - error message '" + e.getMessage() + "'", e);
        }
        return false;
    }

    /**
     * Posts the cab number to the heartbeat endpoint when one is known. A non-empty reply is
     * parsed into HBResponseModel and logged by status, and the request time is stored under
     * 'request-timestamp'; errors and empty replies are only logged.
     */
    private void sendHearBeat() {
        try {
            if (PaymentProcessActivity.getCabNumber() != null && !TextUtils.isEmpty(PaymentProcessActivity.getCabNumber())) {
                String params = "?cabNumber=" + PaymentProcessActivity.getCabNumber();
                String url = "http://dispatch.cabfleet.example:8080/AT/rest/bsm/hb";
                webService.postMethod(url, params, new WebService.WebServiceInterface() {
                            @Override
                            public void OnCompletion(VolleyError error, String result) {
                                try {
                                    if (error != null) {
                                        if (error.networkResponse.statusCode == 404) {
                                            Log.i(TAG, "Cab number not found");
                                        }
                                    } else {
                                        if (result == null || TextUtils.isEmpty(result)) {
                                            Log.w(TAG, "some error occurred while sending heart beat");
                                        } else {
                                            // The reply is expected to be JSON with a status code;
                                            // 'SUCCESS' in any letter case counts as success.
                                            HBResponseModel model = gson.fromJson(result, HBResponseModel.class);
                                            if (model.getResponseStatusCode().equalsIgnoreCase("SUCCESS")) {
                                                Log.i("BSM Heart-Beat", model.getResponseMessage());
                                            } else {
                                                Log.i("BSM Heart-Beat", "Error saving heart beat");
                                            }

                                            Helper.setPreferencesValue(SlideshowActivity.this, "request-timestamp", "" + System.currentTimeMillis());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "sendHearBeat() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                                }
                            }
                        }, false, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "sendHearBeat() - error message '" + e.getMessage() + "'", e);
        }
    }
    /**
     * Sends a short text to the dispatch side for the current cab, with the text appended as is,
     * e.g. ?cn=<cab>&msg=BSM:ACK; nothing is sent without a cab number.
     */
    private void sendMessageToMDT(String messageToSend) {
        try {
            if (PaymentProcessActivity.getCabNumber() != null && !TextUtils.isEmpty(PaymentProcessActivity.getCabNumber())) {
                String params = "?cn=" + PaymentProcessActivity.getCabNumber() + "&msg=" + messageToSend;
                String url = "http://dispatch.cabfleet.example:8080/AT/rest/bsm/mdt/msg";
                webService.postMethod(url, params, new WebService.WebServiceInterface() {
                    @Override
                    public void OnCompletion(VolleyError error, String result) {
                        try {
                            if (error != null) {
                                if (error.networkResponse.statusCode == 404) {
                                    Log.i(TAG, "Cab number not found");
                                }
                            } else {
                                if (result == null || TextUtils.isEmpty(result)) {
                                    Log.w(TAG, "some error occurred while status");
                                } else {
                                    HBResponseModel model = gson.fromJson(result, HBResponseModel.class);
                                    if (model.getResponseStatusCode().equalsIgnoreCase("SUCCESS")) {
                                        Log.i("BSM Status", model.getResponseMessage());
                                    } else {
                                        Log.i("BSM Status", "Error saving Status");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "sendMessageToMDT() - OnCompletion() - error message '" + e.getMessage() + "'", e);
                        }
                    }
                }, false, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "sendMessageToMDT() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Sends the first heartbeat at once and then every 1000 * 110 = 110000 ms; posting through the
     * handler runs each send on the thread that started the service. Any earlier timer is
     * cancelled first, so repeated resumes keep a single schedule.
     */
    private void startHearBeatService() {
        try {
            final Handler handler = new Handler();
            if (hearBeatTimer != null) {
                hearBeatTimer.cancel();
            }
            hearBeatTimer = new Timer();
            doHearBeatAsynchronousTask = new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendHearBeat();
                            } catch (Exception e) {
                                Log.w(TAG, "startHearBeatService() - run() - error message '" + e.getMessage() + "'", e);
                            }
                        }
                    });
                }
            };
            hearBeatTimer.schedule(doHearBeatAsynchronousTask, 0, 1000 * 110); //execute in every 110000 ms
        } catch (Exception e) {
            Log.w(TAG, "startHearBeatService() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Schedules the first update check one hour after resume, 1000 * 60 * 60 = 3600000 ms, and
     * then hourly at a fixed rate. The timer thread calls verifyAppVersion, which moves its work
     * to the UI thread itself.
     */
    public void scheduleUpdateCheck() {
        try {
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            // Reset on each schedule and set after each run of the check.
            isUpdateCheckExecuted = false;
            /**
             * check update per hour
             */
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    verifyAppVersion();
                    isUpdateCheckExecuted = true;
                }
            }, 1000 * 60 * 60, 1000 * 60 * 60);
        } catch (Exception e) {
            Log.e(TAG, "scheduleUpdateCheck() - error message '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Reads the installed versionCode on the UI thread, fetches the server's version in a
     * background AsyncTask, and starts downloadAndInstall on the UI thread when the server number
     * is larger. A failed fetch returns -1, which is below any valid versionCode, so no update
     * starts.
     */
    public void verifyAppVersion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int currentVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).versionCode;

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (getVersion() > currentVersion) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            downloadAndInstall();
                                        } catch (Exception e) {
                                            Log.w(TAG, "failed to open application download URL", e);
                                        }
                                    }
                                });
                            }
                            return null;
                        }
                    }.execute();
                } catch (Exception e) {
                    Log.w(TAG, "error during update check", e);
                }
            }
        });
    }

    /**
     * Blocking HTTP GET, so it must run off the main thread; the body lines are joined and parsed
     * as an integer, e.g. a body of 57 followed by a newline gives 57. Non-2xx codes, I/O errors
     * and non-numeric bodies all return -1.
     */
    private int getVersion() {

        final String getVersionUrl = getString(R.string.cd_host)
                + "/servlet/OnlineOrderServices?command=appVersion&app=bsm-push&fleetId=1";

        int version = -1;

        HttpURLConnection connection;

        try {
            URL url = new URL(getVersionUrl);
            connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();

            // 2xx: Success
            if (responseCode >= 200 && responseCode < 300) {
                InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
                BufferedReader streamReader = new BufferedReader(inputStream);
                String responseStr = "";
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStr += inputStr;
                }
                streamReader.close();
                connection.disconnect();
                version = Integer.parseInt(responseStr.trim());
            } else {
                Log.w(TAG, "failed to get version, http response code is: " + responseCode);
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "failed to get version", e);
        }
        return version;
    }
    /**
     * Downloads the APK from the bsm_download_url resource to external storage with a progress
     * dialog, then opens the system installer only if the file names this package and carries the
     * same signatures. A non-200 reply shows an alert with the code; other failures are logged,
     * and the dialog is dismissed on every path.
     */
    private void downloadAndInstall() {

        final ProgressDialog pDialog = new ProgressDialog(SlideshowActivity.this);

        try {
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pDialog.setMessage("Downloading updates ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setMax(100);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    HttpURLConnection connection = null;
                    File outputFile = null;
                    FileOutputStream fos = null;
                    InputStream is = null;

                    try {
                        URL url = new URL(getString(R.string.bsm_download_url));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // The code is copied into a final local so the alert built on the UI
                            // thread can show it.
                            final int opCode = connection.getResponseCode();
                            Log.w(TAG, "failed to download updated version, response code [" + connection.getResponseCode() + "]");
                            pDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(SlideshowActivity.this);
                                        alert.setTitle("Download Failed!");
                                        alert.setMessage("Failed to download updated version, please try again later! Error Code: " + opCode);
                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                        alert.show();
                                    } catch (Exception e) {
                                        Log.w(TAG, "downloadAndInstall() - download failed alert, error message '" +e.getMessage() + "'", e);
                                    }
                                }
                            });
                            return null;
                        }

                        // get the contentLength of the file which we are going to download
                        int fileLength = connection.getContentLength();

                        // initialize input stream
                        is = connection.getInputStream();

                        outputFile = new File(Environment.getExternalStorageDirectory() + "/download/cabfleet/bsm.apk");
                        // mkdirs on the file path creates the parent folders and also a directory
                        // named bsm.apk; that directory exists, so the delete below removes it
                        // before the file is written.
                        outputFile.mkdirs();
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        Log.d(TAG, "Downloading path: " + outputFile.getPath());
                        fos = new FileOutputStream(outputFile);

                        byte[] buffer = new byte[1024 * 4];
                        int bufferLength = 0;
                        long total = 0;
                        // while the buffer contain bytes download continue
                        while ((bufferLength = is.read(buffer)) != -1) {
                            // in case user cancel the download, then stop the task
                            if (isCancelled()) {
                                is.close();
                                return null;
                            }
                            fos.write(buffer, 0, bufferLength);
                            total += bufferLength;
                            // Percent of the content length, e.g. 4096 of 8192 bytes gives 50,
                            // shown by onProgressUpdate.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        fos.flush();
                        fos.close();
                        // The installer is opened only after the signature check passes; otherwise
                        // the downloaded file is deleted.
                        if (!isSignedLikeThisApp(outputFile)) {
                            Log.w(TAG, "downloaded update does not match the installed application package or signature");
                            outputFile.delete();
                            return null;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A file URI with the package-archive MIME type sent through ACTION_VIEW
                        // opens the system installer in a new task.
                        intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "failed to download and install updated version, error message [" +e.getMessage()+"]", e);
                    } finally {
                        // The finally block runs for the early returns as well, so the dialog,
                        // streams and connection are released on every path.
                        try {
                            if (pDialog != null && pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException ignored) {
                        }

                        if (connection != null)
                            connection.disconnect();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    pDialog.setProgress(progress[0]);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            }.execute();
        } catch (Exception e) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            Log.w(TAG, "error during update check", e);
        }
    }

    /**
     * True only when the archive can be parsed, names this app's package, carries at least one
     * signature and has a signature array equal, element by element in order, to the installed
     * one. Any exception yields false, so an unreadable file is never installed.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            Log.w(TAG, "isSignedLikeThisApp() - error message '" + e.getMessage() + "'", e);
        }
        return false;
    }
}
