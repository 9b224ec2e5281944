/*
 * Drives the app through AppHarness, with a fresh harness for each test, and checks results in
 * three places: the slide on screen, which slide() reads as the colour of one pixel; the texts of
 * named views; and the requests logged by harness.server. Most tests begin with
 * startAndShowSlides, which waits for the accepted slide and the push-token registration. They
 * then push messages and poll with harness.await until a condition holds or its time runs out.
 * Where only requests caused by a later step matter, the request count is saved before that step,
 * and only the entries after it are checked.
 */
package com.brilator.bsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.Firebase.BSMFirebaseMessagingService;
import com.brilator.bsmandroid.Util.Helper;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The slideshow's jobs: start, slides, trip messages, fare, payment request, status, update
 * check and push messaging, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {

    /**
     * The colour, without alpha, that slide() is expected to read for each slide. Tests compare
     * slide() against these values to tell which slide is showing.
     */
    static final int ACCEPTED = 0x4E342E, ONSITE = 0x3949AB, LOADED_SHORT = 0xEF6C00, LOADED_MEDIUM = 0x6A1B9A,
            LOADED_LONG = 0xAD1457, BELONGINGS = 0xF9A825;

    /**
     * Built anew in setUp for every test from AppHarness.ANDROID_ID, and closed in tearDown.
     */
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness(AppHarness.ANDROID_ID);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one.
        harness.close();
    }

    /** The colour of the slide on screen, or -1 while none shows. */
    static int slide(AppHarness harness) {
        // The switcher's current child is cast to ImageView, so the switcher's views must be
        // ImageViews.
        ImageSwitcher switcher = (ImageSwitcher) harness.slideshow.get().findViewById(R.id.imageSwitcher);
        Drawable drawable = ((ImageView) switcher.getCurrentView()).getDrawable();
        // A hidden switcher, or a drawable that is not a bitmap, counts as no slide. A null
        // drawable also fails instanceof, so the method returns -1 before any image has been set.
        if (switcher.getVisibility() != View.VISIBLE || !(drawable instanceof BitmapDrawable)) {
            return -1;
        }
        // The mask drops the alpha byte, so an opaque pixel 0xFF123456 gives 0x123456, which is
        // directly comparable to the constants above.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) & 0xFFFFFF;
    }

    /**
     * Fails the test unless, within 20000 ms, the accepted slide shows and a request containing
     * "fcm/register" has reached the server.
     */
    private void startAndShowSlides() throws Exception {
        harness.launch();
        assertTrue(harness.await(() -> slide(harness) == ACCEPTED && harness.received("fcm/register"), 20000));
    }

    @Test
    public void startShowsCabNumberAndSendsDivisionAndToken() throws Exception {
        startAndShowSlides();
        assertEquals("Taxi #: 1234", harness.text("txt_cab_number"));
        assertTrue(harness.received("command=getCabDivision"));
        assertEquals("1", Helper.getPreferencesValue(harness.app, "division"));
        // The token the app registered for cab 1234 must equal the installation's token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), harness.server.tokens.get("1234"));
    }

    @Test
    public void firstStartDownloadsSlidesAndLaterStartUsesKeptConfiguration() throws Exception {
        startAndShowSlides();
        // The app keeps its downloaded configuration and slides in the BSM folder of external
        // storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "BSM");
        for (String file : new String[]{"configuration_schema.json", "accepted_1.png", "belongings_1.png", "loaded_long_video.mp4"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        // Takes the activity through pause, stop and destroy, so the next launch starts a new one
        // that must rely on the files already kept.
        harness.slideshow.pause().stop().destroy();
        // Requests logged up to here come from the first start. Only the ones after this index are
        // checked.
        int before = harness.server.requests().size();
        harness.launch();
        assertTrue(harness.await(() -> slide(harness) == ACCEPTED, 10000));
        // No request after the relaunch may ask for a slide download.
        for (String request : harness.server.requests().subList(before, harness.server.requests().size())) {
            assertFalse(request, request.contains("BSM-Slides"));
        }
    }

    @Test
    public void tripMessagesSwitchTheSlides() throws Exception {
        startAndShowSlides();
        // Pairs with colours by index: message i must bring slide colour i. "LOADED" and
        // "SCH-LOADED" both expect the medium slide, and "CLEAR" returns to the accepted one.
        String[] messages = {"ONSITE", "LOADED", "LOADED_SHORT", "LOADED_LONG", "SCH-LOADED", "DESTONSITE", "CLEAR"};
        int[] colours = {ONSITE, LOADED_MEDIUM, LOADED_SHORT, LOADED_LONG, LOADED_MEDIUM, BELONGINGS, ACCEPTED};
        for (int i = 0; i < messages.length; i++) {
            harness.push(messages[i]);
            // Copied to a final local because the lambda cannot capture colours[i] while i
            // changes.
            final int colour = colours[i];
            assertTrue(messages[i], harness.await(() -> slide(harness) == colour, 5000));
        }
    }

    @Test
    public void pausedSlideshowChangesNoSlideUntilResumed() throws Exception {
        startAndShowSlides();
        harness.tap("btnSwipeAsYouGo");
        // The tap opens the payment screen, which then stays in front while the next message
        // arrives.
        assertTrue(harness.await(() -> harness.payment != null, 5000));
        harness.push("ONSITE");
        // The condition never holds and the result is ignored; the call is used only for its
        // one-second delay before checking the slide.
        harness.await(() -> false, 1000);
        // While the payment screen is in front, the ONSITE message has not changed the slide.
        assertEquals(ACCEPTED, slide(harness));
        harness.front().onBackPressed();
        // Closing the payment screen lets the held ONSITE message take effect, so the message was
        // delayed rather than lost.
        assertTrue(harness.await(() -> slide(harness) == ONSITE, 5000));
    }

    @Test
    public void fareShowsOnTheButtonAndOnSiteAsksTheMeter() throws Exception {
        startAndShowSlides();
        int before = harness.server.requests().size();
        harness.push("ONSITE");
        // The requests since the push are joined by List.toString and searched for the meter fare
        // query sent for cab 1234.
        assertTrue(harness.await(() -> harness.server.requests().subList(before, harness.server.requests().size())
                .toString().contains("mdt/msg?cn=1234&msg=BSM:FARE"), 5000));
        harness.push("FARE:12.50");
        // The fare "12.50" appears as "$12.5" on the button, without the trailing zero.
        assertTrue(harness.await(() -> harness.text("btnSwipeAsYouGo").equals("$12.5 - Swipe As You Go"), 5000));
    }

    @Test
    public void ccOpensThePaymentScreenWithTheFareAndAcknowledges() throws Exception {
        startAndShowSlides();
        harness.push("CC:{\"fare\":\"20.00\",\"tip\":\"3.00\"}");
        // The CC message must both open the payment screen and send BSM:ACK back.
        assertTrue(harness.await(() -> harness.payment != null && harness.received("msg=BSM:ACK"), 5000));
        assertTrue(harness.await(() -> "20.00".equals(harness.text("lblFareAmount")), 5000));
        assertEquals("3.00", PaymentProcessActivity.fareBean.getTip());
        // A CC message whose body is not fare JSON must not replace the fare.
        harness.push("CC:not a fare");
        harness.await(() -> false, 500);
        // The fare set by the first message stays, and getFare gives it as "020.00".
        assertEquals("020.00", PaymentProcessActivity.getFare());
    }

    @Test
    public void statusAndLostConnectionAnswerDispatch() throws Exception {
        startAndShowSlides();
        harness.push("__STATUS__");
        assertTrue(harness.await(() -> harness.received("msg=BSM:CONNECTED"), 5000));
        // Heartbeats counted so far, so that LOST_CONNECTION must add at least one more.
        int heartbeats = count("bsm/hb?cabNumber=1234");
        harness.push("LOST_CONNECTION");
        assertTrue(harness.await(() -> count("bsm/hb?cabNumber=1234") > heartbeats, 5000));
        // Live java.util.Timer threads before the pause and resume cycles.
        int timers = timerThreads();
        for (int i = 0; i < 3; i++) {
            // Three pause and resume cycles. If each resume added a heartbeat timer without ending
            // the old one, the count below would rise.
            harness.slideshow.pause().resume();
        }
        harness.await(() -> false, 500);
        // At most as many timer threads as before, so the cycles left no extra timers running.
        assertTrue("one heart beat timer after resuming", timerThreads() <= timers);
    }

    private static int timerThreads() {
        int count = 0;
        // java.util.Timer names its thread "Timer-" followed by a number unless it is given a
        // name, so this counts those timers.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.isAlive() && thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    /**
     * Counts logged requests that contain part. A request is counted once, even if part occurs in
     * it twice.
     */
    private int count(String part) {
        int count = 0;
        for (String request : harness.server.requests()) {
            count += request.contains(part) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newerVersionIsFetchedAndRefusedBySignatureCheck() throws Exception {
        // Makes the server report version 2 as the newest, which sets off the download.
        harness.server.settings.setProperty("appVersion", "2");
        startAndShowSlides();
        assertTrue(harness.await(() -> harness.received("/BSM-Apk/bsm.apk"), 10000));
        File apk = new File(Environment.getExternalStorageDirectory(), "download/cabfleet/bsm.apk");
        // The downloaded package must be gone from download/cabfleet within 5 seconds.
        assertTrue(harness.await(() -> !apk.exists(), 5000));
        // No ACTION_VIEW intent may have been started, so the package was never handed on to be
        // opened.
        for (Intent intent : harness.started) {
            assertFalse(Intent.ACTION_VIEW.equals(intent.getAction()));
        }
    }

    @Test
    public void versionThatIsNotANumberIsIgnoredWithoutACrash() throws Exception {
        // Copy-on-write because the handler may add crashes from background threads while the test
        // reads the list.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            harness.server.settings.setProperty("appVersion", "2 beta");
            startAndShowSlides();
            // The version query must have gone out before the extra second below gives a crash
            // time to happen.
            assertTrue(harness.await(() -> harness.received("command=appVersion"), 10000));
            harness.await(() -> false, 1000);
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertFalse(harness.received("/BSM-Apk/bsm.apk"));
        } finally {
            // Restores the earlier handler so that later tests do not collect into this list.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void pushServiceHandsMessagesOnAndSendsNewToken() throws Exception {
        startAndShowSlides();
        // Robolectric creates the app's messaging service and runs its onCreate, as Android would.
        BSMFirebaseMessagingService service = Robolectric.setupService(BSMFirebaseMessagingService.class);
        service.onNewToken("token-2");
        assertTrue(harness.await(() -> "token-2".equals(harness.server.tokens.get("1234")), 5000));
        harness.push("DESTONSITE");
        List<Intent> broadcasts = shadowOf(harness.app).getBroadcastIntents();
        // The newest broadcast must be limited to the app's own package.
        assertEquals(harness.app.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        assertTrue(harness.await(() -> slide(harness) == BELONGINGS, 5000));
        // The pushed message must not have destroyed the slideshow activity.
        assertNotNull(harness.slideshow.get());
    }
}
