/*
 * Shows one of three result dialogs (payment success, payment declined, swipe error) over
 * AppController's current activity, each closing itself after a countdown. Each show method runs
 * on the UI thread and first closes any dialog already up. It then stores its new dialog in a
 * static field and wires a per-dialog CountDownTimer, a Close button, and dismiss and cancel
 * listeners, so the timer stops however the dialog goes away. The caller's DialogDismissInterface
 * runs when the countdown ends, when Close is tapped or when the dialog is cancelled. It does not
 * run when a hide method closes the dialog.
 */
package com.brilator.bsmandroid.Util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.bsmandroid.App.AppController;
import com.brilator.bsmandroid.R;

public class UserInterfaceUtils {

    private static String TAG = "UserInterfaceUtils : ";

    /**
     * Holds the last dialog built by showPaymentSuccessDialog; it stays set after dismissal, which
     * is why the hide method tests isShowing as well as null.
     */
    private static Dialog paymentSuccessDialog;
    /**
     * Last dialog built by showPaymentDeclinedDialog; kept after dismissal like the field above.
     */
    private static Dialog paymentDeclinedDialog;
    /**
     * Last dialog built by showSwipeErrorDialog; kept after dismissal like the fields above.
     */
    private static Dialog swipeErrorDialog;

    /**
     * Callback each show method runs when the user or the countdown closes its dialog; every path
     * that calls it is on the UI thread.
     */
    public interface DialogDismissInterface {
        void onDismiss();
    }

