/*
 * Shows the fare, lets the user pick a tip and shows the resulting total, reading and writing the
 * shared PaymentProcessActivity.fareBean and PaymentProcessActivity.selectedTipStr. onCreateView
 * wires the 15, 20, 25, None and Other buttons, the tip field and Next to onClick, and inflates a
 * separate numeric keyboard whose keys edit the tip field through NumKeyboardListener. Every
 * change to the tip field's text goes through one TextWatcher, whether it comes from a key, a
 * percentage button or onResume, and that watcher stores the tip in fareBean and refreshes the
 * total label. onResume rebuilds the screen from fareBean and selectedTipStr, and Next asks the
 * activity to switch to the payment fragment. Handlers wrap their work in try blocks that log
 * exceptions and carry on.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;
import com.brilator.bsmandroid.R;

import java.text.DecimalFormat;

/**
 * Acts as the single click listener for the tip buttons, the tip field and Next, and onClick
 * dispatches on the clicked view's id.
 */
public class TipFragment extends Fragment implements View.OnClickListener {

    private String TAG = "TipFragment : ";

    private Button btnTip15;
    private Button btnTip20;
    private Button btnTip25;
    private Button btnTipOther;
	private Button btnTipNone;
    private Button btnNext;

    private TextView lblSelectedTip;
    /**
     * The tip field is a TextView, and its text is set by this class's code, mostly from the
     * custom numeric keyboard keys.
     */
    private TextView txtTip;
    private TextView txtTotal;
    private TextView txtFare;

    /**
     * Pads to at least three integer digits with two decimals, so a tip of 3 is stored in fareBean
     * as "003.00". It is also used to parse the stored fare and tip, and parsing accepts strings
     * without the padding, such as "3.00".
     */
    public static final DecimalFormat df = new DecimalFormat("000.00");
    /**
     * Display format with at least one integer digit and exactly two decimals, so 3 shows as
     * "3.00" and 0.5 as "0.50".
     */
    public static final DecimalFormat lblDf = new DecimalFormat("0.00");

    /**
     * layoutSwipe and layoutFare are swapped by showTransactionLayout, so only one of them is
     * visible at a time.
     */
    private View layoutSwipe;
    private View layoutFare;
    /**
     * One keyboard view is reused for the whole fragment and is moved into layoutKeyboardHolder
     * whenever the keyboard must be shown.
     */
    private View layoutKeyboardNumeric;
    private ViewGroup layoutKeyboardHolder;

