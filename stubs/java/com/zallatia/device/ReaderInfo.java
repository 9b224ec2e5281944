/*
 * Stand-in for the card-reader vendor SDK (the reader's driver, for a device that is not attached
 * here).
 */
package com.zallatia.device;

public class ReaderInfo {
    public enum DEVICE_TYPE {
        DEVICE_BTPAY_MINI_USB,
        DEVICE_BTPAY_MINI_BT,
        DEVICE_AUGUSTA_USB
    }
}