    //region DISMISS
    public static void hidePaymentSuccessDialog() {
        // The null and isShowing checks run on the calling thread, and only the dismiss is posted
        // to the UI thread. Called from the UI thread, runOnUiThread runs the runnable at once,
        // which is how the show methods close the old dialog before replacing the field.
        try {
            if (paymentSuccessDialog != null) {
                if (paymentSuccessDialog.isShowing()) {
                    AppController.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads the static field when it runs; a dismiss that
                            // fails is caught here because a posted runnable runs outside the
                            // outer try.
                            try {
                                paymentSuccessDialog.dismiss();
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Same pattern as hidePaymentSuccessDialog, for the declined dialog.
     */
    public static void hidePaymentDeclinedDialog() {
        try {
            if (paymentDeclinedDialog != null) {
                if (paymentDeclinedDialog.isShowing()) {
                    AppController.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                paymentDeclinedDialog.dismiss();
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Same pattern as hidePaymentSuccessDialog, for the swipe error dialog.
     */
    public static void hideSwipeErrorDialog() {
        try {
            if (swipeErrorDialog != null) {
                if (swipeErrorDialog.isShowing()) {
                    AppController.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                swipeErrorDialog.dismiss();
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Uses dismiss, not cancel, so no DialogDismissInterface callback runs for the closed dialog,
     * while that dialog's dismiss listener still stops its timer.
     */
    public static void hideAllDialogs() {
        hidePaymentSuccessDialog();
        hidePaymentDeclinedDialog();
        hideSwipeErrorDialog();
    }
    //endregion

    public static void showPaymentSuccessDialog(String amountCaptured, long displayTime, final DialogDismissInterface block) {
        // displayTime is in milliseconds, counted down in 1000 ms ticks. A null amountCaptured
        // leaves the layout's own text, and block is called without a null check.
        try {
            // Building the dialog happens inside the posted runnable, so any thread may call this;
            // off the UI thread it returns before the dialog exists.
            AppController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Closing the old dialog first keeps only one of these dialogs up and lets
                        // its dismiss listener cancel its timer before this field is overwritten.
                        hideAllDialogs();
                        paymentSuccessDialog = new Dialog(AppController.getActivity(), android.R.style
                                .Theme_Holo_NoActionBar);
                        paymentSuccessDialog.setContentView(R.layout.dlg_payment_success);

                        final TextView txtTimeRemaining = (TextView) paymentSuccessDialog.findViewById(R.id
                                .txt_time_remaining);

                        // A new timer per dialog, captured by the listeners below, so cancelling
                        // it touches only this dialog's countdown.
                        final CountDownTimer timer = new CountDownTimer(displayTime, 1000) {
                            @Override
                            public void onTick(long l) {
                                try {
                                    // The cast applies to l before the division, and integer
                                    // division truncates: 4999 ms left shows 4, and 999 ms shows
                                    // 0.
                                    txtTimeRemaining.setText(String.format(AppController.getActivity().getString(R
                                            .string.closing_dialog), (int) l / 1000));
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    // The isShowing check keeps block from running a second time
                                    // if Close, the back key or a hide method already closed the
                                    // dialog.
                                    if (paymentSuccessDialog != null && paymentSuccessDialog.isShowing()) {
                                        paymentSuccessDialog.dismiss();
                                        block.onDismiss();
                                    }
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }
                        };

                        final Button btnClose = (Button) paymentSuccessDialog.findViewById(R.id.btn_close);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (paymentSuccessDialog != null && paymentSuccessDialog.isShowing()) {
                                        // Cancelling here as well as in the dismiss listener stops
                                        // the countdown even before that listener runs, so
                                        // onFinish cannot close and notify again.
                                        paymentSuccessDialog.dismiss();
                                        timer.cancel();
                                        block.onDismiss();
                                    }
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }
                        });

                        final TextView txtAmount = (TextView) paymentSuccessDialog.findViewById(R.id.txt_amount);
                        // A null amount leaves whatever text the layout gives txt_amount.
                        if (amountCaptured != null) {
                            txtAmount.setText(amountCaptured);
                        }

                        // Runs for every way the dialog closes (Close, countdown end, back key, a
                        // hide method), so the timer stops with the dialog.
                        paymentSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                try {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }
                        });
                        // The dialog is shown before the timer starts, so onFinish finds isShowing
                        // true unless something closed the dialog meanwhile.
                        // The back key cancels the dialog; that closes it as the Close button does.
                        paymentSuccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                try {
                                    block.onDismiss();
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }
                        });
                        paymentSuccessDialog.show();
                        timer.start();

                    } catch (Exception ex) {
                        // A failure while building, such as a view id missing from the layout, is
                        // logged; the dialog may not appear and block is not called.
                        Log.w(TAG, ex);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Same flow as showPaymentSuccessDialog, with reason shown in txt_reason instead of an amount.
     */
    public static void showPaymentDeclinedDialog(String reason, long displayTime, final DialogDismissInterface block) {
        try {
            AppController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opening the declined dialog this way closes a success or swipe dialog
                    // without running that dialog's callback.
                    hideAllDialogs();
                    paymentDeclinedDialog = new Dialog(AppController.getActivity(),
                            android.R.style.Theme_Holo_NoActionBar);
                    paymentDeclinedDialog.setContentView(R.layout.dlg_payment_declined);

                    final TextView txtTimeRemaining = (TextView) paymentDeclinedDialog.findViewById(R.id
                            .txt_time_remaining);

                    // With displayTime 10000 the label counts down roughly 9, 8, down to 0 before
                    // onFinish closes the dialog.
                    final CountDownTimer timer = new CountDownTimer(displayTime, 1000) {
                        @Override
                        public void onTick(long l) {
                            txtTimeRemaining.setText(String.format(AppController.getActivity().getString(R.string
                                    .closing_dialog), (int) l / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // Closes and notifies only if the dialog is still up, so a dialog
                            // closed another way does not notify twice.
                            if (paymentDeclinedDialog != null && paymentDeclinedDialog.isShowing()) {
                                paymentDeclinedDialog.dismiss();
                                block.onDismiss();
                            }
                        }
                    };

                    final Button btnClose = (Button) paymentDeclinedDialog.findViewById(R.id.btn_close);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (paymentDeclinedDialog != null && paymentDeclinedDialog.isShowing()) {
                                paymentDeclinedDialog.dismiss();
                                timer.cancel();
                                block.onDismiss();
                            }
                        }
                    });

                    // A null reason keeps the layout's default text.
                    final TextView txtReason = (TextView) paymentDeclinedDialog.findViewById(R.id.txt_reason);
                    if (reason != null) {
                        txtReason.setText(reason);
                    }

                    // Also runs when a later show call closes this dialog through hideAllDialogs,
                    // stopping the old countdown.
                    paymentDeclinedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                    });
                    // Only cancel, such as the back key, reaches this listener, so block runs for
                    // back but not for a hide method.
                    paymentDeclinedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            block.onDismiss();
                        }
                    });
                    paymentDeclinedDialog.show();
                    timer.start();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Same flow as the declined dialog; errorMessage goes into the layout's txt_reason view, the
     * same id the declined layout uses.
     */
    public static void showSwipeErrorDialog(String errorMessage, long displayTime, final DialogDismissInterface
            block) {
        try {
            AppController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes a success or declined dialog first, as the other show methods do.
                    hideAllDialogs();
                    swipeErrorDialog = new Dialog(AppController.getActivity(),
                            android.R.style.Theme_Holo_NoActionBar);
                    swipeErrorDialog.setContentView(R.layout.dlg_swipe_error);

                    final TextView txtTimeRemaining = (TextView) swipeErrorDialog.findViewById(R.id
                            .txt_time_remaining);

                    final CountDownTimer timer = new CountDownTimer(displayTime, 1000) {
                        @Override
                        public void onTick(long l) {
                            txtTimeRemaining.setText(String.format(AppController.getActivity().getString(R.string
                                    .closing_dialog), (int) l / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // Countdown end closes and notifies only while the dialog is still
                            // showing.
                            if (swipeErrorDialog != null && swipeErrorDialog.isShowing()) {
                                swipeErrorDialog.dismiss();
                                block.onDismiss();
                            }
                        }
                    };

                    final Button btnClose = (Button) swipeErrorDialog.findViewById(R.id.btn_close);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (swipeErrorDialog != null && swipeErrorDialog.isShowing()) {
                                swipeErrorDialog.dismiss();
                                timer.cancel();
                                block.onDismiss();
                            }
                        }
                    });

                    final TextView txtErrorMessage = (TextView) swipeErrorDialog.findViewById(R.id.txt_reason);
                    if (errorMessage != null) {
                        txtErrorMessage.setText(errorMessage);
                    }

                    swipeErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                    });
                    // Back-key cancel notifies the caller; the dismiss that follows cancels the
                    // timer.
                    swipeErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            block.onDismiss();
                        }
                    });
                    swipeErrorDialog.show();
                    timer.start();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
