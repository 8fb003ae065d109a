/*
 * Gson model of a server acknowledgement. Besides the device token and timestamp inherited from
 * BaseMessage, it carries a result code, verification code, app key, access node address,
 * password, salt and any offline messages.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AckMessage extends BaseMessage {
    /** 错误代号 */
    private int COD;
    
    /**
     * 校验码
     */
    private String VC;
    
    private String AID;
    
    /** 消息接入点地址 */
    private String ANE;
    
    private String PWD;
    
    private String SALT;
    
    /** 离线消息 */
    @SerializedName("msgs")
    private List<CloudPushMessage> offlineMsgs;


    /**
     * BaseMessage.SUCCESS (2000) is the code value defined for a successful request.
     */
    public int getCode() {
        return COD;
    }

    public void setCode(int code) {
        this.COD = code;
    }

    public String getVerificationCode() {
        return VC;
    }

    public void setVerificationCode(String verificationCode) {
        this.VC = verificationCode;
    }
    
    public String getAppKey() {
    	return AID;
    }
    
    public void setAppKey(String appKey) {
    	this.AID = appKey;
    }

    public String getAccessNodeURL() {
		return ANE;
	}

	public void setAccessNodeURL(String aNE) {
		ANE = aNE;
	}

	public List<CloudPushMessage> getOfflineMsgs() {
        return offlineMsgs;
    }

    public void setOfflineMsgs(List<CloudPushMessage> offlineMsgs) {
        this.offlineMsgs = offlineMsgs;
    }
    
    public String getPwd() {
    	return PWD;
    }
    
    public void setPwd(String pwd) {
    	this.PWD = pwd;
    }

	public String getSalt() {
		return SALT;
	}

	public void setSalt(String salt) {
		this.SALT = salt;
	}

  

}
