/*
 * Stand-in for the card-reader vendor SDK (the reader's driver, for a device that is not attached
 * here).
 */
package com.zallatia.device;

public class ErrorCodeInfo {

    public static final int SUCCESS = 0x0000;
    public static final int NO_READER_CONNECTED = 0xFF01;

    public static String getErrorCodeDescription(int code) {
        switch (code) {
            case SUCCESS:
                return "Success";
            case NO_READER_CONNECTED:
                return "No reader is connected";
            default:
                return "Unknown response code 0x" + Integer.toHexString(code);
        }
    }
}
