package com.brilator.bsmandroid.Util;

/**
 * Flags shared by the slideshow and the payment screens.
 */
public class AppManager {

    // when the payment screens were opened; -1 while none is pending
    public static long requestTimeStamp = -1;
    /**
     * Plain statics with no locking; every screen reads and changes the same values.
     */
    public static boolean isSwipeDialogVisible = false;
    public static boolean isFareUpdateRequest = false;
}
