/*
 * Checks how the app starts when dispatch does not know the device or its cab, and which slides it
 * downloads when a kept configuration is compared with the server's. Each test builds its own
 * AppHarness and changes the server or the device before launch. It then waits on requests the
 * server received, on screen texts or on log lines. tearDown closes whichever harness the test or
 * keep created.
 */
package com.brilator.bsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.brilator.bsmandroid.Util.Helper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * What dispatch refuses (an unknown device, an unknown cab) and the kept configuration against a
 * newer or an equal one on the slides server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DispatchTest {

    /**
     * Slide images plus configuration_schema.json. keep copies every file in it except
     * accepted_2.png, the schema included, into the app's BSM folder.
     */
    private static final File SLIDES = new File("stubs/data/slides");

    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void unknownDeviceTriesTheMacLeavesTheCabBlankAndCannotPay() throws Exception {
        harness = new AppHarness("unknown-tablet");
        harness.launch();
        // With an unknown android id, the app authenticates with the device's MAC address in the
        // id parameter instead.
        assertTrue(harness.await(() -> harness.received("auth?id=02-00-00-00-00-00&type=fcm"), 10000));
        assertEquals("", harness.text("txt_cab_number"));
        harness.tap("btnSwipeAsYouGo");
        assertTrue(harness.await(() -> harness.payment != null, 5000));
        harness.tap("kbNumKey5");
        harness.tap("btnNext");
        assertTrue(harness.await(() -> harness.find("btnTip15") != null, 5000));
        harness.type(AppHarness.CARD);
        // A plain 1.5 s pause for the typed swipe, since the condition is never true.
        harness.await(() -> false, 1500);
        harness.tap("btnNext");
        assertTrue(harness.await(() -> harness.find("btnProcessPayment") != null, 5000));
        harness.tap("btnProcessPayment");
        assertTrue(harness.await(() -> harness.find("txt_reason") != null, 5000));
        assertTrue(harness.text("txt_reason"), harness.text("txt_reason").endsWith("Cab number not found"));
        // The reason is shown while the server never got a payment request, so the blank cab stops
        // the payment before it is sent.
        assertFalse(harness.received("payment/process"));
    }

    @Test
    public void deviceWithoutAMacAddressStillStarts() throws Exception {
        harness = new AppHarness(AppHarness.ANDROID_ID);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Set before launch, so the app finds no MAC address from its first start on. It must
        // still reach the cab number within 20 s.
        shadowOf(info).setMacAddress(null);
        shadowOf((WifiManager) harness.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        harness.launch();
        assertTrue(harness.await(() -> "Taxi #: 1234".equals(harness.text("txt_cab_number")), 20000));
    }

    @Test
    public void unknownCabOnHeartBeatIsReportedAsAnError() throws Exception {
        harness = new AppHarness(AppHarness.ANDROID_ID);
        // With cab 1234 unknown to the server from the start, the test waits for the app's
        // heart-beat error log line.
        harness.server.cabs.remove("1234");
        harness.launch();
        assertTrue(harness.await(() -> ShadowLog.getLogsForTag("BSM Heart-Beat").stream()
                .anyMatch(log -> log.msg.equals("Error saving heart beat")), 10000));
    }

    /** Keeps the server's configuration, changed, with every slide but accepted_2 already downloaded. */
    private void keep(JsonObject configuration) throws Exception {
        // Creates the harness without launching it, so the kept configuration and slide files are
        // in place before the app starts. The caller then launches.
        harness = new AppHarness(AppHarness.ANDROID_ID);
        Helper.setConfiguration(harness.app, configuration.toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "BSM");
        folder.mkdirs();
        for (File file : SLIDES.listFiles()) {
            if (!file.getName().equals("accepted_2.png")) {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
            }
        }
    }

    /**
     * Parses the schema file on each call, so every test gets its own copy of the configuration
     * object to change before keeping it.
     */
    private static JsonObject serverConfiguration() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(SLIDES, "configuration_schema.json").toPath())))
                .getAsJsonObject().getAsJsonObject("configuration");
    }

    @Test
    public void newerConfigurationDownloadsEverySlideAgain() throws Exception {
        JsonObject configuration = serverConfiguration();
        // With the kept configuration at version 1, the app fetches slides that are already on
        // disk, such as loaded_short_1 and belongings_1.
        configuration.addProperty("version", 1);
        JsonObject kept = new JsonObject();
        kept.add("configuration", configuration);
        keep(kept);
        harness.launch();
        assertTrue(harness.await(() -> harness.received("AT/loaded_short_1.png") && harness.received("AT/belongings_1.png"), 10000));
    }

    @Test
    public void equalConfigurationDownloadsOnlyNewerSlides() throws Exception {
        JsonObject configuration = serverConfiguration();
        for (String division : new String[]{"northDivision", "southDivision"}) {
            // Only the first onSite slide of each division gets kept version 0. The app is then
            // expected to fetch onsite_1, to fetch accepted_2 because keep left it off disk, and
            // to leave loaded_short_1 alone.
            configuration.getAsJsonObject(division).getAsJsonArray("onSite").get(0).getAsJsonObject().addProperty("version", 0);
        }
        JsonObject kept = new JsonObject();
        kept.add("configuration", configuration);
        keep(kept);
        harness.launch();
        assertTrue(harness.await(() -> harness.received("AT/onsite_1.png"), 10000));
        // Checked without waiting, so accepted_2 must already have been requested by the time
        // onsite_1 was.
        assertTrue(harness.received("AT/accepted_2.png"));
        assertFalse(harness.received("AT/loaded_short_1.png"));
    }
}
