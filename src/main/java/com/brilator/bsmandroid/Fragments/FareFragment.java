/*
 * Drives a fare-entry screen hosted by PaymentProcessActivity, where fare and email are typed on
 * in-app keypads rather than the system keyboard. Both keypads are inflated once and swapped in
 * and out of one holder view as the fare or email field gains focus or is tapped. Each edit to the
 * fare text is pushed into the activity's static fare through setFare. onResume reads that stored
 * fare back, reformats it and rebinds the numeric keypad. The Next button moves to the tip step
 * only when the fare field is not empty. Views are captured in onCreateView, so onResume and the
 * click handlers depend on it having run first.
 */
package com.brilator.bsmandroid.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.R;

import java.text.DecimalFormat;

public class FareFragment extends Fragment implements View.OnClickListener {

    private String TAG = "FareFragment : ";
    private TextView txtFare, txtEmail;
    private Button btnNext = null;
    private Animation animBlink = null;
    /**
     * df is used only to parse the stored fare and lblDf only to display it, so a stored "7" is
     * shown as "7.00" and "12.5" as "12.50".
     */
    public static final DecimalFormat df = new DecimalFormat("000.00");
    public static final DecimalFormat lblDf = new DecimalFormat("0.00");
    /**
     * Single container that hosts whichever keypad is active. Every swap first calls
     * removeAllViews, because a view already attached to a parent cannot be added again.
     */
    private ViewGroup layoutKeyboardHolder;
    private View layoutKeyboardNumeric, layoutKeyboardAlpha, layoutFare, layoutSwipe;
    private NumKeyboardListener numKeyboardListener;
    private static final long PAYMENT_MSG_DISPLAY_TIME = 20000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_fare, container, false);
            animBlink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
            layoutKeyboardHolder = (ViewGroup) view.findViewById(R.id.layout_keyboard_holder);
            // Both keypads are inflated with a null root, so they start detached. The same two
            // instances are reused for every swap instead of being inflated again.
            LayoutInflater inflaterKeyboard = (LayoutInflater) getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutKeyboardNumeric = inflaterKeyboard.inflate(R.layout.numeric_keyboard, null);
            layoutKeyboardAlpha = inflaterKeyboard.inflate(R.layout.alpha_keyboard, null);
            layoutFare = view.findViewById(R.id.layout_fare);
            layoutSwipe = view.findViewById(R.id.layout_swipe);

            // Runs before txtFare is assigned. On a first creation the numeric listener therefore
            // starts with a null target, and its keys do nothing until onClick on the fare label
            // calls setView.
            initNumKeyboard();
            initAlphaKeyboard();
            txtFare = (TextView) view.findViewById(R.id.lblFareAmount);
            txtFare.setOnClickListener(this);
            // Keeps the activity's fare in step with the field. Blank text stores "0.00", values
            // up to 999 are stored as typed, and larger values such as "1000" store "0.00" while
            // the field still shows 1000.
            txtFare.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    String strValue = s.toString().trim();
                    Log.i("---- Credit Card ----", strValue);
                    if (!"".equals(strValue)) {
                        try {
                            double dValue = Double.parseDouble(strValue);
                            if (dValue <= 999) {
                                PaymentProcessActivity.setFare(s.toString().trim());
                            } else {
                                PaymentProcessActivity.setFare("0.00");
                            }
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, "invalid fare value '" + strValue + "'", nfe);
                        }

                    } else {
                        PaymentProcessActivity.setFare("0.00");
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // On focus, shows the numeric keypad, borders the field and stops the blink that
            // onResume started. On losing focus, only the border is removed.
            txtFare.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (layoutKeyboardHolder != null) {
                        if(hasFocus) {
                            layoutKeyboardHolder.removeAllViews();
                            layoutKeyboardHolder.addView(layoutKeyboardNumeric);

                            txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_textview));
                            clearAnimation(txtFare);
                        } else {
                            txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
                        }
                    }
                }
            });
            btnNext = (Button) view.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(this);

            txtEmail = (TextView) view.findViewById(R.id.txtEmail);
            txtEmail.setOnClickListener(this);
            // Focus on the email field switches the holder to the alpha keypad and attaches the
            // blink animation to the Next button.
            txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (layoutKeyboardHolder != null) {
                        if(hasFocus) {
                            layoutKeyboardHolder.removeAllViews();
                            layoutKeyboardHolder.addView(layoutKeyboardAlpha);
                            btnNext.setAnimation(animBlink);
                        } else {
                            txtEmail.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        return view;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Reset to the numeric keypad on every resume, so the screen never comes back showing
            // the alpha keypad for email.
            if (layoutKeyboardHolder != null) {
                layoutKeyboardHolder.removeAllViews();
                layoutKeyboardHolder.addView(layoutKeyboardNumeric);

                txtEmail.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
            }

            // A missing or blank stored fare is normalised to "0.00", both locally and in the
            // activity, before it is parsed.
            String tempFare = PaymentProcessActivity.getFare();
            if (tempFare == null || "".equals(tempFare.trim())) {
                tempFare = "0.00";
                PaymentProcessActivity.setFare("0.00");
            }
            // Fares of zero or less, and any parse failure, leave the field blank instead of
            // showing "0.00". Each setText here also fires afterTextChanged, so "7.00" is written
            // back through setFare, while a blank field writes "0.00".
            try { //Converting fare to two decimal places
                double temp = df.parse(tempFare).doubleValue();
                if (temp > 0) {
                    txtFare.setText(lblDf.format(temp));
                } else {
                    txtFare.setText("");
                }
            } catch (Exception exx) {
                txtFare.setText("");
            }

            // Blinks and borders the fare field to prompt for input. performClick then routes
            // through onClick, which is where the numeric listener is bound to txtFare.
            txtFare.startAnimation(animBlink);
            txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_textview));
            txtFare.performClick();
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the fare label, the email field and the Next button, dispatched by
        // view id. Any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.lblFareAmount:
                if (layoutKeyboardHolder != null) {
                    layoutKeyboardHolder.removeAllViews();
                    layoutKeyboardHolder.addView(layoutKeyboardNumeric);
                    // This is the only place the numeric keypad gets its target. It is reached
                    // both from a real tap and from the performClick in onResume.
                    numKeyboardListener.setView(txtFare);

                    txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_textview));
                    txtEmail.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
                }
                break;
            case R.id.txtEmail:
                if (layoutKeyboardHolder != null) {
                    layoutKeyboardHolder.removeAllViews();
                    layoutKeyboardHolder.addView(layoutKeyboardAlpha);

                    txtEmail.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_textview));
                    txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
                }
                break;
            // A blank fare field, which includes a stored fare of zero shown as "", keeps the user
            // on this screen and re-prompts. Any other text, even "0", moves on to the tip step.
            case R.id.btnNext:
                if (TextUtils.isEmpty(txtFare.getText().toString())) {
                    txtFare.startAnimation(animBlink);
                    txtFare.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_textview));
                    txtEmail.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderless_textview));
                } else {
                    ((PaymentProcessActivity) getActivity()).replaceFragment("TipFragment");
                }
                break;
        }
    }

    /**
     * Hides the fare form and shows the swipe layout in its place. Any failure, for example a call
     * before the views exist, is logged rather than thrown.
     */
    private void showProcessingTransactionLayout() {
        try {
            layoutFare.setVisibility(View.GONE);
            layoutSwipe.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    private void hideProcessingTransactionLayout() {
        try {
            layoutFare.setVisibility(View.VISIBLE);
            layoutSwipe.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Public switch between the fare form (false) and the swipe layout (true), delegating to the
     * two private helpers.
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

    private void clearAnimation(View v) {
        if (v != null) {
            v.clearAnimation();
        }
    }

    /**
     * Edits whichever TextView is currently set as its target. While the target is null, every key
     * press is ignored.
     */
    class NumKeyboardListener implements View.OnClickListener {
        private TextView view;

        public NumKeyboardListener(TextView view) {
            this.view = view;
        }

        public TextView getView() {
            return view;
        }

        public void setView(TextView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            StringBuilder modified = null;
            if (view != null) {
                clearAnimation(view);
                // Edits a copy of the current text and writes it back with setText, which triggers
                // the fare TextWatcher on each key. The 999 limit is applied there, not here.
                modified = new StringBuilder(view.getText().toString());
                switch (v.getId()) {
                    // Adds a decimal point only if the text has none yet, so "12." followed by "."
                    // stays "12.".
                    case R.id.kbNumKeyDot:
                        if (!modified.toString().contains(".")) {
                            modified = modified.append(".");
                            view.setText(modified.toString());
                        }
                        break;
                    // Removes the last character. On empty text it does nothing.
                    case R.id.kbNumKeyBackspace:
                        if (modified.length() > 0) {
                            modified = modified.delete(modified.length() - 1, modified.length());
                            view.setText(modified.toString());
                        }
                        break;
                    // Every other key that is a Button appends its own label, so the digit keys
                    // add the text printed on them.
                    default:
                        if (v instanceof Button) {
                            modified = modified.append(((Button) v).getText().toString());
                            view.setText(modified.toString());
                        }
                        break;
                }
            }
        }

    }

    /**
     * Wires all twelve numeric keys (0 to 9, dot and backspace) to one shared listener instance.
     * That shared instance is the one onClick retargets through setView.
     */
    private void initNumKeyboard() {
        if (layoutKeyboardNumeric != null) {
            numKeyboardListener = new NumKeyboardListener(txtFare);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey0).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey1).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey2).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey3).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey4).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey5).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey6).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey7).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey8).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKey9).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKeyDot).setOnClickListener(numKeyboardListener);
            layoutKeyboardNumeric.findViewById(R.id.kbNumKeyBackspace).setOnClickListener(numKeyboardListener);
        }
    }

    /**
     * Always writes to txtEmail and does no validation. Apart from backspace, each Button appends
     * its displayed label as is, whatever length that label has.
     */
    class AlphaKeyboardListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            StringBuilder modified = null;
            if (txtEmail != null) {
                modified = new StringBuilder(txtEmail.getText().toString());
                switch (v.getId()) {
                    // Trims one character from the end of the email text and does nothing when it
                    // is already empty.
                    case R.id.kbBackspace:
                        if (modified.length() > 0) {
                            modified = modified.delete(modified.length() - 1, modified.length());
                            txtEmail.setText(modified.toString());
                        }
                        break;
                    default:
                        if (v instanceof Button) {
                            modified = modified.append(((Button) v).getText().toString());
                            txtEmail.setText(modified.toString());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Registers one listener for every alpha keypad key. Nothing happens if the alpha layout
     * failed to inflate.
     */
    private void initAlphaKeyboard() {
        if (layoutKeyboardAlpha != null) {
            AlphaKeyboardListener keyboardListener = new AlphaKeyboardListener();

            //*************************Number Row of Alpha Keyboard************************//
            layoutKeyboardAlpha.findViewById(R.id.kbKey0).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey1).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey2).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey3).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey4).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey5).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey6).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey7).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey8).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey9).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDot).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDash).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyUnderscore).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyExclaimation).setOnClickListener(keyboardListener);

            //*************************First Row of Alpha Keyboard**************************//
            layoutKeyboardAlpha.findViewById(R.id.kbKey_q).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_w).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_e).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_r).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_t).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_y).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_u).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_i).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_o).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_p).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyHash).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDollor).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyPercent).setOnClickListener(keyboardListener);

            //*************************Second Row of Alpha Keyboard************************//
            layoutKeyboardAlpha.findViewById(R.id.kbKey_a).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_s).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_d).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_f).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_g).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_h).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_j).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_k).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_l).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyColon).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDoubleQuote).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeySingleQuote).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyAmpersand).setOnClickListener(keyboardListener);

            //************************Third Row of Alpha Keyboard***************************//
            layoutKeyboardAlpha.findViewById(R.id.kbKey_z).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_x).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_c).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_v).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_b).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_n).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKey_m).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyComma).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDot).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyAtTheRate).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyDotCom).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyPlus).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyStar).setOnClickListener(keyboardListener);

            //************************Fourth Row of Alpha Keyboard***************************//
            layoutKeyboardAlpha.findViewById(R.id.kbKeyEqual).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeySemiColon).setOnClickListener(keyboardListener);
            layoutKeyboardAlpha.findViewById(R.id.kbKeyTilda).setOnClickListener(keyboardListener);

            // Backspace is the only key the alpha listener treats specially. Every other key
            // registered above just appends its label.
            layoutKeyboardAlpha.findViewById(R.id.kbBackspace).setOnClickListener(keyboardListener);
        }
    }
}
