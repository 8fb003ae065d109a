/*
 * Plain holder of the server base URLs: each getter returns what its setter last stored, null
 * before that, and nothing is checked or normalized on the way in.
 */
package com.neusoft.nmaf.im.avatar;

/**
 * The server addresses the app talks to. ServerUrls.getServerConfig() fills them in; each one is a
 * base URL ending in "/".
 */
public class ServerConfig {
    // 用户中心服务器地址
    private String userUrl;
    // IM服务器地址
    private String imUrl;
    // 文件服务器地址
    private String fileServerUrl;
    // 个人文库服务器地址
    private String pfileUrl;
    // 全局文库服务器地址
    private String staticUrl;
    // 扩展服务器地址
    private String extraUrl;
    // 公共知识库服务器地址
    private String restUrl;
    // 轻应用服务器地址
    private String resourceUrl;
    // 消息推送服务器
    private String mainUrl;

    public String getUserUrl() {
        return userUrl;
    }

    /**
     * Stored as given; ApiUrls.getUserPath parses this with URI.create, so it must be a valid URI.
     */
    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getImUrl() {
        return imUrl;
    }

    /**
     * ApiUrls.getImPath parses this value too, so a string that is not a valid URI makes that call
     * throw.
     */
    public void setImUrl(String imUrl) {
        this.imUrl = imUrl;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.fileServerUrl = fileServerUrl;
    }

    public String getPfileUrl() {
        return pfileUrl;
    }

    /**
     * Read by ApiUrls for personal file downloads and uploads; shared and group files use
     * staticUrl.
     */
    public void setPfileUrl(String pfileUrl) {
        this.pfileUrl = pfileUrl;
    }

    public String getStaticUrl() {
        return staticUrl;
    }

    public void setStaticUrl(String staticUrl) {
        this.staticUrl = staticUrl;
    }

    public void setExtraUrl(String extraUrl) {
        this.extraUrl = extraUrl;
    }

    public void setRestUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }
}
