/*
 * Stand-in for the card-reader vendor SDK (the reader's driver, for a device that is not attached
 * here).
 */
package com.zallatia.device;

public class ICCReaderStatusStruct {
}
