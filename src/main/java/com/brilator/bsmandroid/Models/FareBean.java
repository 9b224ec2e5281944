package com.brilator.bsmandroid.Models;

import android.text.TextUtils;
import android.util.Log;

import com.brilator.bsmandroid.Activities.PaymentProcessActivity;

import org.json.JSONObject;

/**
 * The fare being paid. Fare and tip are amounts as text ("012.50", "4.5"); empty or null counts
 * as 0.
 */
public class FareBean {

    private static final String TAG = "FareBean";

    private String fare;
    private String tip;
    private String cardData;

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public double calculateTotal() {
        return calculateTotal(false);
    }

    /**
     * @param withoutTip true leaves the tip out, so that a percentage is taken of the fare alone
     */
    public double calculateTotal(boolean withoutTip) {
        // Example: fare "012.50" and tip "4.5" give 17.0; with withoutTip, 12.5.
        return withoutTip ? getAmount(fare) : getAmount(fare) + getAmount(tip);
    }

    /**
     * Loads what dispatch sent: a bare amount after "FARE:", a JSON object with the fare (and the
     * tip, when given) after "CC:". Text that parses as neither leaves the fare as it was.
     */
    public void parseAndLoad(String data) {
        try {
            // A null data throws here and is logged like any other unparsable text.
            String text = data.trim();
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                String newFare = json.getString("fare");
                // Parsed only to throw on a non-numeric fare, so a bad fare stores neither the tip
                // nor the fare.
                Double.parseDouble(newFare);
                if (json.has("tip")) {
                    setTip(json.getString("tip"));
                }
                // The fare goes to PaymentProcessActivity, not to this bean's own field.
                PaymentProcessActivity.setFare(newFare);
            } else {
                Double.parseDouble(text);
                PaymentProcessActivity.setFare(text);
            }
        } catch (Exception e) {
            Log.w(TAG, "parseAndLoad() - fare not loaded from '" + data + "', error message '" + e.getMessage() + "'");
        }
    }

    /**
     * Non-numeric text also counts as 0, with a warning. Blank text such as "  " passes the empty
     * check, trims to "" and so also gives 0.
     */
    private double getAmount(String amount) {
        try {
            if (!TextUtils.isEmpty(amount)) {
                return Double.parseDouble(amount.trim());
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid amount '" + amount + "'");
        }
        return 0;
    }
}
