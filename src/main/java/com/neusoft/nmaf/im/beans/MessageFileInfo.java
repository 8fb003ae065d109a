/*
 * Mutable description of an attached file: callers fill any subset of fields through the setters
 * and then call toJson to get the object sent to the IM server. Only the id can be read back
 * through a getter; every other field can only be set from outside.
 */
package com.neusoft.nmaf.im.beans;

import com.google.gson.Gson;
import com.neusoft.snap.vo.CardVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to an outgoing message, sent to the IM server as JSON.
 */
public class MessageFileInfo {

    private String id;

    private String uid;

    private String name;

    /**
     * A boxed Long, so an unset size stays null and is left out of the JSON, unlike the primitive
     * fields below, which are always written, as 0 when unset.
     */
    private Long size;

    private String ext;

    private String from;

    /**
     * toJson writes this with JSONObject.put(String, double), which throws JSONException for NaN
     * or an infinite value.
     */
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

    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSecond(double second) {
        this.second = second;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setMthumbnailWidth(int mthumbnailWidth) {
        this.mthumbnailWidth = mthumbnailWidth;
    }

    public void setMthumbnailHeight(int mthumbnailHeight) {
        this.mthumbnailHeight = mthumbnailHeight;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setContact(CardVO contact) {
        this.contact = contact;
    }

    public void setVideoImage(String videoImage) {
        this.videoImage = videoImage;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setHaveOriginal(int haveOriginal) {
        this.haveOriginal = haveOriginal;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The file as the IM server gets it in a message's "file" key, under the names
     * ReceivedMessageParser reads back; null values are left out.
     */
    public JSONObject toJson() throws JSONException {
        // Key names match the field names one to one, in declaration order.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("uid", uid);
        json.put("name", name);
        json.put("size", size);
        json.put("ext", ext);
        json.put("from", from);
        json.put("second", second);
        json.put("imageWidth", imageWidth);
        json.put("imageHeight", imageHeight);
        json.put("mthumbnailWidth", mthumbnailWidth);
        json.put("mthumbnailHeight", mthumbnailHeight);
        json.put("pathId", pathId);
        json.put("shareId", shareId);
        json.put("owner", owner);
        json.put("ownerName", ownerName);
        json.put("location", location);
        // Skipped when there is no contact, so the key is then absent, as with the other null
        // values.
        if (contact != null) {
            // Gson turns the card into a JSON string, which is parsed back into a JSONObject so
            // the contact nests as an object rather than as quoted text; a new Gson instance is
            // made on each call.
            json.put("contact", new JSONObject(new Gson().toJson(contact)));
        }
        json.put("videoImage", videoImage);
        json.put("info", info);
        json.put("haveOriginal", haveOriginal);
        json.put("content", content);
        // A new object on each call; the bean is not changed, so toJson can be called again after
        // further setters.
        return json;
    }
}
