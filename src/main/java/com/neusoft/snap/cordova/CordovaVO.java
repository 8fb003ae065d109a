package com.neusoft.snap.cordova;

/**
 * What a page hands the SnapCallBridge plugin, parsed with Gson: the selector of the requested
 * action (e.g. "snap_jsdk_share") and its parameter.
 */
public class CordovaVO {

    private String sel;
    private CordovaParamVO parameter;

    public String getSel() {
        return sel;
    }

    public CordovaParamVO getParameter() {
        return parameter;
    }
}
