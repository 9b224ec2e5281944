/*
 * Static helpers that convert between byte arrays and lowercase hex text, XOR a buffer into a
 * single check byte, and choose an Android storage location based on whether external storage is
 * mounted.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Common {
	public static String getHexStringFromBytes(byte[] data, int length){
		if(length <= 0){
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		String data_hex_str = null;
		for(int i=0; i<length; i++){
			// Masking with 0xff maps a negative byte into 0 to 255, so -1 becomes "ff"; a single
			// digit is padded, so 10 becomes "0a".
			data_hex_str = Integer.toHexString(data[i] & 0xff);
			if(data_hex_str.length() == 1){
				data_hex_str = '0' + data_hex_str;
			}
			sb.append(data_hex_str);
		}
		
		return sb.toString();
	}
	
	
	public static byte[] getBytesFromHexString(String hexString) { 
        // An odd length gives null, and an empty string gives an empty array.
        if(1 == hexString.length() % 2){
            return null;
        } 
		
		byte[] retData = new byte[hexString.length() / 2];
		
		try {
			for (int i = 0; i < hexString.length() / 2; i++) {
				// Each pair of characters parses as one byte, so "0aFF" gives 10 and -1; a bad
				// digit is caught and the method returns null.
				retData[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return retData;
	}
	  
	
	// XOR of all bytes in the buffer
	public static byte getLRC(byte[] buffer){
		if(buffer==null || buffer.length == 0){
			return 0;
		}
		// The XOR starts from the first byte, so {0x01, 0x03} gives 0x02.
		byte x=buffer[0];
		for(int i=1; i<buffer.length; i++){
			x ^= buffer[i];
		}
		return x;
	}
	
	
	// get external storage path if present; then sandbox path.
	public static File getDir_externalOrSandbox(Context context) {
		if(isStorageExist()) {
			return Environment.getExternalStorageDirectory();
		}else {
			return context.getFilesDir();
		}
	}
	
	
	public static boolean isStorageExist() {
		String state = Environment.getExternalStorageState();
		boolean flag = false;

		// Only the plain mounted state counts, so a read-only mount returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// external storage exists
			flag = true;
		}else {
			// external storage doesn't exist
			flag = false;
		}
		return flag;
	}
	
	
	// get external storage disk path
	public static String getSDRootFilePath() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return null;
		}
	}
	
	
}
