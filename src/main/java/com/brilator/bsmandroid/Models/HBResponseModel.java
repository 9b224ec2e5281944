package com.brilator.bsmandroid.Models;

/**
 * Dispatch's JSON answer to a heartbeat or an MDT message.
 */
public class HBResponseModel {

    /**
     * The status code is kept as text, as dispatch sends it.
     */
    private String responseStatusCode;
    private String responseMessage;

    public String getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
