/*
 * Drives one USB HID card reader through Android's UsbManager. findUsbHidDevice opens the first
 * attached device whose product ID is in the supported list, claims interface 0 and keeps its
 * interrupt IN endpoint. Commands go out as HID SET_REPORT control transfers. A
 * CommandDataReceiver thread then polls 8-byte GET_REPORT replies, joins them as hex, and reports
 * either the trimmed response or a timeout to IDTechUsbHidMsg. A SwipeDataReceiver thread reads
 * card data from the IN endpoint and hands it to UsbControllerMsg. registerReceiver sets up the
 * detach and permission receivers and creates the PendingIntent used for permission requests, so
 * it belongs before init.
 */
package com.zallatia.usbhid.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

public final class UsbController {

	
	private static final String TAG = "IDTECH USB-HID SDK: USB Controller";
	/**
	 * Detach broadcasts are acted on only when both the vendor ID and PID match; findUsbHidDevice
	 * overwrites PID with each device it scans.
	 */
	private int VID=2765; 	// default: 2765
	private int PID=8208; 	// default: 8208
	private int[] pidArray;

	private UsbManager mManager = null;
	private UsbDevice usbDevice=null;
	private UsbInterface usbInterface=null;
	private UsbDeviceConnection connection=null;
	private UsbEndpoint epIn=null;
	private Context ctx=null;
	
	private byte[] swipeBuffer;
	private byte[] cmdBuffer;
	private static final int PAUSE_SWIPE_READ=10;
	/**
	 * Milliseconds between command polls; it also sets the poll cap, (30*4)/3 = 40, so a command
	 * sleeps about 40 × 30 ms = 1.2 s in all before timing out.
	 */
	private static final int PAUSE_COMMAND_READ=30;
	/**
	 * Milliseconds sendCommand sleeps on the caller's thread before polling; the longer value is
	 * used only for cmdDefaultGeneralSetting.
	 */
	private static final int PAUSE_BEFORE_READ_BUFFER=500;
	private static final int PAUSE_BEFORE_READ_BUFFER_LONGER=1000;

	
	private int swipeTimeoutSec=0;
	
	private IDTechUsbHidMsg _msg=null;
	private UsbControllerMsg _usbMsg=null;
	
	private IPermissionListener mlistener=null;
	private PendingIntent pi;
	private IntentFilter mUsbFilter=null;
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";

	private CheckDeviceThread checkThread;
	private SwipeDataReceiver swipeThread;
	private CommandDataReceiver commandThread;
	
	
	/**
	 * Set while a swipe poll or a command poll is pending; enableSwipe refuses to start while it
	 * is true.
	 */
	private boolean waitingForResult=false;

	/**
	 * Polls made for the current command; reset by sendCommand and after a timeout.
	 */
	private int dataCount=0;
	private int cmdID = -1;
	private String cmdBufferRet="";		// main container of read hex bytes from sending commands
	/**
	 * Last 8-byte report seen, null until the first read of a command; isDataRepeated compares
	 * against it.
	 */
	private byte[] previousCmdBuffer=null;


