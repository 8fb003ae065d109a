/*
 * Serializable tab description holding an int tag, an int background value, a display name and a
 * URL. CommonTabActivity reads the tag to choose between loading loadUrl in place and opening
 * another tab screen.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import java.io.Serializable;

public class CommonDataInfo implements Serializable {

    private int tag;

    private int normalBg;

    private String name;

    private String loadUrl;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getNormalBg() {
        return normalBg;
    }

    public void setNormalBg(int normalBg) {
        this.normalBg = normalBg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }
}
