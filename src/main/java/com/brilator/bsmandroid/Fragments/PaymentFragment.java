/*
 * Shows the ride's fare total and runs a card payment against a remote service. onResume reads the
 * fare and card data that PaymentProcessActivity holds statically. It labels the process button by
 * whether Helper.validateCreditCardData accepts the card data, and onClick either sends the
 * payment or switches to the swipe prompt. makePaymentRequest builds a CreditCardRequest from
 * fare, tip and cab number, and makePayment(CreditCardRequest) posts it as JSON. When the reply
 * arrives, the progress panel is hidden and the card data cleared. Each dialog raised from a
 * server reply moves to SlideshowActivity on dismissal, and AppManager.isSwipeDialogVisible tracks
 * whether the swipe or progress panel is up.
 */
package com.brilator.bsmandroid.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.Activities.SlideshowActivity;
import com.brilator.bsmandroid.Models.CreditCardRequest;
import com.brilator.bsmandroid.Models.CreditCardResponse;
import com.brilator.bsmandroid.R;
import com.brilator.bsmandroid.Util.AppManager;
import com.brilator.bsmandroid.Util.Helper;
import com.brilator.bsmandroid.Util.UserInterfaceUtils;
import com.brilator.bsmandroid.Util.WebService;
import com.google.gson.Gson;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class PaymentFragment extends Fragment implements View.OnClickListener  {

    /**
     * Prefix for every Log call here; the completion handlers append "Cancel-OnServiceCompletion"
     * to it.
     */
    private String TAG = "PaymentFragment : ";
    /**
     * Two alternate panels: layoutFare shows the totals and layoutSwipe shows the swipe prompt or
     * the authorization progress. The show and hide methods always set one to VISIBLE and the
     * other to GONE.
     */
    private View layoutFare, layoutSwipe;
    private Button btnCancel;
    private TextView lblSwipeTitle;
    private TextView lblTotalAmount;
    private TextView lblSwipeTotalAmount;
    private Button btnProcessPayment;

    /**
     * Used only to parse the fare and tip strings in makePaymentRequest; parsing accepts ordinary
     * values such as "12.5" despite the three-digit pattern.
     */
    public static final DecimalFormat df = new DecimalFormat("000.00");
    /**
     * Formats the label totals with exactly two decimals, so 12.5 becomes "12.50" and 7 becomes
     * "7.00".
     */
    public static final DecimalFormat lblDf = new DecimalFormat("0.00");
    /**
     * Display time in milliseconds (20 seconds) passed to every payment dialog.
     */
    private static final long PAYMENT_MSG_DISPLAY_TIME = 20000;

    /**
     * Loaded in onCreateView and started on the process button by onResume only when the card data
     * is valid.
     */
    private Animation animBlinking = null;

    /**
     * Inflates the layout and routes both buttons to this fragment's onClick. If anything throws,
     * the exception is logged and the view may be null or partly wired. Later methods then hit
     * null fields, and their own catch blocks log the result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;

        try {

            rootView = inflater.inflate(R.layout.fragment_payment, container, false);

            layoutFare = rootView.findViewById(R.id.layout_fare);
            layoutSwipe = rootView.findViewById(R.id.layout_swipe);

            btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(this);
            lblSwipeTitle = (TextView) rootView.findViewById(R.id.lbl_swipe_title);

            lblTotalAmount = (TextView) rootView.findViewById(R.id.lblTotalAmount);
            lblSwipeTotalAmount = (TextView) rootView.findViewById(R.id.lblSwipeTotalAmount);

            btnProcessPayment = (Button) rootView.findViewById(R.id.btnProcessPayment);
            btnProcessPayment.setOnClickListener(this);

            animBlinking = AnimationUtils.loadAnimation(getContext(), R.anim.blinking);

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

        return rootView;
    }

    /**
     * Re-reads the shared fare and card data every time the fragment resumes. Totals are written
     * only when calculateTotal is positive, so a zero total leaves the layout's default text. Card
     * data that fails validation is reset to an empty string, and the button then asks for a swipe
     * with no blinking.
     */
    @Override
    public void onResume() {

        try {

            super.onResume();

            double total = PaymentProcessActivity.fareBean.calculateTotal();

            if (total > 0) {

                lblTotalAmount.setText("$" + lblDf.format(total));
                lblSwipeTotalAmount.setText("$" + lblDf.format(total));

            }

            // Guards against onCreateView having failed before the button was found.
            if (btnProcessPayment != null) {

                String cardData = PaymentProcessActivity.getCardData();

                if (Helper.validateCreditCardData(cardData)) {

                    btnProcessPayment.setText(getString(R.string.title_press_to_process));
                    btnProcessPayment.startAnimation(animBlinking);

                } else {

                    PaymentProcessActivity.setCardData("");
                    btnProcessPayment.setText(getString(R.string.title_press_to_swipe_card));
                    btnProcessPayment.clearAnimation();

                }

            }

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }
    }

    /**
     * Shows the swipe prompt and hides the process button, leaving cancel as the only button. It
     * does not set isSwipeDialogVisible; onClick raises that flag before calling.
     */
    private void showSwipeLayout() {

        try {

            layoutFare.setVisibility(View.GONE);
            layoutSwipe.setVisibility(View.VISIBLE);
            lblSwipeTitle.setText(getString(R.string.title_swipe_card));
            btnProcessPayment.setVisibility(View.GONE);

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Uses the same panel as showSwipeLayout but also hides cancel, so nothing on screen can
     * interrupt a request in flight. It raises the shared visibility flag.
     */
    private void showProcessingTransactionLayout() {

        try {

            layoutFare.setVisibility(View.GONE);
            layoutSwipe.setVisibility(View.VISIBLE);

            lblSwipeTitle.setText(getString(R.string.title_auth_in_progress));
            btnCancel.setVisibility(View.GONE);
            btnProcessPayment.setVisibility(View.GONE);

            AppManager.isSwipeDialogVisible = true;

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Restores the fare panel and both buttons and puts the title back to the swipe prompt. The
     * flag is cleared first, so it is false even if a later view call throws.
     */
    private void hideProcessingTransactionLayout() {

        try {

            AppManager.isSwipeDialogVisible = false;

            layoutFare.setVisibility(View.VISIBLE);
            layoutSwipe.setVisibility(View.GONE);

            lblSwipeTitle.setText(getString(R.string.title_swipe_card));
            btnCancel.setVisibility(View.VISIBLE);
            btnProcessPayment.setVisibility(View.VISIBLE);

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Public switch between the two private layout methods: true shows the progress panel and
     * false restores the fare panel.
     */
    public void showTransactionLayout(boolean show) {

        try {

            if (show) {

                showProcessingTransactionLayout();

            } else {

                hideProcessingTransactionLayout();

            }

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Public entry that runs makePaymentRequest and logs anything that escapes it.
     */
    public void makePayment() {

        try {

            makePaymentRequest();

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Cancel only returns to the fare panel. The process button sends the payment when card data
     * is valid; otherwise it raises the swipe flag and shows the swipe prompt.
     */
    @Override
    public void onClick(View v) {

        try {

            int id = v.getId();

            switch (id) {

                case R.id.btnCancel:

                    hideProcessingTransactionLayout();

                    break;

                case R.id.btnProcessPayment:

                    // The shared card data is re-read on each click rather than relying on the
                    // button text set in onResume.
                    String cardData = PaymentProcessActivity.getCardData();

                    if (Helper.validateCreditCardData(cardData)) {

                        makePaymentRequest();

                    } else {

                        AppManager.isSwipeDialogVisible = true;
                        showSwipeLayout();

                    }

                    break;

            }

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Requires a parseable fare: df.parse throws on null or unparseable text, and the exception is
     * logged with no request sent. A null or empty tip counts as 0. Example: fare "12.50" and tip
     * "2.00" give amount 14.5 and amountStr "14.5".
     */
    private void makePaymentRequest() {

        try {

            String cardData = PaymentProcessActivity.getCardData();

            double fare = df.parse(PaymentProcessActivity.fareBean.getFare()).doubleValue();

            double tip = 0;

            if (PaymentProcessActivity.fareBean.getTip() != null && !TextUtils.isEmpty(PaymentProcessActivity.fareBean.getTip()))
                tip = df.parse(PaymentProcessActivity.fareBean.getTip()).doubleValue();

            // rounded to cents, as binary sums such as 10.10 + 2.20 are not exact
            double amount = Math.round((fare + tip) * 100) / 100.0;

            // String.valueOf drops trailing zeros, so 14.50 is rendered "14.5"; this form is what
            // the request carries.
            String amountStr = String.valueOf(amount);

            // Create post data
            CreditCardRequest request = new CreditCardRequest();
            // Subtotal carries the fare alone and the tip is sent separately. Discount, extras and
            // tax are fixed at zero, so total equals fare plus tip rounded to cents.
            request.setCabNumber(PaymentProcessActivity.getCabNumber());
            request.setFare(fare);
            request.setTip(tip);
            request.setSwipeData(PaymentProcessActivity.getCardData());
            request.setSubTotal(fare);
            request.setTotal(amount);
            request.setDiscount(0);
            request.setExtras(0);
            request.setTax(0);

            // The dialog text picks a reason in priority order: a missing cab number wins, then a
            // missing amount, otherwise invalid card data. Example: valid card data with an empty
            // cab number shows "Unable to process payment: Cab number not found". The dismiss
            // callback is empty, so the user stays on this screen.
            if (Helper.validateCreditCardData(cardData) && !TextUtils.isEmpty(amountStr) && !TextUtils.isEmpty(PaymentProcessActivity.getCabNumber())) {

                makePayment(request);

            } else {

                String amountMsg = TextUtils.isEmpty(amountStr) ? "Amount not found" : "Card data not valid";
                String cabNumberMsg = TextUtils.isEmpty(PaymentProcessActivity.getCabNumber()) ? "Cab number not found" : amountMsg;

                UserInterfaceUtils.showPaymentDeclinedDialog("Unable to process payment: " + cabNumberMsg, PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                    @Override
                    public void onDismiss() {
                    }
                });

            }

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Clears the stored tip selection and brings SlideshowActivity forward. REORDER_TO_FRONT
     * reuses an existing instance in the task instead of creating one. It then finishes the host
     * activity; if the fragment is detached, getActivity is null and the failure is only logged.
     */
    private void goToSlideshowActivity() {

        try {

            PaymentProcessActivity.selectedTipStr = "";

            Intent intent = new Intent(getActivity(), SlideshowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            getActivity().finish();

        } catch (Exception ex) {

            Log.w(TAG, ex);

        }

    }

    /**
     * Sends the swipe as URL parameters rather than JSON. The reply is plain text checked by
     * prefix: "Credit card approved" or "Credit Card Denied". Any other non-empty text only stores
     * the timestamp after the progress panel is hidden, so no dialog appears.
     */
    private void makePayment(final String cardData, final String amountStr, final String cabNumber) {

        try {

            showProcessingTransactionLayout();

            // Card data and amount are wrapped in fixed markers and passed through Uri.encode.
            // That keeps the "?" separator as %3F, leaving "*" as is, so it cannot start a new
            // query part. cabNumber is added unencoded.
            String encodedSwipeStr = Uri.encode("BSWPBSM" + cardData + "?*" + amountStr);
            String url = "http://dispatch.fleet-service.example:8080/AT/rest/bsm/payment/";

            new WebService(getContext()).postMethod(url, "swipe?cabNumber=" + cabNumber + "&swipeData=" + encodedSwipeStr, new WebService.WebServiceInterface() {
                @Override
                public void OnCompletion(VolleyError error, String message) {

                    try {

                        // The progress panel is hidden and card data cleared before the outcome is
                        // examined, so every reply, success or failure, needs a fresh swipe.
                        hideProcessingTransactionLayout();
                        PaymentProcessActivity.setCardData("");

                        if (error != null) {

                            // The HTTP status picks the message. A 404 shows the error's own
                            // message, which prints "null" when it has none; a 500 shows "Server
                            // Error". Anything else, including Volley errors with no
                            // networkResponse such as timeouts, shows a generic message.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {

                                Log.i(TAG, "Cab number not found");
                                UserInterfaceUtils.showPaymentDeclinedDialog(error.getMessage() + "", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {

                                Log.i(TAG, "Server Error");
                                UserInterfaceUtils.showPaymentDeclinedDialog("Server Error", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            } else {

                                UserInterfaceUtils.showPaymentDeclinedDialog("Unable to process credit card", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            }


                        } else {

                            if (message != null && !TextUtils.isEmpty(message)) {

                                // The request timestamp is stored only for a non-empty reply,
                                // before the text is classified.
                                Helper.setPreferencesValue(getContext(), "request-timestamp", System.currentTimeMillis() + "");

                                if (message.startsWith("Credit card approved")) {

                                    Toast.makeText(getContext(), "Payment successful", Toast.LENGTH_SHORT).show();

                                    // The leading label is stripped, so "Credit card approved:
                                    // code 12" is shown as " code 12".
                                    UserInterfaceUtils.showPaymentSuccessDialog(message.replace("Credit card approved:", ""), PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                        @Override
                                        public void onDismiss() {

                                            try {

                                                goToSlideshowActivity();

                                            } catch (Exception ex) {

                                                Log.w(TAG, ex);

                                            }

                                        }
                                    });

                                    PaymentProcessActivity.setCardData("");

                                } else if (message.startsWith("Credit Card Denied")) {

                                    Toast.makeText(getContext(), "Credit card payment denied", Toast.LENGTH_SHORT).show();

                                    UserInterfaceUtils.showPaymentDeclinedDialog(message.replace("Credit Card Denied:", ""), PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                        @Override
                                        public void onDismiss() {

                                            try {

                                                goToSlideshowActivity();

                                            } catch (Exception ex) {

                                                Log.w(TAG, ex);

                                            }

                                        }
                                    });

                                    PaymentProcessActivity.setCardData("");
                                    // Only the denied path resets the button text; the approved
                                    // path leaves it and moves away when the dialog is dismissed.
                                    btnProcessPayment.setText(getString(R.string.title_press_to_swipe_card));

                                }

                            }

                        }

                    } catch (Exception ex) {

                        // A failure inside the callback still restores the fare panel; otherwise
                        // the screen would stay on progress with cancel hidden.
                        Log.w(TAG + "Cancel-OnServiceCompletion", ex);
                        hideProcessingTransactionLayout();

                    }

                }
            }, false, false);

        } catch (Exception ex) {

            // Setup failures also restore the fare panel, since showProcessingTransactionLayout
            // has already hidden cancel.
            Log.w(TAG, ex);
            hideProcessingTransactionLayout();

        }

    }

    /**
     * Posts the request fields as a JSON object and parses the reply into CreditCardResponse with
     * Gson. Approval shows either a partial-payment message with the charged amount and remaining
     * balance, or a full approval; refusal shows the server's message. Network errors map to
     * dialogs by status code as in the other overload.
     */
    private void makePayment(final CreditCardRequest ccRequest) {

        try {

            showProcessingTransactionLayout();

            WebService webService = new WebService(getContext());

            JSONObject postObject = new JSONObject();
            postObject.put("cabNumber", ccRequest.getCabNumber());
            postObject.put("fare", ccRequest.getFare());
            postObject.put("tip", ccRequest.getTip());
            postObject.put("discount", ccRequest.getDiscount());
            postObject.put("extras", ccRequest.getExtras());
            postObject.put("tax", ccRequest.getTax());
            postObject.put("subTotal", ccRequest.getSubTotal());
            postObject.put("total", ccRequest.getTotal());

            // The swipe string repeats the total after the card data in the double's string form,
            // for example "...?*14.5". It stays unencoded because it travels in a JSON body.
            postObject.put("swipeData", "BSWPBSM" + ccRequest.getSwipeData() + "?*" + ccRequest.getTotal());

            String url = "http://dispatch.fleet-service.example:8080/AT/rest/bsm/payment/process";
            webService.postJsonMethod(url, postObject, new WebService.WebServiceInterface() {
                @Override
                public void OnCompletion(VolleyError error, String message) {

                    try {

                        hideProcessingTransactionLayout();
                        PaymentProcessActivity.setCardData("");

                        if (error != null) {

                            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {

                                Log.i(TAG, "Cab number not found");
                                UserInterfaceUtils.showPaymentDeclinedDialog(error.getMessage() + "", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            } else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {

                                Log.i(TAG, "Server Error");
                                UserInterfaceUtils.showPaymentDeclinedDialog("Server Error", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            } else {

                                UserInterfaceUtils.showPaymentDeclinedDialog("Unable to process credit card", PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                    @Override
                                    public void onDismiss() {

                                        try {

                                            goToSlideshowActivity();

                                        } catch (Exception ex) {

                                            Log.w(TAG, ex);

                                        }

                                    }
                                });

                            }


                        } else {

                            if (message != null && !TextUtils.isEmpty(message)) {

                                // A body that is not valid JSON makes Gson throw; the catch below
                                // only logs and hides the panel, so the user sees no dialog.
                                CreditCardResponse response = new Gson().fromJson(message, CreditCardResponse.class);

                                Helper.setPreferencesValue(getContext(), "request-timestamp", System.currentTimeMillis() + "");

                                // Approval is judged by the parsed isApproved flag, not by the
                                // text; isPartial then chooses which summary the dialog shows.
                                if (response.isApproved()) {

                                    Toast.makeText(getContext(), "Payment successful", Toast.LENGTH_SHORT).show();

                                    if (response.isPartial()) {

                                        String partialPaymentMsg = "Credit card approved with partial payment: Approval Code: " + response.getApprovalCode() + " Amount Charged: $" + response.getTotal() + " Remaining Balance: $" + response.getBalance();

                                        UserInterfaceUtils.showPaymentSuccessDialog(partialPaymentMsg, PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                            @Override
                                            public void onDismiss() {

                                                try {

                                                    goToSlideshowActivity();

                                                } catch (Exception ex) {

                                                    Log.w(TAG, ex);

                                                }

                                            }
                                        });


                                    } else {

                                        String successMsg = "Credit card approved: Approval Code: " + response.getApprovalCode() + " Amount: $" + response.getTotal();

                                        UserInterfaceUtils.showPaymentSuccessDialog(successMsg, PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                            @Override
                                            public void onDismiss() {

                                                try {

                                                    goToSlideshowActivity();

                                                } catch (Exception ex) {

                                                    Log.w(TAG, ex);

                                                }

                                            }
                                        });

                                    }

                                    // Card data is cleared again after a success dialog, so
                                    // returning to this screen asks for a new swipe.
                                    PaymentProcessActivity.setCardData("");

                                } else {

                                    Toast.makeText(getContext(), "Credit card payment denied", Toast.LENGTH_SHORT).show();

                                    // A refusal shows "Credit Card Denied: " followed by the
                                    // server's message, and the button is reset to ask for a
                                    // swipe.
                                    UserInterfaceUtils.showPaymentDeclinedDialog("Credit Card Denied: " + response.getMessage(), PAYMENT_MSG_DISPLAY_TIME, new UserInterfaceUtils.DialogDismissInterface() {
                                        @Override
                                        public void onDismiss() {

                                            try {

                                                goToSlideshowActivity();

                                            } catch (Exception ex) {

                                                Log.w(TAG, ex);

                                            }

                                        }
                                    });

                                    PaymentProcessActivity.setCardData("");
                                    btnProcessPayment.setText(getString(R.string.title_press_to_swipe_card));

                                }

                            }

                        }

                    } catch (Exception ex) {

                        Log.w(TAG + "Cancel-OnServiceCompletion", ex);
                        hideProcessingTransactionLayout();

                    }

                }
            }, false);

        } catch (Exception ex) {

            Log.w(TAG, ex);
            hideProcessingTransactionLayout();

        }

    }

}
