/*
 * Holds an image's id, URL, full and thumbnail pixel sizes, plus a position and a URL array for
 * showing one image within a set. The sizes are ints, unlike the string sizes of the feed objects,
 * and all stay 0 until set.
 */
package com.neusoft.snap.vo;

/**
 * An image: an uploaded one (id and sizes) or one of a row of images (its position among imgUrlArr).
 */
public class ImageVO {
    private String imageId;
    private String url;
    private int imageWidth;
    private int imageHeight;
    private int mthumbnailWidth;
    private int mthumbnailHeight;
    private int position;
    private String[] imgUrlArr;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getMthumbnailWidth() {
        return mthumbnailWidth;
    }

    public void setMthumbnailWidth(int mthumbnailWidth) {
        this.mthumbnailWidth = mthumbnailWidth;
    }

    public int getMthumbnailHeight() {
        return mthumbnailHeight;
    }

    public void setMthumbnailHeight(int mthumbnailHeight) {
        this.mthumbnailHeight = mthumbnailHeight;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String[] getImgUrlArr() {
        return imgUrlArr;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show through
     * getImgUrlArr; position is meant to index it, from 0 to its length minus 1.
     */
    public void setImgUrlArr(String[] imgUrlArr) {
        this.imgUrlArr = imgUrlArr;
    }
}
