package com.zallatia.usbhid.sdk;

/**
 * All the callbacks for ID TECH USB HID are declared here.
 *
 */
public interface IDTechUsbHidMsg {
	/**
	 * Permission denied to access the reader.
	 */
	public static final int ERROR_PERMISSION_DENIED = 101;
	/**
	 * Data format error of IDTechUsbHid which used in the Application side.
	 */
	public static final int ERROR_DATA_FORMAT = 102;
	/**
	 * Decode card data error.
	 */
	public static final int ERROR_CARD_DATA = 103;
	/**
	 * Unknown command
	 */
	public static final int cmdUnknown = 0x0000;
	/**
	 * EnableTDES command
	 */
	public static final int cmdEnableTDES = 0x0001;
	/**
	 * EnableAES command
	 */
	public static final int cmdEnableAES = 0x0002;
	/**
	 * GetVersion command
	 */
	public static final int cmdGetVersion = 0x0003;
	/**
	 * GetSettings command
	 */
	public static final int cmdGetSettings = 0x0004;
	/**
	 * SwipeCard command
	 */
	public static final int cmdSwipeCard = 0x0005;
	/**
	 * DefaultGeneralSetting command
	 */
	public static final int cmdDefaultGeneralSetting = 0x0006;
	/**
	 * GetSerialNumber command
	 */
	public static final int cmdGetSerialNumber = 0x0007;
	/**
	 * GetNextKSN command
	 */
	public static final int cmdGetNextKSN = 0x0008;
	/**
	 * EnableErrorNotification command
	 */
	public static final int cmdEnableErrorNotification = 0x0009;
	/**
	 * DisableErrorNotification command
	 */
	public static final int cmdDisableErrorNotification = 0x000A;
	/**
	 * EnableExpirationDate command
	 */
	public static final int cmdEnableExpDate = 0x000B;
	/**
	 * DisableExpirationDate command
	 */
	public static final int cmdDisableExpDate = 0x000C;
	/**
	 * EnableForceEncryption command
	 */
	public static final int cmdEnableForceEncryption = 0x000D;
	/**
	 * DisableForceEncryption command
	 */
	public static final int cmdDisableForceEncryption = 0x000E;
	/**
	 * SetPrePAN command
	 */
	public static final int cmdSetPrePAN = 0x000F;
	/**
	 * Switch to HID mode command
	 */
	public static final int cmdSwitchToHidMode = 0x0010;
	/**
	 * Switch to Keyboard mode command
	 */
	public static final int cmdSwitchToKeyboardMode = 0x0011;
	
	/**
	 * Reader has connected to Android Device.
	 */
	public void onReceiveMsgConnected();

	/**
	 * Reader has disconnected from Android Device.
	 */
	public void onReceiveMsgDisconnected();

	/**
	 * Timeout for waiting card-swipe.<br><br>
	 * <b>Note</b>: This callback is deprecated.
	 */
	@Deprecated
	public void onReceiveMsgSwipeTimeout();

	/**
	 * Pop up message to prompt user swiping card.<br><br>
	 * <b>Note</b>: This callback is deprecated.
	 */
	@Deprecated
	public void onReceiveMsgToSwipeCard();

/**
 * Message via card data when swiping card.<br>
 *<br>
 *See also {@link IDTechUsbHid}
 *
 * @param rawData The whole card data.
 */
	public void onReceiveMsgCardData(byte[] rawData);

	/**
	 * Failure info through callback.<br>
	 *<br>
	 *When some failure occurred, this method is used 
	 *to get failure info through callback.
	 *
	 * @param codeError Error code number.
	 */
	public void onReceiveMsgFailureInfo(int codeError);

	/**
	 * Commands result. <br>
	 *<br>
	 *See also {@link IDTechUsbHid}<br>
	 *
	 * @param cmd command
	 * @param data result data
	 */
	public void onReceiveMsgCommandResult(int cmd, byte[] data);

	/**
	 * Command timeout
	 */
	public void onReceiveMsgCommandTimeout();
}
