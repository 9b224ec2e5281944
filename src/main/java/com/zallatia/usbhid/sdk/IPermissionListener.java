package com.zallatia.usbhid.sdk;

import android.hardware.usb.UsbDevice;

/**
 * Told when the app may not use a reader yet.
 */
public interface IPermissionListener {
	/**
	 * Given the device that was refused, for when several readers are attached.
	 */
	void onPermissionDenied(UsbDevice device);
}
