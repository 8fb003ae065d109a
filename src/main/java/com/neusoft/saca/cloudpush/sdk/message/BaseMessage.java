/*
 * Base for push messages: holds the DT device token and TS timestamp that Gson reads and writes,
 * plus the SUCCESS result code.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import com.google.gson.annotations.SerializedName;

public class BaseMessage {
    /** 服务器请求成功返回值  */
    public static final int SUCCESS = 2000;
    
    /**  设备号 */
    @SerializedName("DT")
    protected String deviceToken;
    /**  请求/响应时间 */
    @SerializedName("TS")
    protected long timeStamp;
    


    /**
     * Returns 0 when TS was absent from the parsed JSON.
     */
    public long getTime() {
        return timeStamp;
    }

    public void setTime(long time) {
        this.timeStamp = time;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }



}
