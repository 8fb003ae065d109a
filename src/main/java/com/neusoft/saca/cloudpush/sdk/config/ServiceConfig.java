/*
 * Holds server and storage settings, each with a default that stays in place unless Gson or
 * XmlConfigUtil's setters replace it; Gson matches field names such as server_url. Several
 * switches are strings rather than booleans, and their readers differ in how strict they are.
 */
package com.neusoft.saca.cloudpush.sdk.config;

/**
 * server微服务配置信息类
 */
public class ServiceConfig {
    private String server_url = "https://203.0.113.1:8083/CloudPushANC/";
    /**
     * Has a getter only, so it can be set solely by field-filling such as Gson.
     */
    private boolean socket = false;
    private String sdcardDb = "1";
    private String wifiStatus = "1";
    private boolean sslVerify = false;
    private String host;
    private String sslPubkey;
    private String debug = "1";
    private String defaultManufacturer = "Xiaomi";

    public String getServerUrl() {
        return server_url;
    }

    public void setServerUrl(String server_url) {
        this.server_url = server_url;
    }

    public String getDefaultManufacturer() {
        return defaultManufacturer;
    }

    public void setDefaultManufacturer(String defaultManufacturer) {
        this.defaultManufacturer = defaultManufacturer;
    }

    public String getDebug() {
        return debug;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    /**
     * Only the exact string "1" enables debug; null, "0" or "true" all give false.
     */
    public boolean isDebug() {
        return "1".equals(debug);
    }

    public boolean isSocket() {
        return socket;
    }

    public String getSdcardDB() {
        return sdcardDb;
    }

    public void setSdcardDB(String sdcardDb) {
        this.sdcardDb = sdcardDb;
    }

    /**
     * Anything but exactly "0" counts as on, including null or "yes"; the default "1" gives true.
     */
    public boolean isSdcardDb() {
        return !"0".equals(sdcardDb);
    }

    /**
     * @param wifiStatus the wifiStatus to set
     */
    public void setWifiStatus(String wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    /**
     * @return the wifiStatus
     */
    public boolean isWifiStatus() {
        // Same rule as isSdcardDb: only "0" turns it off.
        return !"0".equals(wifiStatus);
    }

    public boolean isSslVerify() {
		return sslVerify;
	}

	public void setSslVerify(boolean sslVerify) {
		this.sslVerify = sslVerify;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSslPubkey() {
		return sslPubkey;
	}

	public void setSslPubkey(String sslPubkey) {
		this.sslPubkey = sslPubkey;
	}
}
