/*
 * Stand-in for the card-reader vendor SDK (the reader's driver, for a device that is not attached
 * here): a reader that is never connected. It keeps the device type and flags it is given and
 * answers every command with ErrorCodeInfo.NO_READER_CONNECTED.
 */
package com.zallatia.device;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import java.util.Map;

public class IDT_Device {

    private static final String SDK_VERSION = "IDT_Device stand-in 1.0";
    private static final int NOT_CONNECTED = ErrorCodeInfo.NO_READER_CONNECTED;

    private static boolean allowFallback = false;
    private static boolean autoAuthenticate = false;
    private static boolean autoComplete = false;

    private ReaderInfo.DEVICE_TYPE deviceType;
    private FirmwareUpdateTool firmwareUpdateTool;
    private boolean verboseLogging = false;
    private boolean saveLog = false;

    public IDT_Device(OnReceiverListener listener, Context context) {
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return true;
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return deviceType;
    }

    public void setIDT_Device(FirmwareUpdateTool firmwareUpdateTool) {
        this.firmwareUpdateTool = firmwareUpdateTool;
    }

    public void registerListen() {
    }

    public void unregisterListen() {
    }

    public void release() {
    }

    public String config_getSDKVersion() {
        return SDK_VERSION;
    }

    public String phone_getInfoManufacture() {
        return Build.MANUFACTURER;
    }

    public String phone_getInfoModel() {
        return Build.MODEL;
    }

    public void log_setVerboseLoggingEnable(boolean enabled) {
        verboseLogging = enabled;
    }

    public void log_setSaveLogEnable(boolean enabled) {
        saveLog = enabled;
    }

    public int log_deleteLogs() {
        return 0;
    }

    public boolean device_connectWithProfile(StructConfigParameters profile) {
        return false;
    }

    public boolean device_connect() {
        return false;
    }

    public boolean device_isConnected() {
        return false;
    }

    public int device_startRKI() { return NOT_CONNECTED; }
    public int device_getFirmwareVersion(StringBuilder firmwareVersion) { return NOT_CONNECTED; }
    public int config_getSerialNumber(StringBuilder serialNumber) { return NOT_CONNECTED; }
    public int device_setMerchantRecord(int maxNumberOfRecords, boolean overwrite, String serialNumber, String posID) { return NOT_CONNECTED; }
    public int device_getMerchantRecord(int slot, ResDataStruct out_response) { return NOT_CONNECTED; }
    public int device_sendDataCommand(String cmd, boolean isCbcWh, String regEx, ResDataStruct out_resData) { return NOT_CONNECTED; }
    public int device_sendDataCommand(String cmd, boolean isCbcWh, String regEx, ResDataStruct out_resData, int timeout) { return NOT_CONNECTED; }
    public int device_updateFirmware(String[] fwfilenames) { return NOT_CONNECTED; }
    public int device_getTransactionResults(IDTMSRData idTMSRData) { return NOT_CONNECTED; }
    public int device_setBurstMode(byte burstMode) { return NOT_CONNECTED; }
    public int device_setPollMode(byte pollMode) { return NOT_CONNECTED; }
    public int device_reviewAllSetting(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int icc_getICCReaderStatus(ICCReaderStatusStruct statusStruct) { return NOT_CONNECTED; }
    public int icc_powerOnICC(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int icc_passthroughOnICC() { return NOT_CONNECTED; }
    public int icc_passthroughOffICC() { return NOT_CONNECTED; }
    public int icc_powerOffICC(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int icc_exchangeAPDU(byte[] data2ICC, ResDataStruct out_res) { return NOT_CONNECTED; }

    public static void emv_allowFallback(boolean isAllow) { allowFallback = isAllow; }
    public static void emv_setAutoAuthenticateTransaction(boolean value) { autoAuthenticate = value; }
    public static boolean emv_getAutoAuthenticateTransaction() { return autoAuthenticate; }
    public static void emv_setAutoCompleteTransaction(boolean value) { autoComplete = value; }
    public static boolean emv_getAutoCompleteTransaction() { return autoComplete; }

    public int emv_retrieveApplicationData(String aid, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_removeApplicationData(String aid, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_setApplicationData(String aid, byte[] tlv, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_retrieveTerminalData(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_removeTerminalData(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_setTerminalData(byte[] tlv, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_retrieveAidList(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_retrieveCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_removeCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_setCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_retrieveCAPKList(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_retrieveCRL(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_removeCRL(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_setCRL(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int emv_startTransaction(double amount, double amountOther, int transactionType, int timeout, byte[] tags2Read, boolean forceOnline) { return NOT_CONNECTED; }
    public int emv_cancelTransaction(ResDataStruct out_res) { return NOT_CONNECTED; }
    public void emv_lcdControlResponse(byte b0, byte b1) { }
    public int emv_authenticateTransaction(byte[] bytes) { return NOT_CONNECTED; }
    public int emv_completeTransaction(boolean isOnline, byte[] authResponseCode, byte[] issuerAuthData, byte[] issuerScriptResults, byte[] issuerScripts) { return NOT_CONNECTED; }
    public int emv_retrieveTransactionResult(byte[] tags2Read, Map<String, Map<String, byte[]>> final_tlvMap) { return NOT_CONNECTED; }

    public int msr_cancelMSRSwipe() { return NOT_CONNECTED; }
    public int msr_startMSRSwipe() { return NOT_CONNECTED; }

    public int ctls_retrieveApplicationData(String aid, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_removeApplicationData(String aid, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_setApplicationData(byte[] tlv, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_setConfigurationGroup(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_getConfigurationGroup(int group, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_getAllConfigurationGroups(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_removeConfigurationGroup(int group) { return NOT_CONNECTED; }
    public int ctls_retrieveTerminalData(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_setTerminalData(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_retrieveAidList(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_retrieveCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_removeCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_setCAPK(byte[] bytes, ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_retrieveCAPKList(ResDataStruct out_res) { return NOT_CONNECTED; }
    public int ctls_removeAllApplicationData() { return NOT_CONNECTED; }
    public int ctls_removeAllCAPK() { return NOT_CONNECTED; }
    public int ctls_startTransaction(double amount, double amountOther, int count, int timeout, byte[] tags2Read) { return NOT_CONNECTED; }
    public int ctls_cancelTransaction() { return NOT_CONNECTED; }
}
