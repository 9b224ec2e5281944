/*
 * Wraps a UsbController to drive an ID TECH magnetic card reader over USB and report events to an
 * IDTechUsbHidMsg listener. The constructor plugs an inner callback object into the controller.
 * Attach, detach and PID callbacks from the controller then update the connection flag and reader
 * type. Card data is passed on only for reader types that are neither keyboard variants nor
 * Unknown. Each public command method logs, builds a fixed byte frame and hands it to the
 * controller with a command code from IDTechUsbHidMsg, while log files are handled by SDKLog in a
 * directory obtained from Common.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;

@SuppressWarnings("deprecation")
public class IDTechUsbHid {
	// ------------------------------------------------------------------------
	// constant
	// ------------------------------------------------------------------------
	private final static String TAG = "ID TECH USB-HID SDK";
	private static final String SDK_VER_STRING = "ID TECH USB-HID SDK Ver 1.2.1";
	
	// Vendor ID (VID) of ID TECH devices
	private final static int VID = 0x0ACD;

	// Product ID (PID) of ID TECH devices
	private final static int PID_SecureMag         = 0x2010;
	private final static int PID_SecureMag_KB      = 0x2030;
	private final static int PID_MiniMagII         = 0x0500;
	private final static int PID_MiniMagII_KB      = 0x0520;
	private final static int PID_ValueMag          = 0x2110;
	private final static int PID_ValueMag_KB       = 0x2120;

	/**
	 * getSupportedPIDs returns this array as it is, and the same six values are mapped to reader
	 * types in getReaderTypeByPid and from them in getPID.
	 */
	private final static int[] PID_LIST = {PID_SecureMag,PID_SecureMag_KB,PID_MiniMagII,PID_MiniMagII_KB,PID_ValueMag,PID_ValueMag_KB};

	// ------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------
	private final IDTechUsbHidMsg _msg;
	private Context _context = null;
	/**
	 * Set by registerListen and onDeviceAttached when init succeeds, and cleared by
	 * onDeviceDetached; getReaderType, isReaderConnected and startSwipeCard read it.
	 */
	private volatile boolean _state_isConnected;
	
	// USB
	@SuppressWarnings("unused")
	private UsbController _usb = null;

	// Log
	private static final String LOG_PREFIX = "IDT_USB_HID_Log_Txt_";

	// ReaderType
	public enum ReaderType {
		SecureMag,
		SecureMag_KB,
		MiniMagII,
		MiniMagII_KB,
		ValueMag,
		ValueMag_KB,
		SecuRED,
		SecuRED_KB,
		Unknown
	}
	/**
	 * Starts as SecureMag, can be chosen by the deprecated constructor, and is replaced by
	 * onDeviceFoundPID with the type for whatever PID the controller reports.
	 */
	private ReaderType readerType = ReaderType.SecureMag;
	
	// ------------------------------------------------------------------------
	// Object methods
	// ------------------------------------------------------------------------
	public IDTechUsbHid(IDTechUsbHidMsg msg, Context context) {
		_usb = null;
		_msg = msg;
		_context = context;
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl());
		_state_isConnected = false;
		
		// Registers the receiver and tries to connect at once, so onReceiveMsgConnected may reach
		// the listener before the constructor returns.
		registerListen();
	}

	@Deprecated
	public IDTechUsbHid(IDTechUsbHidMsg msg, Context context, ReaderType readerType) {
		_usb = null;
		_msg = msg;
		_context = context;
		this.readerType = readerType;
		// Unlike the other constructor, this one gives the controller a fixed VID and PID and does
		// not call registerListen, so nothing is registered or connected until the caller does
		// that.
		_usb = new UsbController(context, _msg, new UsbControllerMsgImpl(), VID, getPID(this.readerType));
		_state_isConnected = false;
		
	}
	
	/**
	 * Decides whether onDeviceMSRData forwards card data: the keyboard variants and Unknown give
	 * false, while SecureMag, MiniMagII, ValueMag and SecuRED fall through to true.
	 */
	private static boolean isHIDDevice(ReaderType reader) {
		switch (reader) {
		case SecureMag_KB:
		case MiniMagII_KB:
		case ValueMag_KB:
		case SecuRED_KB:
		case Unknown:
			return false;

		default:
			break;
		}

		return true;
	}

	public ReaderType getReaderType() {
		// While disconnected, Unknown is returned even though readerType still holds the last
		// detected type.
		if(_state_isConnected)
			return readerType;
		return ReaderType.Unknown;
	}

	private int getPID(ReaderType reader) {
		if (reader == ReaderType.SecureMag)
			return PID_SecureMag;
		if (reader == ReaderType.SecureMag_KB)
			return PID_SecureMag_KB;
		if (reader == ReaderType.MiniMagII)
			return PID_MiniMagII;
		if (reader == ReaderType.MiniMagII_KB)
			return PID_MiniMagII_KB;
		if (reader == ReaderType.ValueMag)
			return PID_ValueMag;
		if (reader == ReaderType.ValueMag_KB)
			return PID_ValueMag_KB;
		// SecuRED, SecuRED_KB and Unknown have no PID of their own here and fall back to the
		// SecureMag PID.
		return PID_SecureMag;
	}

	public static int[] getSupportedPIDs() {
		return PID_LIST;
	}
	
	private static ReaderType getReaderTypeByPid(int pid) {
		switch (pid) {
		case PID_MiniMagII:
			return ReaderType.MiniMagII;
		case PID_MiniMagII_KB:
			return ReaderType.MiniMagII_KB;
		case PID_SecureMag:
			return ReaderType.SecureMag;
		case PID_SecureMag_KB:
			return ReaderType.SecureMag_KB;
		case PID_ValueMag:
			return ReaderType.ValueMag;
		case PID_ValueMag_KB:
			return ReaderType.ValueMag_KB;
		default:
			break;
		}
		// Any PID outside the six known ones gives Unknown, and no PID maps to the SecuRED types.
		return ReaderType.Unknown;
	}
	
	// ------------------------------------------------------------------------
	// General
	// ------------------------------------------------------------------------
	// log
	public void setSaveLogEnable(boolean enable) {
		// Each enable opens a new log file, because SDKLog.open closes any current one first. If
		// no directory is available, no file is opened but verbose logging is still switched on,
		// so messages still reach logcat.
		if (enable) {
			File dir = Common.getDir_externalOrSandbox(_context);
			if (dir != null) {
				SDKLog.open(dir, LOG_PREFIX);
			}
		} else {
			SDKLog.close();
		}
		// Disabling also turns verbose off, which silences SDKLog output to logcat as well as to
		// the file.
		SDKLog.setEnableVerbose(enable);
	}
	
	public int deleteLogs() {
		// This deletes from the directory that setSaveLogEnable writes to. It returns 0 when there
		// is none.
		File dir = Common.getDir_externalOrSandbox(_context);
		if (dir == null) {
			return 0;
		}

		return SDKLog.deleteLogs(dir, LOG_PREFIX);
	}
	
	public void registerListen(){
		_usb.registerReceiver();
		// If init fails, the reader stays marked disconnected and only a later onDeviceAttached
		// can change that.
		if (_usb.init()) {
			_state_isConnected = true;
			_msg.onReceiveMsgConnected();
			_usb.enableSwipe();
		}
	}
	
	public void unregisterListen(){
		if(null == _usb)
			return;
		_usb.unregisterReceiver();
	}
	
	public boolean isReaderConnected(){
		return _state_isConnected;
	}
	
	@Deprecated
	public boolean startSwipeCard() {
		if (!_state_isConnected) {
			return false;
		}
		// The listener is prompted only when enableSwipe succeeds, but true is returned whenever
		// the reader is connected.
		if (_usb.enableSwipe()) {
			_msg.onReceiveMsgToSwipeCard();
		}
		return true;
	}

	@Deprecated
	public void stopSwipeCard() {
	}
	
	@Deprecated
	public boolean setTimeoutOfSwipeCard(int timeoutInMillis) {
		// Returns true in every case; the controller's handling of the value is not consulted.
		_usb.setTimeoutOfSwipeCard(timeoutInMillis);
		return true;
	}

	// ------------------------------------------------------------------------
	// Commands
	// ------------------------------------------------------------------------
	// Switch to USB-HID mode
	public boolean switchToHidMode() {
		SDKLog.i(TAG, "To switch to USB-HID mode...");
		// The last byte is the XOR of all bytes before it (0x02^0x53^0x23^0x01^0x30^0x03 = 0x40).
		// Every frame below follows the same rule, so this byte must be recomputed if any other
		// byte changes.
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x23, 0x01, 0x30, 0x03, 0x40 };
		// The second argument is the IDTechUsbHidMsg command code that tags this request for the
		// controller, and each command method pairs its own frame with its own code.
		return _usb.sendCommand(cmd, _msg.cmdSwitchToHidMode);
	}

	// Switch to USB-Keyboard mode
	public boolean switchToKeyboardMode() {
		SDKLog.i(TAG, "To switch to USB-Keyboard mode...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x23, 0x01, 0x38, 0x03, 0x48 };
		return _usb.sendCommand(cmd, _msg.cmdSwitchToKeyboardMode);
	}

	public boolean sendCommandEnableTDES() {
		SDKLog.i(TAG, "To send EnableTDES command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x4C, 0x01, 0x31, 0x03, 0x2E };
		return _usb.sendCommand(cmd, _msg.cmdEnableTDES);
	}
	
	public boolean sendCommandEnableAES() {
		SDKLog.i(TAG, "To send EnableAES command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x4C, 0x01, 0x32, 0x03, 0x2D };
		return _usb.sendCommand(cmd, _msg.cmdEnableAES);
	}
	
	public boolean sendCommandGetVersion() {
		SDKLog.i(TAG, "To send GetVersion command...");
		final byte[] cmd = new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71 };
		return _usb.sendCommand(cmd, _msg.cmdGetVersion);
	}
	
	public boolean sendCommandGetSettings() {
		SDKLog.i(TAG, "To send GetSettings command...");
		final byte[] cmd = new byte[] { 0x02, 0x52, 0x1F, 0x03, 0x4C };
		return _usb.sendCommand(cmd, _msg.cmdGetSettings);
	}
	
	public boolean sendCommandDefaultGeneralSettings() {
		SDKLog.i(TAG, "To send SetDefaultSettings command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x18, 0x03, 0x4A };
		return _usb.sendCommand(cmd, _msg.cmdDefaultGeneralSetting);
	}
	
	public boolean sendCommandGetSerialNumber() {
		SDKLog.i(TAG, "To send GetSerialNumber command...");
		final byte[] cmd = new byte[] { 0x02, 0x52, 0x4E, 0x03, 0x1D };
		return _usb.sendCommand(cmd, _msg.cmdGetSerialNumber);
	}
	
	public boolean sendCommandGetNextKSN() {
		SDKLog.i(TAG, "To send GetNextKSN command...");
		final byte[] cmd = new byte[] { 0x02, 0x52, 0x51, 0x03, 0x02 };
		return _usb.sendCommand(cmd, _msg.cmdGetNextKSN);
	}
	
	public boolean sendCommandEnableErrNotification() {
		SDKLog.i(TAG, "To send EnableErrorNotification command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x34, 0x03, 0x7E };
		return _usb.sendCommand(cmd, _msg.cmdEnableErrorNotification);
	}
	
	public boolean sendCommandDisableErrNotification() {
		SDKLog.i(TAG, "To send DisableErrorNotification command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x19, 0x01, 0x30, 0x03, 0x7A };
		return _usb.sendCommand(cmd, _msg.cmdDisableErrorNotification);
	}
	
	public boolean sendCommandEnableExpDate() {
		SDKLog.i(TAG, "To send EnableExpirationDate command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x50, 0x01, 0x31, 0x03, 0x32 };
		return _usb.sendCommand(cmd, _msg.cmdEnableExpDate);
	}
	
	public boolean sendCommandDisableExpDate() {
		SDKLog.i(TAG, "To send DisableExpirationDate command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x50, 0x01, 0x30, 0x03, 0x33 };
		return _usb.sendCommand(cmd, _msg.cmdDisableExpDate);
	}
	
	public boolean sendCommandEnableForceEncryption() {
		SDKLog.i(TAG, "To send EnableForceEncryption command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, (byte)0x84, 0x01, 0x33, 0x03, (byte)0xE4 };
		return _usb.sendCommand(cmd, _msg.cmdEnableForceEncryption);
	}
	
	public boolean sendCommandDisableForceEncryption() {
		SDKLog.i(TAG, "To send DisableForceEncryption command...");
		final byte[] cmd = new byte[] { 0x02, 0x53, (byte)0x84, 0x01, 0x30, 0x03, (byte)0xE7 };
		return _usb.sendCommand(cmd, _msg.cmdDisableForceEncryption);
	}
	
	public boolean sendCommandSetPrePAN(int prePAN) {
		SDKLog.i(TAG, "To send SetPrePAN command...");
		// The int is cut to a byte before clamping, so 300 becomes 44 and then 6, 256 becomes 0,
		// and -1 becomes 0.
		byte digits = (byte) prePAN;
		if(digits < 0 ) digits = 0;
		if(digits > 6 ) digits = 6;
		
		// The digit count goes out as its raw value 0 to 6. 0x1A is the XOR of the fixed bytes, so
		// for 4 the last byte is 0x04^0x1A = 0x1E.
		final byte[] cmd = new byte[] { 0x02, 0x53, 0x49, 0x01, (byte)digits, 0x03, (byte)(digits^0x1A) };
		return _usb.sendCommand(cmd, _msg.cmdSetPrePAN);
	}
	
	public static String getSDKVersionInfo() {
		return SDK_VER_STRING;
	}
	
	// ------------------------------------------------------------------------
	// callbacks from USB
	// ------------------------------------------------------------------------

	private class UsbControllerMsgImpl implements UsbControllerMsg {
		@Override
		public void onDeviceAttached() {
			// Runs the same connect sequence as registerListen when the controller reports a newly
			// attached device.
			if (_usb.init()) {
				_state_isConnected = true;
				_msg.onReceiveMsgConnected();
				_usb.enableSwipe();
			}
		}

		@Override
		public void onDeviceDetached() {
			// The flag is cleared before the listener is told, so isReaderConnected already
			// returns false inside onReceiveMsgDisconnected. After that, the controller goes back
			// to checking for a reader.
			_state_isConnected = false;
			_msg.onReceiveMsgDisconnected();
			if (_usb != null) {
				_usb.disableSwipe();
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceNotFound() {
			if (_usb != null) {
				_usb.startCheckingConnection();
			}
		}

		@Override
		public void onDeviceFoundPID(int pid) {
			// An unrecognised PID sets Unknown, which makes onDeviceMSRData drop all card data
			// from that device.
			readerType = getReaderTypeByPid(pid);
			// Goes through android.util.Log directly, so it appears whatever SDKLog's verbose
			// setting is.
			Log.e(TAG, "Found device: " + readerType);
		}

		@Override
		public void onDeviceMSRData(byte[] card) {
			// Swipes from keyboard-variant or Unknown readers are dropped without any callback.
			if (isHIDDevice (readerType))
				_msg.onReceiveMsgCardData(card);
		}

	}
}
