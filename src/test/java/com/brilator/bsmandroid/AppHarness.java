package com.brilator.bsmandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.Activities.SlideshowActivity;
import com.brilator.bsmandroid.Firebase.BSMFirebaseMessagingService;
import com.brilator.bsmandroid.Models.FareBean;
import com.brilator.bsmandroid.Util.AppManager;
import com.brilator.bsmandroid.Util.Slideshow;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.FleetServer;

/**
 * The host's part, for the start and the tests: the device, the server stand-in, Android's
 * handling of started and finished screens, pushes, taps, the card reader's typing, screenshots.
 */
public class AppHarness {

    public static final String ANDROID_ID = "bsm-tablet-0001";

    /**
     * Lets ImageSwitcher run its own code: Robolectric's default shadow of ViewAnimator keeps a
     * displayed-child index of its own, so the slideshow's images landed on a hidden child.
     * Named in robolectric.properties.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final FleetServer server;
    public ActivityController<SlideshowActivity> slideshow;
    public ActivityController<PaymentProcessActivity> payment;
    /**
     * Every intent the app started, in order, including repeated starts of the payment screen.
     */
    public final List<Intent> started = new ArrayList<Intent>();

    public AppHarness(String androidId) throws Exception {
        // A relative path: it resolves against the working directory, so runs must start from the
        // directory that holds stubs/data.
        server = new FleetServer(new File("stubs/data"));
        server.start();
        // Set before any screen is built, so the app reads this id from its first launch on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and write permission already held before the app first asks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a new process: the app's static state starts empty
        PaymentProcessActivity.fareBean = new FareBean();
        PaymentProcessActivity.setCabNumber("");
        PaymentProcessActivity.selectedTipStr = "";
        SlideshowActivity.setFare(null);
        AppManager.isSwipeDialogVisible = false;
        AppManager.isFareUpdateRequest = false;
        // Null sets keep the switcher hidden until the app fills them from its configuration.
        Slideshow.acceptedSlides = Slideshow.onsiteSlides = Slideshow.loadedSlidesShort = null;
        Slideshow.loadedSlidesMedium = Slideshow.loadedSlidesLong = Slideshow.belongingsSlides = null;
    }

    public SlideshowActivity launch() {
        // setup() takes the screen through create, start and resume until it is visible.
        slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup();
        return slideshow.get();
    }

    public void close() {
        if (payment != null) {
            // The payment screen goes first, since it sits on top of the slideshow.
            payment.pause().stop().destroy();
        }
        slideshow.pause().stop().destroy();
        server.stop();
    }

    public Activity front() {
        return payment != null ? payment.get() : slideshow.get();
    }

    /** Runs the main looper and the background work until the condition holds or time is up. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long clock = System.currentTimeMillis();
        long settled = clock;
        while (true) {
            // the looper's clock follows the wall clock, so that delayed work runs on time
            long now = System.currentTimeMillis();
            // idleFor runs every task that falls due within the elapsed time. Example: 40 ms since
            // the last pass runs tasks due in those 40 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (follow()) {
                settled = now + 100; // a new screen in front: let it lay out and take the focus
            }
            // The condition is not checked before settled, so a true result always comes from a
            // screen given its 100 ms.
            if (now >= settled && condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // counts.
            if (now > end) {
                return false;
            }
            // The pause between passes lets the slideshow, fare updater and network threads make
            // progress.
            Thread.sleep(10);
        }
    }

    /** Android's part when the app starts a screen or finishes one; true when the front changed. */
    private boolean follow() {
        // Takes at most one started intent per pass; any others wait for later passes.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            started.add(next);
        }
        // Only the payment screen is followed; other intents are recorded and left alone.
        if (next != null && next.getComponent() != null && PaymentProcessActivity.class.getName().equals(next.getComponent().getClassName())) {
            if (payment == null) {
                // The slideshow is stopped but not destroyed, as a screen beneath another.
                slideshow.pause().stop();
                payment = Robolectric.buildActivity(PaymentProcessActivity.class, next).setup();
            } else {
                // A repeat start keeps the existing screen; it is paused and resumed, and the new
                // intent is not passed to it.
                payment.pause().resume();
            }
            return true;
        }
        if (payment != null && payment.get().isFinishing()) {
            // A finishing payment screen is destroyed, and the slideshow is brought back through
            // restart and resume.
            payment.pause().stop().destroy();
            payment = null;
            slideshow.restart().resume();
            return true;
        }
        return false;
    }

    /** A dispatch message, delivered as FCM delivers it. */
    public void push(String message) {
        // A fresh service for each message, taken through its own setup.
        BSMFirebaseMessagingService service = Robolectric.setupService(BSMFirebaseMessagingService.class);
        // The message travels as the data value under the key "text".
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("text", message)));
    }

    public View find(String idName) {
        // Looked up by name, so callers need no R class; an unknown name yields id 0.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first; the screen is searched only when the dialog lacks
        // the view.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : front().findViewById(id);
    }

    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    /** Whether the server stand-in got a request whose line holds the given text. */
    public boolean received(String part) {
        for (String request : server.requests()) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public void tap(String idName) {
        find(idName).performClick();
    }

    /** The card reader types like a keyboard into the focused field. */
    public void type(String text) {
        // The virtual keyboard map turns each character into the key presses a keyboard would
        // send, shift included.
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : keys.getEvents(text.toCharArray())) {
            // Sent to the screen in front, which routes the keys to its focused view.
            front().dispatchKeyEvent(event);
        }
    }

    /** A reader frame as hex: STX, length (low byte first), data, LRC, checksum, ETX. */
    public static String swipe(String track) {
        byte[] data = track.getBytes();
        // Length in two bytes, low first. Example: 300 data bytes give 2c 01.
        StringBuilder hex = new StringBuilder(String.format("02%02x%02x", data.length & 0xff, data.length >> 8));
        int lrc = 0, sum = 0;
        for (byte b : data) {
            hex.append(String.format("%02x", b));
            // LRC is the XOR of the data bytes and the checksum is their sum; both are cut to one
            // byte below.
            lrc ^= b;
            sum += b;
        }
        // Example: track "AB" (41 42) has LRC 03 and checksum 83, giving "0202004142038303".
        return hex.append(String.format("%02x%02x03", lrc & 0xff, sum & 0xff)).toString();
    }

    public static final String CARD = swipe("%B4111111111111111^CARDHOLDER/TEST^2912101000000000000000000000000?"
            + ";4111111111111111=29121010000000000000?");

    /** The visible texts of the screen in front and of its dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(front().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and views 1 px wide or less are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() <= 1) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The screen in front, with its dialog on top, as a PNG in target/. */
    public File screenshot(String name) throws Exception {
        // Sized to the display, whatever the window's own size.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dialog is drawn on the same canvas over the screen, also laid out to the full
        // display.
        draw(front().getWindow().getDecorView(), canvas, width, height);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), canvas, width, height);
        }
        // FileOutputStream creates no directories, so target/ must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        // Measured and laid out at exactly the display size first; a view that was never laid out
        // has no size to draw into.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
