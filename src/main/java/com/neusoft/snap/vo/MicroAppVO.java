package com.neusoft.snap.vo;

/**
 * A micro app tile: a built-in one (name, drawable, key or URL) or one from the server (id, logo URL, redirect URI, type).
 */
public class MicroAppVO {
    private String appId;
    private String name;
    private String introduction;
    private String logoUrl;
    private int drawableResource;
    private String redirectUri;
    private String typePriority;
    private String typeName;
    private String ownState;

    /**
     * A built-in tile: its icon is a drawable, and redirectUri is a page URL or a key the tab
     * screen knows.
     */
    public MicroAppVO(String name, int drawableResource, String redirectUri) {
        this.name = name;
        this.drawableResource = drawableResource;
        this.redirectUri = redirectUri;
    }

    public MicroAppVO(String appId, String name, String introduction, String logoUrl, String redirectUri) {
        this.appId = appId;
        this.name = name;
        this.introduction = introduction;
        this.logoUrl = logoUrl;
        this.redirectUri = redirectUri;
    }

    public MicroAppVO(String appId, String name, String introduction, String logoUrl, String redirectUri,
                      String typePriority, String typeName, String ownState) {
        this(appId, name, introduction, logoUrl, redirectUri);
        this.typePriority = typePriority;
        this.typeName = typeName;
        this.ownState = ownState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getDrawableResource() {
        return drawableResource;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getTypeName() {
        return typeName;
    }
}
