package com.neusoft.snap.vo;

/**
 * One system configuration entry (key and value) from the server.
 */
public class SysConfigInfo {
    private String paramKey;
    private String paramValue;

    public String getParamKey() {
        return paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }
}
