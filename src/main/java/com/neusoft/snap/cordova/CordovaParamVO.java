package com.neusoft.snap.cordova;

/**
 * The page a web page asks to share: title, short description, address and thumbnail address.
 */
public class CordovaParamVO {

    private String title;
    private String brief;
    private String url;
    private String avatar;

    public String getTitle() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public String getUrl() {
        return url;
    }

    public String getAvatar() {
        return avatar;
    }
}
