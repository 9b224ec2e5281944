/*
 * Immutable result of Helper.isConnected: whether a network is connected and, if not, why. The
 * reason is empty when the check succeeds.
 */
package com.brilator.bsmandroid.Models;

public class InternetConnectivity {

    private boolean internetAvailable;
    private String reason;

    public InternetConnectivity(boolean internetAvailable, String reason) {
        this.internetAvailable = internetAvailable;
        this.reason = reason;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public String getReason() {
        return reason;
    }
}
