/*
 * Read-only answer to a card payment, filled from JSON by field name. Total and balance arrive as
 * text, not numbers, and any key missing from the JSON leaves its field false or null.
 */
package com.brilator.bsmandroid.Models;

/**
 * The payment server's JSON answer.
 */
public class CreditCardResponse {

    private boolean approved;
    private boolean partial;
    private String approvalCode;
    private String total;
    private String balance;
    private String message;

    public boolean isApproved() {
        return approved;
    }

    public boolean isPartial() {
        return partial;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getTotal() {
        return total;
    }

    public String getBalance() {
        return balance;
    }

    public String getMessage() {
        return message;
    }
}
