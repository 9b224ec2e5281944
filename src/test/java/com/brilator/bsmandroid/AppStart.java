/*
 * Drives the whole app by hand from the command line on an AppHarness. It launches the app, runs
 * the steps given in the steps property in order, and reports the front screen, a screenshot, the
 * screen texts and the last toast at the start, at each shot step and at the end. A pause follows
 * each step before the next one. At the end it prints every request the server received and closes
 * the harness.
 */
package com.brilator.bsmandroid;

import android.app.Dialog;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on its host: mvn -B test -Dtest=AppStart -Dsteps="..." (see README).
 * Steps, separated by ';': push:MESSAGE, tap:VIEW_ID, swipe (the reader types a card),
 * type:HEX, back, wait:MILLIS, shot:NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Pause after each step, in milliseconds. A wait step replaces it and a shot step sets it to
     * zero.
     */
    private static final long STEP_TIME = 2500;

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness(System.getProperty("androidId", AppHarness.ANDROID_ID));
        harness.launch();
        // The condition is never true, so await only lets the app run for 4 s before the first
        // report.
        harness.await(() -> false, 4000);
        report(harness, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            // Splits at the first colon only. push:CC:{...} gives name push and value CC:{...},
            // and back gives an empty value.
            String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String value = step.substring(name.length()).replaceFirst("^:", "");
            System.out.println("== step " + step);
            long time = STEP_TIME;
            switch (name) {
                case "push": harness.push(value); break;
                case "tap": harness.tap(value); break;
                case "swipe": harness.type(AppHarness.CARD); break;
                case "type": harness.type(value); break;
                case "back": // the back key goes to a dialog in front, else to the screen
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onBackPressed();
                    } else {
                        harness.front().onBackPressed();
                    }
                    break;
                case "wait": time = Long.parseLong(value); break;
                case "shot": report(harness, value); time = 0; break;
                // An unknown step fails the whole run rather than being skipped.
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            harness.await(() -> false, time);
        }
        report(harness, "end");
        System.out.println("== the server stand-in received:");
        for (String request : harness.server.requests()) {
            System.out.println("   " + request);
        }
        harness.close();
    }

    private static void report(AppHarness harness, String name) throws Exception {
        System.out.println("== screen " + harness.front().getClass().getSimpleName() + ", screenshot "
                + harness.screenshot(name) + ", texts: " + harness.texts());
        // ShadowToast keeps the latest toast of the whole run, so a toast from an earlier step is
        // printed again until a newer one shows.
        Toast toast = ShadowToast.getLatestToast();
        System.out.println("== last toast: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
    }
}
