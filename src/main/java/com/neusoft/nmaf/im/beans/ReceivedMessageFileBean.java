/*
 * Describes a message attachment as get/set pairs and turns its ids into addresses for display.
 * getRealPath and getThumbnailPath share one rule: a non-empty local realPath wins. Otherwise from
 * decides between cloud-file addresses keyed by uId (when it is "CloudFile") and image addresses
 * keyed by id (for every other value). getVideoImageUrl always asks for the server copy of the
 * video cover, and whatever ApiUrls returns is passed through unchanged.
 */
package com.neusoft.nmaf.im.beans;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.vo.CardVO;

import java.io.Serializable;

/**
 * The file part of a message: an image, voice clip, video, cloud file, folder, location, card or
 * article, told apart by from ("" for plain text). Local paths and upload state are kept beside
 * what the server sends.
 */
public class ReceivedMessageFileBean implements Serializable {

    private String id;

    /**
     * Gson reads and writes this field under the JSON key "uid", so the field can be renamed but
     * the annotation value must keep matching the server.
     */
    @SerializedName("uid")
    private String uId;

    private String name;

    /**
     * Boxed, so an attachment without a size stays null rather than 0.
     */
    private Long size;

    private String ext;

    /**
     * Starts as "" so a bean with no attachment is not a cloud file. The path getters compare it
     * as "CloudFile".equals(from), so null behaves like any other non-cloud value.
     */
    private String from = "";

    private double second;

    private int imageWidth;

    private int imageHeight;

    private int mthumbnailWidth;

    private int mthumbnailHeight;

    private String pathId;

    private String shareId;

    private String owner;

    private String ownerName;

    private String location;

    private CardVO contact;

    private String videoImage;

    private String info;

    private int haveOriginal;

    private long originalWidth;

    private long originalHight;

    private String content;

    private String markId = "";

    /**
     * Only written through setRealPath; getRealPath returns it only when it is non-empty and
     * otherwise builds a server address.
     */
    private String realPath;

    private String videoImageRealPath;

    private boolean selfFlag;

    private int voiceState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public double getSecond() {
        return second;
    }

    public void setSecond(double second) {
        this.second = second;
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

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public String getshareId() {
        return shareId;
    }

    public void setshareId(String shareId) {
        this.shareId = shareId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public CardVO getContact() {
        return contact;
    }

    public void setContact(CardVO contact) {
        this.contact = contact;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getHaveOriginal() {
        return haveOriginal;
    }

    public void setHaveOriginal(int haveOriginal) {
        this.haveOriginal = haveOriginal;
    }

    public void setOriginalWidth(long originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHight(long originalHight) {
        this.originalHight = originalHight;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    /**
     * Setting null or "" sends both path getters back to server addresses.
     */
    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public String getVideoImageRealPath() {
        return videoImageRealPath;
    }

    public void setVideoImageRealPath(String videoImageRealPath) {
        this.videoImageRealPath = videoImageRealPath;
    }

    public boolean isSelfFlag() {
        return selfFlag;
    }

    public void setSelfFlag(boolean selfFlag) {
        this.selfFlag = selfFlag;
    }

    public void setVoiceState(int voiceState) {
        this.voiceState = voiceState;
    }

    /** The local file when there is one, else where the server serves it. */
    public String getRealPath() {
        // TextUtils.isEmpty is true for null and "", so both count as no local file.
        if (!TextUtils.isEmpty(realPath)) {
            return realPath;
        }
        if ("CloudFile".equals(from)) {
            // Example: from "CloudFile", uId "u1" and no realPath give
            // ApiUrls.getDownloadUrl("u1"); id is not consulted.
            return ApiUrls.getDownloadUrl(uId);
        }
        // Any other from, "" and null included, lands here and passes id on as it is, null
        // included.
        return ApiUrls.getImageUrlById(id);
    }

    /** The local file when there is one, else the server's thumbnail of it. */
    public String getThumbnailPath() {
        if (!TextUtils.isEmpty(realPath)) {
            // The local file is returned as its own thumbnail; no smaller copy is made.
            return realPath;
        }
        if ("CloudFile".equals(from)) {
            return ApiUrls.getThumbnailFileUrl(uId);
        }
        return ApiUrls.getThumbnailUrl(id);
    }

    /** Where the server serves a video's cover image. */
    public String getVideoImageUrl() {
        // Reads only videoImage: a local cover in videoImageRealPath is ignored, and a null
        // videoImage is passed on as is.
        return ApiUrls.getImageUrlById(videoImage);
    }
}