    /**
     * Reports a granted permission as onDeviceAttached; on denial this listener only logs, unlike
     * the one built in init, which requests permission.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new
            IPermissionListener() {
                @Override
                public void onPermissionDenied(UsbDevice d) {
                	SDKLog.i(TAG, "Permission denied on " + d.getDeviceId());
                }
            });

    /**
     * Both listeners are notified only when both are non-null, and only for the device matching
     * VID and PID.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
				UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if(dev != null && dev.getVendorId()==VID && dev.getProductId()==PID) {
					SDKLog.i(TAG, "USB device detached: " + dev.getVendorId());					
					if(_usbMsg != null && _msg != null){
						_msg.onReceiveMsgDisconnected();
						_usbMsg.onDeviceDetached();
					}
				}
			}
		}

	};
		

	
	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				SDKLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
				UsbDevice dev = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					SDKLog.i(TAG, "User granted permission");
					_usbMsg.onDeviceAttached();
				} else {
					SDKLog.i(TAG, "User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}	
		}
	}


	
	/**
	 * Sets up state only; nothing is opened until init or the connection check scans for a device.
	 */
	public UsbController(Context ctx, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg){
		this.ctx=ctx;
		
		this.pidArray=IDTechUsbHid.getSupportedPIDs(); 
		Arrays.sort(this.pidArray); // Binary search needs sorted array
		
		_msg=msg;
		_usbMsg=usbMsg;
		swipeBuffer=new byte[1024];
		cmdBuffer=new byte[8];
		swipeTimeoutSec=20;	// default: 20 sec
	    this.mManager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);
	}
	

	/**
	 * The given PID stands only until findUsbHidDevice scans, which replaces it with each scanned
	 * device's ID.
	 */
	@Deprecated
	public UsbController(Context ctx, IDTechUsbHidMsg msg, UsbControllerMsg usbMsg, int _vid, int _pid){
		this.ctx=ctx;
		this.VID=_vid;
		this.PID=_pid;
		this.pidArray=IDTechUsbHid.getSupportedPIDs();
		
		_msg=msg;
		_usbMsg=usbMsg;
		swipeBuffer=new byte[1024];
		cmdBuffer=new byte[8];
		swipeTimeoutSec=20;	// default: 20 sec
	    this.mManager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);
	}
	
	
	/**
	 * The listener asks the system for permission when a supported device lacks it, and the answer
	 * arrives later through mPermissionReceiver. When no device is opened, this returns false
	 * after calling onDeviceNotFound.
	 */
	public boolean init(){
		
		this.mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi); 
			}
		};
		
		if(this.findUsbHidDevice(mlistener)){
			SDKLog.i(TAG, "USB-HID device is found.");
			return true;
		} else {
			SDKLog.i(TAG, "USB-HID device is not found.");
			_usbMsg.onDeviceNotFound();
			return false;
		}
	}

	
	/**
	 * Same as init but silent on failure, so the connection check can retry every 2 s without
	 * repeated onDeviceNotFound callbacks.
	 */
	public boolean initWithThread(){
		
		this.mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				SDKLog.i(TAG, "Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi); 
			}
		};
		
		if(this.findUsbHidDevice(mlistener)){
			SDKLog.i(TAG, "USB-HID device is found.");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Keeps retrying initWithThread until a device opens or unregisterReceiver clears mManager.
	 */
	public void startCheckingConnection(){
		SDKLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	
	
	/**
	 * The detach filter is built once and reused until unregisterReceiver clears it.
	 */
	public void registerReceiver(){
		SDKLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		
		if(mUsbFilter == null){
			mUsbFilter=new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);		
		}
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);

		// Mutable, as the system adds the device and the answer to it; explicit, as that requires.
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(
				ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(
				ACTION_USB_PERMISSION));
	}

	
	/**
	 * Also closes the connection and stops the swipe poll and the connection check, and clears the
	 * filter so the next registerReceiver builds it
	 * again.
	 */
	public void unregisterReceiver(){
		SDKLog.i(TAG, "A Broadcast receiver unregistered.");
		// Android throws IllegalArgumentException for a receiver that is not registered, so this
		// must follow registerReceiver.
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		this.close();
		this.mUsbFilter=null;
		this.mManager=null;	// ends the connection check's poll
	}
	
	
	/**
	 * Returns false without a connection or while a swipe or command poll is pending; otherwise it
	 * starts a fresh poll thread.
	 */
	public boolean enableSwipe(){
		if(connection==null || waitingForResult==true){
			return false;
		}
		SDKLog.i(TAG, "SDK starts polling card data from reader.");
		
		swipeThread=new SwipeDataReceiver(); 
		waitingForResult=true;
		swipeThread.start();
		return true;
	}

	
	/**
	 * Only flags the thread to stop, and it may still finish a read of up to 300 ms. Clearing
	 * waitingForResult at once lets enableSwipe start a new poll while the old one winds down.
	 */
	public void disableSwipe(){
		SDKLog.i(TAG, "SDK stops polling card data from reader.");
		
		if(swipeThread!=null){
			swipeThread.close();
		}
		waitingForResult=false;
	}

	
	public void setTimeoutOfSwipeCard(int timeout){
		SDKLog.i(TAG, "Timeout for card swipe changed to "+ timeout+" seconds.");
		this.swipeTimeoutSec=timeout;
	}


	/**
	 * Takes the first device in the system list whose PID is supported. A missing permission is
	 * requested, but opening is still tried, and when openDevice returns null this returns false.
	 * It returns true and reports the PID only once an interrupt IN endpoint is found.
	 */
	public boolean findUsbHidDevice(IPermissionListener _listener){		
		if(this.mManager == null){
			this.mManager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);
		}
		this.usbDevice = null;
		for (UsbDevice device : this.mManager.getDeviceList().values()) {
			// If no device matches, PID ends as the ID of the last device checked.
			this.PID = device.getProductId();
			Log.e(TAG,"Checking PID "+this.PID+" exists: "+ Arrays.binarySearch(this.pidArray, this.PID));
			if (Arrays.binarySearch(this.pidArray, this.PID) >= 0) {
				if(!this.mManager.hasPermission(device)){
					_listener.onPermissionDenied(device);
				}
				this.usbDevice=device;
				break;
			}
		}
		if(this.usbDevice==null){
			return false;
		}
		
		this.usbInterface=this.usbDevice.getInterface(0);
		this.connection=this.mManager.openDevice(this.usbDevice);
		if(this.connection==null)
			return false;
		// force=true lets Android detach a kernel driver bound to the interface.
		this.connection.claimInterface(this.usbInterface, true);
		
		
		// identify the device communication IN endpoint		
		for (int e = 0; e < this.usbInterface.getEndpointCount(); e++) {
			// With several interrupt IN endpoints, the last one found is kept.
			if (this.usbInterface.getEndpoint(e).getType()==UsbConstants.USB_ENDPOINT_XFER_INT) {
				if (this.usbInterface.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN){
					this.epIn = this.usbInterface.getEndpoint(e);
				}
			}
		}
		if (this.epIn==null){
			return false;
		}

		_usbMsg.onDeviceFoundPID(PID);
		return true;
	}

	
	/**
	 * Blocks the caller 500 ms, or 1000 ms for cmdDefaultGeneralSetting, before polling starts. A
	 * timeout of 0 makes the write wait without limit.
	 */
	public boolean sendCommand(byte[] cmd, int cmdID){
		if(connection==null){
			SDKLog.i(TAG, "Failed to send a command: ");
			return false;
		}
		// Only one command poll may run; a second call while it is alive is refused rather than
		// queued.
		if(commandThread != null && commandThread.isAlive() == true){
			SDKLog.i(TAG, "Failed to send a command: ");
			return false;
		}
		
		this.cmdID = cmdID;

		// USB_TYPE_CLASS | 0x01 | USB_RECIP_INTERFACE | USB_DIR_OUT = 0x0021 (33)
		// HID class request SET_REPORT (0x09), wValue 0x0300: feature report, report ID 0
		connection.controlTransfer(33, 9, 0x0300, 0, cmd, cmd.length, 0);
		
		// The sleep runs on the caller's thread and gives the reader time before GET_REPORT
		// polling starts.
		if(cmdID == IDTechUsbHidMsg.cmdDefaultGeneralSetting){
			try {
				Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		
		
		commandThread=new CommandDataReceiver(); // polls the reader for the command response
		waitingForResult=true;
		// Clearing the previous command's reply, poll count and last report keeps them from mixing
		// into this one.
		this.cmdBufferRet = "";
		this.dataCount = 0;
		this.previousCmdBuffer = null;
		commandThread.start();
		return true;
	}
	
	
	/**
	 * HID GET_REPORT (request 1) for feature report 0 into the 8-byte cmdBuffer, with no timeout.
	 * It returns the bytes read, a negative value on failure, or 0 without a connection.
	 */
	private int readCommandBuffer(){
		
		if(connection==null){
			return 0; 
		}
		
		// IN: USB_TYPE_CLASS | 0x01=1 | USB_RECIP_INTERFACE | USB_DIR_IN = 0x00A1 (161)
		return connection.controlTransfer(161, 1, 0x0300, 0, cmdBuffer, 8, 0);
	}
	

	/**
	 * Reads up to b.length bytes from the interrupt IN endpoint, waiting at most 300 ms; 0 or a
	 * negative value means no data.
	 */
	private int readBuffer(byte[] b){

		if(connection != null){
			return this.connection.bulkTransfer(this.epIn, b, b.length, 300);
		}
		return 0;
	}

	
	public UsbDeviceConnection getConnection(){
		return connection;
	}
	
	public UsbEndpoint getEndpoint(){
		return epIn;
	}
	
	
	/**
	 * True only when cmdBuffer equals the previous report byte for byte; otherwise the new report
	 * is stored, and the first report of a command always counts as new. Example: reports A, B, B
	 * give false, false, true, so the poll ends with A and B joined.
	 */
	private boolean isDataRepeated(){
		if(this.previousCmdBuffer == null){
			// init once
			this.previousCmdBuffer = new byte[8];
			System.arraycopy(this.cmdBuffer, 0, this.previousCmdBuffer, 0, 8);	
			return false;
		} else{
			for(int i=0; i<8; i++){
				if(this.previousCmdBuffer[i] != this.cmdBuffer[i]){
					System.arraycopy(this.cmdBuffer, 0, this.previousCmdBuffer, 0, 8);					
					return false;	// data is new
				}
			}
		}
		
		return true;
	}
	
	// Verify command buffer 
	private byte[] trimCommandResponse(byte[] buffer){
		// A first byte other than 0x06 or 0x15 rejects the reply; with one of them but no 0x02
		// after it, only that status byte is returned.
		if(buffer[0] != 0x06 && buffer[0] != 0x15){
			return null;
		} else if(buffer[0] == 0x06 || buffer[0] == 0x15){
			if(buffer.length > 1){
				if(buffer[1] != 0x02){
					byte[] result = new byte[1];
					result[0] = buffer[0];
					return result;
				}
			}
		}
		
		int realLength=0;
		for(int i=buffer.length-1; i>=0; i--){
			if(buffer[i] != 0x00){
				realLength = i+1;
				break;
			}
		}
		byte[] result = new byte[realLength];
		System.arraycopy(buffer, 0, result, 0, realLength);
		
		int endIndex=0;
		// endIndex is the last 0x03 in the stripped data, or 0 if there is none, in which case the
		// stripped data is returned as is.
		for(int i=realLength-1; i>=0; i--){
			if(result[i] == 0x03){
				endIndex=i;
				break;
			}
		}
		
		// When two 0x03 bytes end the data, endIndex moves to the first of them, so the second is
		// read as the LRC.
		if(endIndex > 0 && result[endIndex-1] == 0x03){
			endIndex -= 1;
		}
		
		if((result[0] == 0x06 || result[0] == 0x15) && result[1] == 0x02){
			if(endIndex > 2){
				// verify LRC
				byte[] data = new byte[endIndex];
				System.arraycopy(result, 1, data, 0, data.length);
				// On a mismatch, the zero-stripped buffer is returned unchanged. The LRC is read from
				// buffer, as an LRC of 0x00 was stripped with the padding.
				if(endIndex+1 < buffer.length && Common.getLRC(data) == buffer[endIndex+1]){
					data = new byte[endIndex+2];
					System.arraycopy(buffer, 0, data, 0, data.length);
					return data;
				}
			}
		}
		
		return result;			
	}
	
	

	/**
	 * Stops the swipe poll but not a running command poll. Releasing the interface is tried three
	 * times, 500 ms apart; if all three fail, this returns false and the connection stays open.
	 */
	public boolean close() {
		if (this.swipeThread != null) {
			this.swipeThread.close();
		}
		if (this.epIn != null) {
			this.epIn = null;
		}
		if (this.connection != null) {
			int retry=0;
			for (int i = 0; i < 3; i++) {
				if (this.connection.releaseInterface(this.usbInterface) == true){
					break;
				}
				retry++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (retry>=3) {
				return false;
			}
			this.connection.close();
			this.usbInterface = null;
			this.connection = null;
		}
		System.gc();

		return true;
	}

	
	
	/**
	 * Waits 300 ms, then tries initWithThread every 2 s until it succeeds or mManager is null.
	 */
	private class CheckDeviceThread extends Thread{
		boolean res=false;
		@Override
		public void run(){
			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while(!res && mManager!=null){
				res=initWithThread();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Each 30 ms poll reads one report. The reply ends on a repeated report, or on a failed or
	 * empty read once at least one full report is collected. The joined hex is then trimmed and
	 * reported, or a format error is sent if trimming rejects it.
	 */
	private class CommandDataReceiver extends Thread{
		
		@Override
		public void run(){
			
			while(dataCount<(PAUSE_COMMAND_READ*4)/3){		/* at most 40 polls */
				try {
					sleep(PAUSE_COMMAND_READ);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(readCommandBuffer()>0){
					if(isDataRepeated() == true){
						byte[] trimBuffer = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if(trimBuffer == null){
							// error received
							SDKLog.i(TAG, "Wrong command response received: "+cmdBufferRet);
							_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_DATA_FORMAT);
							break;	
						}
						SDKLog.i(TAG, "Command response received: "+Common.getHexStringFromBytes(trimBuffer, trimBuffer.length));
						_msg.onReceiveMsgCommandResult(cmdID, trimBuffer);
						break; /* break command read if received repeating data */
					}
					// Each new report adds 16 hex characters; the repeated report is not added.
					cmdBufferRet += Common.getHexStringFromBytes(cmdBuffer, 8);
				}
				else if(cmdBufferRet.length()>=16){ /* raw data received is at least one full report */
					
					byte[] trimBuffer = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
					if(trimBuffer == null){
						// error received
						SDKLog.i(TAG, "Wrong command response received: "+cmdBufferRet);
						_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_DATA_FORMAT);
						break;	
					}
					SDKLog.i(TAG, "Command response received: "+Common.getHexStringFromBytes(trimBuffer, trimBuffer.length));

					_msg.onReceiveMsgCommandResult(cmdID, trimBuffer);
					break;
				}
				dataCount+=1;
			} /* end loop */
			// A break before the cap leaves dataCount below 40, so only an exhausted loop reports
			// a timeout.
			if(dataCount >= (PAUSE_COMMAND_READ*4)/3){ /* main while loop read timeout limit completed */
				dataCount=0;
				_msg.onReceiveMsgCommandTimeout();
			}
			waitingForResult=false;
		}
		
		
	}
	
	
	/**
	 * Polls the IN endpoint until close. After a read with data it loops without the 10 ms pause,
	 * so back-to-back reports are read at once.
	 */
	private class SwipeDataReceiver extends Thread{
		
		private boolean swipeCancelled=false;
		
		@Override
		public void run(){
			while(swipeCancelled==false){
				
				// A new buffer each read keeps bytes of a longer earlier report out of the
				// trailing-zero trim.
				swipeBuffer=new byte[1024];
				if(readBuffer(swipeBuffer)>0){
					byte[] data=parseCardData(swipeBuffer);
					if(data==null || data.length==0){
						continue; 
					} 
					// Data not framed by 0x02 and 0x03 is passed on unchecked.
					if(data[0]!=0x02 || data[data.length-1]!=0x03){
						SDKLog.i(TAG, "Card data received: clean text cannot be shown in Log");									
						_usbMsg.onDeviceMSRData(data);
						continue;
					}
					// check lrc, check sum
					if(checkLRCAndChecksum(data)==false){
						SDKLog.e(TAG, "Card data error: "+Common.getHexStringFromBytes(data, data.length));
						_msg.onReceiveMsgFailureInfo(IDTechUsbHidMsg.ERROR_CARD_DATA);
						continue;
					}						
					SDKLog.i(TAG, "Card data received: "+Common.getHexStringFromBytes(data, data.length));			
					_usbMsg.onDeviceMSRData(data);
					continue;
				}

				try {
					Thread.sleep(PAUSE_SWIPE_READ);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A newer poll that enableSwipe started meanwhile keeps its flag.
			if(swipeThread==this){
				waitingForResult=false;
			}
		}
		
		
		public void close(){
			this.swipeCancelled=true;
		}
		
		
		/**
		 * Expects the LRC at length-3, the checksum at length-2 and the 0x03 last. Example for 10
		 * bytes: bytes 3 to 6 are XORed and summed, and the results must equal bytes 7 and 8.
		 */
		private boolean checkLRCAndChecksum(byte[] data){
			if(data[data.length-3]!=calculateLRC(data)){
				return false;
			} else if(data[data.length-2]!=calculateCheckSum(data)){
				return false;
			} else {
				return true;
			}
		}
		
		
		/**
		 * Byte sum wrapping modulo 256, over the same bytes as calculateLRC.
		 */
		private byte calculateCheckSum(byte[] data){
			byte b=0;
			for(int i=3; i<data.length-3; i++){
				b+=data[i];
			}
			return b;
		}
		
		
		private byte calculateLRC(byte[] data){
			byte b=0;
			for(int i=3; i<data.length-3; i++){
				b=(byte) (b ^ data[i]);
			}
			return b;
		}
		
		
		/**
		 * Returns the input up to its last nonzero byte; an all-zero input gives an empty array,
		 * which the caller skips.
		 */
		private byte[] parseCardData(byte[] input){
			
			byte[] result=null;
			
			int realLength=0;
			for(int i=input.length-1; i>=0; i--){
				if(input[i]!=0x00){
					realLength=i+1;
					break;
				}
			}
			// only the first byte set: nothing to report
			if(realLength==1)
				return null;
			
			result=new byte[realLength];
			System.arraycopy(input, 0, result, 0, realLength);
			
			return result;
		}
		
	}


}
