/*
 * Callbacks UsbController uses to report device discovery, attachment, detachment, card data.
 */
package com.zallatia.usbhid.sdk;

public interface UsbControllerMsg {
	void onDeviceFoundPID(int pid);
	void onDeviceNotFound();
	void onDeviceAttached();
	void onDeviceDetached();
	void onDeviceMSRData(byte[] data);
}
