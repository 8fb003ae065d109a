/*
 * Data for one banner page: the image URL, the fallback drawable resource and the title, which
 * ImageCycleView reads when it builds each page.
 */
package com.neusoft.snap.views.bannerview;

/**
 * 广告实体
 */
public class ImageItem {
    // 默认图片
    int resId;
    // 名称
    String name = "";
    // 图片url
    String imageUrl = "";
    // 标题
    String title = "";
    // 副标题
    String subtitle = "";
    // 简介
    String description = "";

    public int getResId() {
        return resId;
    }

    /**
     * Defaults to an empty string, which ImageCycleView treats as blank and so shows the resource
     * id instead.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
