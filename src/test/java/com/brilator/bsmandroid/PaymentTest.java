/*
 * Walks the payment screens as a rider would: a fare pushed from dispatch or typed on the keypad,
 * a tip, a swiped card and the server's answer. It also covers swipe errors, fare updates and the
 * back key. Every test starts from a launched app whose cab number has arrived. Screens are read
 * through view ids and through the fare and card data that PaymentProcessActivity exposes in
 * static methods. A non-null harness.payment is taken to mean the payment screens are open, and
 * null to mean they have closed.
 */
package com.brilator.bsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.Activities.SlideshowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The payment screens: swipe, fare, tip, payment and its answers, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {

    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness(AppHarness.ANDROID_ID);
        harness.launch();
        // Waits for cab 1234 from dispatch, since a payment with a blank cab is refused.
        assertTrue(harness.await(() -> "Taxi #: 1234".equals(harness.text("txt_cab_number")), 20000));
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private boolean shown(String idName) {
        View view = harness.find(idName);
        // isShown also requires every ancestor to be visible, so a found view of a hidden screen
        // does not count.
        return view != null && view.isShown();
    }

    /** From the slideshow through the fare screen (the fare from dispatch) to the tip screen. */
    private void openTipScreen(String fare) throws Exception {
        // The fare comes from a FARE push, and the tip tests work from it. For example, 20.00
        // gives a 3.00 tip at 15%.
        harness.push("FARE:" + fare);
        harness.await(() -> false, 300);
        harness.tap("btnSwipeAsYouGo");
        assertTrue(harness.await(() -> harness.payment != null && shown("lblFareAmount"), 5000));
        harness.tap("btnNext");
        assertTrue(harness.await(() -> shown("btnTip15"), 5000));
    }

    private void pay() throws Exception {
        harness.type(AppHarness.CARD);
        // Next is tapped only once the typed card hex has become the activity's card data.
        assertTrue(harness.await(() -> AppHarness.CARD.equals(PaymentProcessActivity.getCardData()), 5000));
        harness.tap("btnNext");
        assertTrue(harness.await(() -> shown("btnProcessPayment"), 5000));
        assertEquals("Press to process payment", harness.text("btnProcessPayment"));
        harness.tap("btnProcessPayment");
    }

    @Test
    public void swipeOnTheSlideshowOpensThePaymentScreensWithTheCard() throws Exception {
        // A swipe on the slideshow itself opens the payment screens, with no tap on
        // btnSwipeAsYouGo.
        harness.type(AppHarness.CARD);
        assertTrue(harness.await(() -> harness.payment != null, 5000));
        assertEquals(AppHarness.CARD, PaymentProcessActivity.getCardData());
    }

    @Test
    public void badSwipesShowTheSwipeErrorAndShortDataPassesOnlyAsOneFrame() throws Exception {
        // This frame is rejected on the slideshow with the read error.
        harness.type("02414203");
        assertTrue(harness.await(() -> shown("txt_reason"), 5000));
        assertEquals("Error reading credit card, please try again.", harness.text("txt_reason"));
        harness.tap("btn_close");
        String notHex = "02" + "zz".repeat(100) + "03"; // long enough, but no hex bytes
        harness.type(notHex);
        assertTrue(harness.await(() -> shown("txt_reason"), 5000));
        harness.tap("btn_close");
        // From here on the swipes are handled by the payment screens, where a rejected frame gives
        // a different reason than on the slideshow.
        harness.tap("btnSwipeAsYouGo");
        assertTrue(harness.await(() -> harness.payment != null, 5000));
        String shortFrame = AppHarness.swipe("%B4111111111111111^A/B^2912?");
        harness.type(shortFrame);
        assertTrue(harness.await(() -> shortFrame.equals(PaymentProcessActivity.getCardData()), 5000));
        harness.type(shortFrame.replace("412f42", "412f43")); // a wrong LRC and checksum
        assertTrue(harness.await(() -> shown("txt_reason"), 5000));
        assertEquals("Credit card data not retrieved. Try again in a while", harness.text("txt_reason"));
        // The rejected frame also clears the card data taken before it, so the earlier good swipe
        // is not kept.
        assertEquals("", PaymentProcessActivity.getCardData());
        harness.tap("btn_close");
        harness.type(notHex);
        assertTrue(harness.await(() -> shown("txt_reason"), 5000));
        harness.tap("btn_close");
        // After two errors the same good frame is accepted again, so a rejected swipe does not
        // block later ones.
        harness.type(shortFrame);
        assertTrue(harness.await(() -> shortFrame.equals(PaymentProcessActivity.getCardData()), 5000));
    }

    @Test
    public void numericKeysTypeTheFareAndNextLeadsToTips() throws Exception {
        harness.tap("btnSwipeAsYouGo");
        assertTrue(harness.await(() -> harness.payment != null && shown("lblFareAmount"), 5000));
        harness.tap("btnNext");
        harness.await(() -> false, 300);
        // Next with no fare typed keeps the fare screen, so no tip button shows after the 300 ms
        // pause.
        assertFalse("an empty fare keeps Next", shown("btnTip15"));
        // Traced: 1, 2, dot and 5 give 12.5. The second dot changes nothing, 0 gives 12.50, and
        // backspace takes the 0 off, leaving 12.5.
        for (String key : new String[]{"kbNumKey1", "kbNumKey2", "kbNumKeyDot", "kbNumKey5", "kbNumKeyDot", "kbNumKey0", "kbNumKeyBackspace"}) {
            harness.tap(key);
        }
        assertEquals("12.5", harness.text("lblFareAmount"));
        // The fare the activity holds is padded to 012.50, unlike the label's 12.5.
        assertEquals("012.50", PaymentProcessActivity.getFare());
        // With the email field focused, the keypad's symbol keys type into it: $ and then .com.
        harness.tap("txtEmail");
        harness.tap("kbKeyDollor");
        harness.tap("kbKeyDotCom");
        assertEquals("$.com", harness.text("txtEmail"));
        harness.tap("btnNext");
        assertTrue(harness.await(() -> shown("btnTip15"), 5000));
    }

    @Test
    public void tipButtonsGiveTipAndTotalFromTheFare() throws Exception {
        openTipScreen("20.00");
        // On a 20.00 fare, 25% gives 5.00 and 15% gives 3.00. The total adds the tip to the fare,
        // 23.00, and no tip brings it back to 20.00.
        harness.tap("btnTip25");
        assertEquals("5.00", harness.text("txtTip"));
        harness.tap("btnTip15");
        assertEquals("3.00", harness.text("txtTip"));
        assertEquals("23.00", harness.text("lblTotalAmount"));
        harness.tap("btnTipNone");
        assertEquals("20.00", harness.text("lblTotalAmount"));
        harness.tap("btnTipOther");
        // Other clears the tip field for typing. Key 4 makes the tip 4, so the total is 24.00 and
        // the label names it a tip amount.
        assertEquals("", harness.text("txtTip"));
        harness.tap("kbNumKey4");
        assertEquals("24.00", harness.text("lblTotalAmount"));
        assertEquals("(Tip amount)", harness.text("lblSelectedTip"));
    }

    @Test
    public void aPercentageTipOfAHundredOrMoreStaysWhileATypedOneIsHeldBelow() throws Exception {
        openTipScreen("450.00");
        harness.tap("btnTip25");
        // 25% of 450.00 is 112.50, a tip over 100 that is kept, for a total of 562.50.
        assertEquals("112.50", harness.text("txtTip"));
        assertEquals("562.50", harness.text("lblTotalAmount"));
        harness.tap("btnTipOther");
        // Typing 9 three times stops at 99, so a typed tip is held below 100.
        for (int i = 0; i < 3; i++) {
            harness.tap("kbNumKey9");
        }
        assertEquals("99", harness.text("txtTip"));
    }

    @Test
    public void approvedPaymentShowsTheAmountAndReturnsToTheSlideshow() throws Exception {
        openTipScreen("12.50");
        harness.tap("btnTip15");
        pay();
        assertTrue(harness.await(() -> shown("txt_amount"), 10000));
        // 12.50 plus 15%, which is 1.875, comes to 14.38. The approval code may be any six digits.
        assertTrue(harness.text("txt_amount"), harness.text("txt_amount").matches("Credit card approved: Approval Code: \\d{6} Amount: \\$14.38"));
        // The request body carries the card hex followed by the total after a '*'.
        assertTrue(harness.received("\"swipeData\":\"BSWPBSM" + AppHarness.CARD + "?*14.38\""));
        harness.tap("btn_close");
        // Close ends the payment, and the slideshow is the front screen again.
        assertTrue(harness.await(() -> harness.payment == null && harness.front() instanceof SlideshowActivity, 5000));
    }

    @Test
    public void declinedAndPartialPaymentsShowTheirAnswers() throws Exception {
        // The server charges at most 10.00, so a 12.50 fare with no tip is paid in part: 10.00
        // charged and 2.50 left.
        harness.server.settings.setProperty("paymentLimit", "10.00");
        openTipScreen("12.50");
        harness.tap("btnTipNone");
        pay();
        assertTrue(harness.await(() -> shown("txt_amount"), 10000));
        assertTrue(harness.text("txt_amount"), harness.text("txt_amount").matches(
                "Credit card approved with partial payment: Approval Code: \\d{6} Amount Charged: \\$10.00 Remaining Balance: \\$2.50"));
        ShadowDialog.getLatestDialog().onBackPressed(); // closes it as Close does
        assertTrue(harness.await(() -> harness.payment == null, 5000));
        // With cab 1234 gone from the server, the next payment is denied and the reason names the
        // cab.
        harness.server.cabs.remove("1234");
        openTipScreen("12.50");
        // No tip button is tapped this time, yet the process button is still reached.
        pay();
        assertTrue(harness.await(() -> shown("txt_reason"), 10000));
        assertEquals("Credit Card Denied: Unknown cab 1234", harness.text("txt_reason"));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(harness.await(() -> harness.payment == null, 5000));
    }

    @Test
    public void fareUpdateOnThePaymentScreenReturnsToTheFareScreenWhereASwipeChargesNothing() throws Exception {
        openTipScreen("12.50");
        harness.tap("btnTip15");
        harness.type(AppHarness.CARD);
        assertTrue(harness.await(() -> AppHarness.CARD.equals(PaymentProcessActivity.getCardData()), 5000));
        harness.tap("btnNext");
        assertTrue(harness.await(() -> shown("btnProcessPayment"), 5000));
        // A fare update pushed while the process button is on screen takes the app back to the
        // fare screen, showing the new fare of 20.00.
        harness.push("CC:{\"fare\":\"20.00\",\"tip\":\"0.00\"}");
        assertTrue(harness.await(() -> shown("lblFareAmount") && "20.00".equals(harness.text("lblFareAmount")), 5000));
        harness.type(AppHarness.CARD);
        // A plain 1.5 s pause, during which a swipe on the fare screen must send no payment
        // request.
        harness.await(() -> false, 1500);
        assertFalse(harness.received("payment/process"));
    }

    @Test
    public void backFromTheTipScreenReturnsAndFromTheFareScreenCancelsAndLeaves() throws Exception {
        openTipScreen("12.50");
        harness.front().onBackPressed();
        assertTrue(harness.await(() -> shown("lblFareAmount") && !shown("btnTip15"), 5000));
        // Gives a cancel time to be sent before checking that leaving the tip screen sent none.
        harness.await(() -> false, 500);
        assertFalse(harness.received("msg=BSM:CANCEL"));
        harness.front().onBackPressed();
        // Back on the fare screen closes the payment, and the server receives the cancel message.
        assertTrue(harness.await(() -> harness.payment == null && harness.received("msg=BSM:CANCEL"), 5000));
    }
}
