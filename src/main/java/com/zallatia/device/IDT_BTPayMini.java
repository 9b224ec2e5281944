/*
 * Wraps one IDT_Device set up for the BTPay Mini reader and offers its connection, logging,
 * firmware, ICC, MSR, EMV and contactless calls, each forwarded to that device. The device sits in
 * a static field, so every instance and the static getIDT_Device share whichever device the most
 * recent constructor created. The constructor is the only place that field is assigned, so an
 * instance must exist before any instance method or getIDT_Device has a device to use. The
 * StringBuilder, ResDataStruct and map arguments are handed to the device unchanged and are not
 * read or filled here.
 */
package com.zallatia.device;

import android.content.Context;

import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;

import java.util.Map;

public class IDT_BTPayMini {
    /**
     * Static, so all instances share it and each new construction replaces it; it stays null until
     * the first constructor runs.
     */
    private static IDT_Device device;

    public IDT_BTPayMini(OnReceiverListener listener, Context context) {
        // Overwrites the shared device, so any earlier instance now forwards to this new one as
        // well.
        device = new IDT_Device(listener,context);
        // A new instance starts as the USB variant; device_setDeviceType can switch it to BT
        // afterwards.
        device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_USB);
    }

    // only the USB and BT variants of the BTPay Mini are accepted
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType){
        // Each accepted type goes to the device, and the device's boolean result is returned as it
        // is.
        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_USB){
            return device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_USB);
        }else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_BT){
            return device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_BT);
        }
        // Any other type, including null, leaves the device type unchanged and reports false.
        return false;
    }

    public void setIDT_Device(FirmwareUpdateTool firmwareUpdateTool) {
        // Passes the tool to the shared device, so every instance sees the change, not only this
        // one.
        device.setIDT_Device(firmwareUpdateTool);
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return device.device_getDeviceType();
    }

    public void registerListen(){
        device.registerListen();
    }

    /**
     * Static and returns the shared field, so it gives the device of the last constructed
     * instance, or null if no instance has been built yet.
     */
    public static IDT_Device getIDT_Device(){
        return device;
    }

    public void unregisterListen(){
        // Acts on the shared device, so it stops listening for every instance at once.
        device.unregisterListen();
    }

    public void release(){
        // Releases the shared device, which every existing instance also forwards to.
        device.release();
    }

    public String config_getSDKVersion(){
        return device.config_getSDKVersion();
    }

    public String phone_getInfoManufacture(){
        return device.phone_getInfoManufacture();
    }

    public String phone_getInfoModel(){
        return device.phone_getInfoModel();
    }

    public void log_setVerboseLoggingEnable(boolean enabled){
        device.log_setVerboseLoggingEnable(enabled);
    }

    public void log_setSaveLogEnable(boolean enabled){
        device.log_setSaveLogEnable(enabled);
    }

    public int log_deleteLogs(){
        return device.log_deleteLogs();
    }

    public boolean device_connectWithProfile(final StructConfigParameters profile){
        return device.device_connectWithProfile(profile);
    }

    public boolean device_connect(){
        return device.device_connect();
    }

    public boolean device_isConnected(){
        return device.device_isConnected();
    }

    public int device_startRKI(){
        return device.device_startRKI();
    }

    public int device_getFirmwareVersion(StringBuilder firmwareVersion){
        return device.device_getFirmwareVersion(firmwareVersion);
    }

    public int config_getSerialNumber(StringBuilder serialNumber){
        return device.config_getSerialNumber(serialNumber);
    }

    public int device_setMerchantRecord(final int maxNumberOfRecords, final boolean overwrite, final String serialNumber, final String posID){
        return device.device_setMerchantRecord(maxNumberOfRecords,overwrite,serialNumber,posID);
    }

    public int device_getMerchantRecord(int slot, ResDataStruct out_response){
        return device.device_getMerchantRecord(slot,out_response);
    }

    public String device_getResponseCodeString(int responseCode){
        // Uses ErrorCodeInfo directly and never touches the device, so it works before any
        // connection and after release.
        return ErrorCodeInfo.getErrorCodeDescription(responseCode);
    }

    public int device_sendDataCommand(final String cmdData2Device,final boolean isCbcWh, final String regEx, final ResDataStruct out_resData){
        // This overload passes no timeout and leaves that choice to the device; the overload below
        // forwards an explicit one.
        return device.device_sendDataCommand(cmdData2Device,isCbcWh,regEx,out_resData);
    }

    public int device_sendDataCommand(final String cmdData2Device,final boolean isCbcWh, final String regEx, final ResDataStruct out_resData, final int timeout){
        return device.device_sendDataCommand(cmdData2Device,isCbcWh,regEx,out_resData,timeout);
    }

    public int device_updateFirmware(final String[] fwfilenames){
        return device.device_updateFirmware(fwfilenames);
    }

    public int device_getTransactionResults(final IDTMSRData idTMSRData){
        return device.device_getTransactionResults(idTMSRData);
    }

    public int device_setBurstMode(byte burstMode){
        return device.device_setBurstMode(burstMode);
    }

    public int device_setPollMode(byte pollMode){
        return device.device_setPollMode(pollMode);
    }

    public int icc_getICCReaderStatus(ICCReaderStatusStruct statusStruct){
        return device.icc_getICCReaderStatus(statusStruct);
    }

    public int icc_powerOnICC(ResDataStruct out_res){
        return device.icc_powerOnICC(out_res);
    }

    public int icc_passthroughOnICC(){
        return device.icc_passthroughOnICC();
    }

    public int icc_passthroughOffICC(){
        return device.icc_passthroughOffICC();
    }

    public int icc_powerOffICC(ResDataStruct out_res){
        return device.icc_powerOffICC(out_res);
    }

    public int icc_exchangeAPDU(final byte[] data2ICC, ResDataStruct out_res){
        return device.icc_exchangeAPDU(data2ICC,out_res);
    }

    public static void emv_allowFallback(boolean isAllow){
        // Static and forwarded to the static method on IDT_Device, so the setting does not depend
        // on which instance, if any, has been constructed.
        IDT_Device.emv_allowFallback(isAllow);
    }

    public int emv_retrieveApplicationData(final String aid, ResDataStruct out_res){
        return device.emv_retrieveApplicationData(aid, out_res);
    }

    public int emv_removeApplicationData(final String aid, ResDataStruct out_res){
        return device.emv_removeApplicationData(aid,out_res);
    }

    public int emv_setApplicationData(final String aid, final byte[] tlv, ResDataStruct out_res){
        return device.emv_setApplicationData(aid,tlv,out_res);
    }

    public int emv_retrieveTerminalData(ResDataStruct out_res){
        return device.emv_retrieveTerminalData(out_res);
    }

    public int emv_removeTerminalData(ResDataStruct out_res){
        return device.emv_removeTerminalData(out_res);
    }

    public int emv_setTerminalData(byte []  tlv,ResDataStruct out_res){
        return device.emv_setTerminalData(tlv,out_res);
    }

    public int emv_retrieveAidList(ResDataStruct out_res){
        return device.emv_retrieveAidList(out_res);
    }

    public int emv_retrieveCAPK(final byte[] bytes, ResDataStruct out_res){
        return device.emv_retrieveCAPK(bytes, out_res);
    }

    public int emv_removeCAPK(final byte[] bytes, ResDataStruct out_res){
        return device.emv_removeCAPK(bytes, out_res);
    }

    public int emv_setCAPK(final byte[] bytes, ResDataStruct out_res){
        return device.emv_setCAPK(bytes, out_res);
    }

    public static void emv_setAutoAuthenticateTransaction(boolean autoAuthenticate){
        // Like fallback, the auto-authenticate and auto-complete flags are set and read through
        // static IDT_Device methods, so they can be changed before any instance exists.
        IDT_Device.emv_setAutoAuthenticateTransaction(autoAuthenticate);
    }

    public static boolean emv_getAutoAuthenticateTransaction(){
        return IDT_Device.emv_getAutoAuthenticateTransaction();
    }

    public static void emv_setAutoCompleteTransaction(boolean autoComplete){
        IDT_Device.emv_setAutoCompleteTransaction(autoComplete);
    }

    public static boolean emv_getAutoCompleteTransaction(){
        return IDT_Device.emv_getAutoCompleteTransaction();
    }

    public int emv_retrieveCAPKList(ResDataStruct out_res){
        return device.emv_retrieveCAPKList(out_res);
    }

    public int emv_retrieveCRL(ResDataStruct out_res){
        return device.emv_retrieveCRL(out_res);
    }

    public int emv_removeCRL(final byte[] bytes, ResDataStruct out_res){
        return device.emv_removeCRL(bytes, out_res);
    }

    public int emv_setCRL(final byte[] bytes, ResDataStruct out_res){
        return device.emv_setCRL(bytes, out_res);
    }

    public int emv_startTransaction(final double amount, final double amountOther, final int transactionType, final int timeout, final byte[] tags2Read, final boolean forceOnline){
        return device.emv_startTransaction(amount,amountOther,transactionType,timeout,tags2Read,forceOnline);
    }

    public int emv_cancelTransaction(ResDataStruct out_res){
        return device.emv_cancelTransaction(out_res);
    }

    public void emv_lcdControlResponse(byte b0, byte b1){
        // Both bytes are forwarded as they are; the method returns nothing, so the caller gets no
        // response code from it.
        device.emv_lcdControlResponse(b0,b1);
    }

    public int emv_authenticateTransaction(final byte[] bytes){
        // The bytes are passed through without any check or change here.
        return device.emv_authenticateTransaction(bytes);
    }

    public int emv_completeTransaction(boolean isOnline, byte[] AuthResponseCode, byte[] IssuerAuthData,
                                       byte[] IssuerScriptResults, byte[] IssuerScripts){
        // The five issuer-side values go to the device in the order given; none is checked or
        // altered here.
        return device.emv_completeTransaction(isOnline,AuthResponseCode,IssuerAuthData,IssuerScriptResults,IssuerScripts);
    }

    public int emv_retrieveTransactionResult(byte[] tags2Read, Map<String, Map<String, byte[]>> final_tlvMap){
        // The caller creates the nested map, and it is handed to the device unchanged.
        return device.emv_retrieveTransactionResult(tags2Read,final_tlvMap);
    }

    public int device_reviewAllSetting(ResDataStruct out_res){
        return device.device_reviewAllSetting(out_res);
    }

    public int msr_cancelMSRSwipe(){
        return device.msr_cancelMSRSwipe();
    }

    public int msr_startMSRSwipe(){
        return device.msr_startMSRSwipe();
    }

    public int ctls_retrieveApplicationData(final String aid,ResDataStruct out_res){
        return device.ctls_retrieveApplicationData(aid, out_res);
    }

    public int ctls_removeApplicationData(final String aid,ResDataStruct out_res){
        return device.ctls_removeApplicationData(aid, out_res);
    }

    public int ctls_setApplicationData(final byte[] tlv, ResDataStruct out_res){
        return device.ctls_setApplicationData(tlv, out_res);
    }

    public int ctls_setConfigurationGroup(final byte[] bytes, ResDataStruct out_res){
        return device.ctls_setConfigurationGroup(bytes, out_res);
    }

    public int ctls_getConfigurationGroup(int group, ResDataStruct out_res){
        return device.ctls_getConfigurationGroup(group, out_res);
    }

    public int ctls_getAllConfigurationGroups(ResDataStruct out_res){
        return device.ctls_getAllConfigurationGroups(out_res);
    }

    public int ctls_removeConfigurationGroup(int group){
        return device.ctls_removeConfigurationGroup(group);
    }

    public int ctls_retrieveTerminalData(ResDataStruct out_res){
        return device.ctls_retrieveTerminalData(out_res);
    }

    public int ctls_setTerminalData(final byte[] bytes, ResDataStruct out_res){
        return device.ctls_setTerminalData(bytes, out_res);
    }

    public int ctls_retrieveAidList(ResDataStruct out_res){
        return device.ctls_retrieveAidList(out_res);
    }

    public int ctls_retrieveCAPK(byte[] bytes, ResDataStruct out_res){
        return device.ctls_retrieveCAPK(bytes, out_res);
    }

    public int ctls_removeCAPK(byte[] bytes, ResDataStruct out_res){
        return device.ctls_removeCAPK(bytes, out_res);
    }

    public int ctls_setCAPK(final byte[] bytes,ResDataStruct out_res){
        return device.ctls_setCAPK(bytes, out_res);
    }

    public int ctls_retrieveCAPKList(ResDataStruct out_res){
        return device.ctls_retrieveCAPKList(out_res);
    }

    public int ctls_removeAllApplicationData(){
        return device.ctls_removeAllApplicationData();
    }

    public int ctls_removeAllCAPK(){
        return device.ctls_removeAllCAPK();
    }

    public int ctls_startTransaction(final double amount, final double amountOther, final int count, final int timeout, final byte[] tags2Read){
        // Like the EMV start, every argument is passed through, but here the third value is a
        // count, not a transaction type.
        return device.ctls_startTransaction(amount,amountOther,count,timeout,tags2Read);
    }

    public int ctls_cancelTransaction() {
        return device.ctls_cancelTransaction();
    }

}