    /**
     * Created in initNumKeyboard, and its target view is replaced through setView when Other or
     * the tip field is clicked.
     */
    private NumKeyboardListener numKeyboardListener;
    /** Set while a numeric key's edit is applied, so only typed tips are held below 100. */
    private boolean typing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws, rootView stays null and the catch below returns null. If a later
        // step throws, a partly wired view is returned.
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_tip, container, false);

            layoutKeyboardHolder = (ViewGroup) rootView.findViewById(R.id.layout_keyboard_holder);
            LayoutInflater inflaterKeyboard = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the keyboard is detached until added to the holder.
            // Every place that adds it first calls removeAllViews, so the holder keeps a single
            // child.
            layoutKeyboardNumeric = inflaterKeyboard.inflate(R.layout.numeric_keyboard, null);

            layoutFare = rootView.findViewById(R.id.layout_fare);
	        layoutSwipe = rootView.findViewById(R.id.layout_swipe);
			
			// Runs before txtTip is looked up below. On first creation the listener therefore gets
			// a null target and key presses do nothing until Other or the tip field is clicked and
			// setView supplies the field.
			initNumKeyboard();

            btnTip15 = (Button) rootView.findViewById(R.id.btnTip15);
            btnTip15.setOnClickListener(TipFragment.this);
            btnTip20 = (Button) rootView.findViewById(R.id.btnTip20);
            btnTip20.setOnClickListener(TipFragment.this);
            btnTip25 = (Button) rootView.findViewById(R.id.btnTip25);
            btnTip25.setOnClickListener(TipFragment.this);
            btnTipOther = (Button) rootView.findViewById(R.id.btnTipOther);
            btnTipOther.setOnClickListener(TipFragment.this);
			btnTipNone = (Button) rootView.findViewById(R.id.btnTipNone);
            btnTipNone.setOnClickListener(TipFragment.this);
            txtTotal= (TextView) rootView.findViewById(R.id.lblTotalAmount);
            txtFare= (TextView) rootView.findViewById(R.id.lblFareAmount);
            lblSelectedTip= (TextView) rootView.findViewById(R.id.lblSelectedTip);
            txtTip= (TextView) rootView.findViewById(R.id.txtTip);
            txtTip.setOnClickListener(TipFragment.this);

            // Runs synchronously inside every setText on the tip field, including the setText
            // calls made from within this watcher.
            txtTip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String tip = s.toString().trim();
                        if (!"".equals(tip)) {
                            try {
                                // A typed tip is kept below 100 by dropping the last character and
                                // setting the text again. That reruns this watcher on the shorter
                                // string. For example, typing 9 after "99" gives "999", which is
                                // cut back to "99", and that value is stored. A tip that a
                                // percentage button or onResume writes is stored as it is.
                                if (typing && !(Double.parseDouble(tip)<100))//tip amount of 100 or more
                                {
                                    txtTip.setText(tip.substring(0, tip.length()-1));
                                    return;
                                }
                                // The raw trimmed text is stored, not a reformatted value. For
                                // example, typing "12." stores "12." and typing ".5" stores ".5".
                                PaymentProcessActivity.fareBean.setTip(s.toString().trim());
                                txtTotal.setText(lblDf.format(PaymentProcessActivity.fareBean.calculateTotal()));
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "invalid tip value '"+tip+"'", nfe);
                            }
                        }
                        else
                        {
                            // An emptied field counts as a zero tip, so the total falls back to
                            // the untipped amount that calculateTotal reports.
                            PaymentProcessActivity.fareBean.setTip("0.00");
                            txtTotal.setText( lblDf.format(PaymentProcessActivity.fareBean.calculateTotal()));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            });

            // Focus only moves the keyboard into the holder and toggles the field's border. It
            // does not point the keyboard listener at the field.
            txtTip.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    try
                    {
                        if (layoutKeyboardHolder!=null) {
                            if (hasFocus) {
                                layoutKeyboardHolder.removeAllViews();
                                layoutKeyboardHolder.addView(layoutKeyboardNumeric);

                                txtTip.setBackgroundDrawable( getResources().getDrawable(R.drawable.border_textview));
								
                            } else {

                                txtTip.setBackgroundDrawable( getResources().getDrawable(R.drawable.borderless_textview) );
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.w(TAG, e);
                    }
                }
            });

            btnNext = (Button) rootView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(TipFragment.this);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return rootView;
    }
    /**
     * All twelve keys share one listener, which tells them apart by view id. If the keyboard
     * failed to inflate, no key is wired.
     */
    private void initNumKeyboard()
    {
        if (layoutKeyboardNumeric!=null) {
            numKeyboardListener = new NumKeyboardListener(txtTip);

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
    @Override
    public void onResume() {
        try {
            super.onResume();

			
			// Puts the keyboard back in view each time the fragment resumes, with the tip field
			// drawn without a border.
			if (txtTip!=null && layoutKeyboardHolder!=null) {
                    layoutKeyboardHolder.removeAllViews();
                    layoutKeyboardHolder.addView(layoutKeyboardNumeric);
                    txtTip.setBackgroundDrawable( getResources().getDrawable(R.drawable.borderless_textview) );
             }
			
            String strFare = PaymentProcessActivity.fareBean.getFare();
            // A missing or blank fare is written back as "0.00", so later calculateTotal calls
            // read a value.
            if (strFare == null || "".equals(strFare.trim())) {
                strFare = "0.00";
                PaymentProcessActivity.fareBean.setFare(strFare);
            }

            try
            {
                // For example, "12.5" parses to 12.5 and shows as "12.50". A zero fare or a string
                // that fails to parse leaves the fare label empty.
                double fare = df.parse(strFare).doubleValue();

                if (fare > 0) {
                    txtFare.setText(lblDf.format(fare));
                }
                else {
                    txtFare.setText("");
                }
            }
            catch (Exception e)
            {
                txtFare.setText("");
            }

            String strTipAmount = PaymentProcessActivity.fareBean.getTip();

            // A stored tip is reformatted into the field. That reruns the watcher with typing
            // false, so for example "003.00" from a percentage button is stored again as "3.00".
            if (null != strTipAmount && !"".equals(strTipAmount) && txtTip != null) {
                try {
                    txtTip.setText(lblDf.format(df.parse(strTipAmount)));
                    txtTip.setBackground(null);
			    txtTip.setTextColor(getResources().getColor(android.R.color.white) );
                    // Any non-empty stored tip sets the selection to OTHER, so the Other button is
                    // the one highlighted below, even when the tip came from a percentage button.
                    PaymentProcessActivity.selectedTipStr =  "OTHER";
                } catch (Exception e) {
                    txtTip.setText("");
                }
            } else {
                // Setting empty text makes the watcher store a tip of "0.00".
                txtTip.setText("");
            }



            // With no recorded selection, the buttons keep the backgrounds from the layout.
            if(PaymentProcessActivity.selectedTipStr==null || TextUtils.isEmpty(PaymentProcessActivity.selectedTipStr)) {

            }
            else
            {
                selectTipButton(PaymentProcessActivity.selectedTipStr );
            }


            // The total is written only when positive. Otherwise the label keeps whatever the
            // watcher last wrote.
            double total = PaymentProcessActivity.fareBean.calculateTotal();
            if (total > 0)
                txtTotal.setText(lblDf.format(total));

        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch (id) {
                // Each percentage case computes and shows the tip, updates the "(Tip n%)" label,
                // highlights its own button and draws the field borderless in white. It records
                // the choice in selectedTipStr, which onResume reads back.
                case R.id.btnTip15:

                    try {
                        calculateTip(15);
                        setTipText("15");
                        changeBackgroundColor(btnTip15);
						txtTip.setBackgroundDrawable( null );
			    txtTip.setTextColor(getResources().getColor(android.R.color.white) );
                        PaymentProcessActivity.selectedTipStr =  "15";
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    break;


                case R.id.btnTip20:
                    try {
                        calculateTip(20);
                        setTipText("20");
                        changeBackgroundColor(btnTip20);
                        txtTip.setBackgroundDrawable( null );
			    txtTip.setTextColor(getResources().getColor(android.R.color.white) );
                        PaymentProcessActivity.selectedTipStr =  "20";
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    break;

                case R.id.btnTip25:
                    try {
                        calculateTip(25);
                        setTipText("25");
                        changeBackgroundColor(btnTip25);
                        txtTip.setBackgroundDrawable( null );
			    txtTip.setTextColor(getResources().getColor(android.R.color.white) );
                        PaymentProcessActivity.selectedTipStr =  "25";
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    break;

		// calculateTip(0) gives a zero tip. The field shows "0.00" and the watcher stores "0.00"
		// in place of the "000.00" that calculateTip wrote.
		case R.id.btnTipNone:
                    try {
                        calculateTip(0);
                       setTipText("");
                        changeBackgroundColor(btnTipNone);
						txtTip.setBackgroundDrawable( null );
			    txtTip.setTextColor(getResources().getColor(android.R.color.white) );
                        PaymentProcessActivity.selectedTipStr =  "NONE";
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }    
		    break;
		 	
                // Other zeroes the tip, then empties the field, so the watcher stores "0.00". It
                // shows the keyboard aimed at the field with black text on a bordered background,
                // and the field blinks because it was just emptied.
                case R.id.btnTipOther:
                    try {
                        calculateTip(0);
                        setTipText("");
                        txtTip.setText("");

                        if (layoutKeyboardHolder!=null) {

                            layoutKeyboardHolder.removeAllViews();
                            layoutKeyboardHolder.addView(layoutKeyboardNumeric);

                            numKeyboardListener.setView(txtTip);

                            txtTip.setBackgroundDrawable( getResources().getDrawable(R.drawable.border_textview));
			   txtTip.setTextColor(getResources().getColor(android.R.color.black) );

                            //animate tip option
                            if ("".equals(txtTip.getText().toString()))
                            {
                                startBackgroundAnimation(txtTip);
                            }
                        }

                        changeBackgroundColor(btnTipOther);

                        PaymentProcessActivity.selectedTipStr =  "OTHER";

                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    break;

                // After showing the keyboard, this case clicks Other, which runs synchronously and
                // empties the field. Tapping the tip field therefore discards any tip already in
                // it and starts a fresh entry.
                case R.id.txtTip:
                    try {

                        if (layoutKeyboardHolder!=null) {

                            layoutKeyboardHolder.removeAllViews();
                            layoutKeyboardHolder.addView(layoutKeyboardNumeric);

                            numKeyboardListener.setView(txtTip);

                            txtTip.setBackgroundDrawable( getResources().getDrawable(R.drawable.border_textview));

                            //animate tip option
                            if ("".equals(txtTip.getText().toString()))
                            {
                                startBackgroundAnimation(txtTip);
                            }
                        }

                        btnTipOther.performClick();

                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    break;

                // The cast assumes the host is PaymentProcessActivity. Any other host throws a
                // ClassCastException, which is logged here.
                case R.id.btnNext:
                   try {
                        ((PaymentProcessActivity)getActivity()).replaceFragment("PaymentFragment");
                    } catch (Exception e) {
                        Log.w(TAG, e);
                   }
                    break;


            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    /**
     * The button whose id matches v turns green and the other four turn blue. A view matching none
     * of the five ids leaves all of them blue.
     */
    private void changeBackgroundColor(View v) {
        try {
            if (v.getId() == R.id.btnTip15) {
                btnTip15.setBackground(getResources().getDrawable(R.drawable.btn_green));
            } else {
                btnTip15.setBackground(getResources().getDrawable(R.drawable.btn_blue));
            }
            if (v.getId() == R.id.btnTip20) {
                btnTip20.setBackground(getResources().getDrawable(R.drawable.btn_green));
            } else {
                btnTip20.setBackground(getResources().getDrawable(R.drawable.btn_blue));
            }
            if (v.getId() == R.id.btnTip25) {
                btnTip25.setBackground(getResources().getDrawable(R.drawable.btn_green));
            } else {
                btnTip25.setBackground(getResources().getDrawable(R.drawable.btn_blue));
            }

            if (v.getId() == R.id.btnTipOther) {
                btnTipOther.setBackground(getResources().getDrawable(R.drawable.btn_green));
            } else {
                btnTipOther.setBackground(getResources().getDrawable(R.drawable.btn_blue));
            }
            if (v.getId() == R.id.btnTipNone) {
                btnTipNone.setBackground(getResources().getDrawable(R.drawable.btn_green));
            } else {
                btnTipNone.setBackground(getResources().getDrawable(R.drawable.btn_blue));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Only restores the highlight and the label, matching case-insensitively. The tip itself is
     * not recomputed, and an unrecognised string changes nothing.
     */
    private void selectTipButton(String str) {
        try {

            if (str.equalsIgnoreCase("15")) {
                changeBackgroundColor(btnTip15);
                setTipText("15");
            } else if (str.equalsIgnoreCase("20")) {
                changeBackgroundColor(btnTip20);
                setTipText("20");
            } else if (str.equalsIgnoreCase("25")) {
                changeBackgroundColor(btnTip25);
                setTipText("25");
            } else if (str.equalsIgnoreCase("NONE")) {
                changeBackgroundColor(btnTipNone);
                setTipText("");
            } else if (str.equalsIgnoreCase("OTHER")) {
                changeBackgroundColor(btnTipOther);
                setTipText("");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * An empty percentage, as used for None and Other, shows "(Tip amount)" instead of a
     * percentage.
     */
    private void setTipText(String tipPercentage) {

        try {
            if (!TextUtils.isEmpty(tipPercentage)) {
                lblSelectedTip.setText("(Tip "+tipPercentage+"%)");
            } else {
                lblSelectedTip.setText("(Tip amount)");
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The base comes from calculateTotal(true), and the tip is base times percentage over 100. For
     * example, a base of 40.00 at 15% gives 6.0: fareBean first gets "006.00", then the field gets
     * "6.00", and the watcher stores "6.00" again.
     */
    private void calculateTip(int percentage) {
        try
        {
            // Stops any blinking left on the tip field by Other or by a tap on the tip field.
            clearAnimation(txtTip);

            // Only percentages from 0 to 99 get past this check. Anything else is logged and the
            // stored tip is left as it was.
            if (percentage < 0 || percentage >= 100) {
                if (percentage==0)
                    return;
                Log.w(TAG, "invalid percentage '"+percentage+"', cannot calculate tip");
                return;
            }

            if (txtTotal == null) {
                Log.w(TAG, "total not available, cannot calculate tip");
                return;
            }
            double total = PaymentProcessActivity.fareBean.calculateTotal(true);

            double tip = (total * percentage) / 100;

            try {
                PaymentProcessActivity.fareBean.setTip(df.format(tip));
                //set total
                txtTotal.setText(lblDf.format(PaymentProcessActivity.fareBean.calculateTotal()));

                // Setting the field text also fires the tip watcher. Because typing is false here,
                // the value is stored without the below-100 cut.
                if (txtTip!=null)
                {
                    txtTip.setText( lblDf.format(tip) );
                }
            } catch (Exception e) {
                Log.w(TAG, "error calculating tip '" + e.getMessage() + "'", e);


            }
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    /****
     * starts alpha animation to indicate user input
     * @param view
     */
    private void startBackgroundAnimation(View view) {
        if (view!=null) {
            try {
                // Fades from opaque to transparent over 500 ms and then reverses, repeating
                // without end, so one blink lasts one second. It keeps running until
                // clearAnimation is called on the view, by calculateTip or by any keyboard key.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                view.startAnimation(anim);
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
        }
    }

/**
     * show the layout that would be visible while transaction
     * is processing
     ***/
    private void showProcessingTransactionLayout()
    {
        try {
            // Hides the fare section and shows the swipe section.
            layoutFare.setVisibility(View.GONE);
            layoutSwipe.setVisibility(View.VISIBLE);
       }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    /*************************************************
     * hide the layout that would be visible while
     * the transaction is processing
     ************************************************/
    private void hideProcessingTransactionLayout()
    {
        try
        {
            // Reverses showProcessingTransactionLayout, bringing back the fare section.
            layoutFare.setVisibility(View.VISIBLE);
            layoutSwipe.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }

    /**************************************************
     * shows the processing transaction layout
     * @param processing set to true to show, false will
     * show the regular layout with fare amount
     **************************************************/
    public void showTransactionLayout(boolean processing)
    {
        try {
            // This public entry is the one place in the class that calls the two private layout
            // helpers.
            if (processing)
                showProcessingTransactionLayout();
            else
                hideProcessingTransactionLayout();

        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }


    /****
     * clears animation from view
     * @param view
     */
    private void clearAnimation(View view){
        if (view!=null) {
            try
            {
                // Only ends an animation running on this view. The view's text and background stay
                // as they are.
                view.clearAnimation();
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
        }
    }
    /**
     * A non-static inner class, so each press can set the fragment's typing flag and call its
     * clearAnimation.
     */
    class NumKeyboardListener implements View.OnClickListener{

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
            try {
                // Set before any setText so that the watcher, which runs inside setText, applies
                // the below-100 cut to keyed input. The finally block resets it even if a step
                // throws.
                typing = true;

                if (view!=null) {
                    // Any key stops the blinking prompt on the field.
                    clearAnimation(view);

                    StringBuilder builder = new StringBuilder(view.getText().toString());
                    switch (v.getId()) {
                        // Removes the last character, so "12.5" becomes "12.". On an empty field
                        // nothing happens and the watcher does not run.
                        case R.id.kbNumKeyBackspace:
                            if (builder.length() > 0) {
                                builder.delete(builder.length() - 1, builder.length());
                                view.setText(builder.toString());
                            }
                            break;
                        case R.id.kbNumKeyDot:
                            //if doesn't already contain decimal
                            if (!builder.toString().contains(".")) {
                                builder.append(".");
                                view.setText(builder.toString());
                            }

                            break;
                        default: {
                            // digit keys append their label
                            if (v instanceof Button) {

                                builder.append(((Button) v).getText().toString());
                                view.setText(builder.toString());
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, e);
            }
            finally
            {
                typing = false;
            }
        }
    }

}
