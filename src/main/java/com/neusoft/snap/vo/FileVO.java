/*
 * Holds one entry of a file listing as a serializable bean of String fields, filled by setters or
 * the long constructor and read back through getters. Only two methods hold logic: compareTo sorts
 * entries by their uploadTime string in descending order, and equals decides identity by fileType
 * and then by either uid or id. Every field, sizes and flags included, is a String, so any numeric
 * or boolean meaning is left to the code that reads them.
 */
package com.neusoft.snap.vo;

import android.text.TextUtils;

import java.io.Serializable;

public class FileVO implements Serializable, Comparable<FileVO> {
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    private String creator;
    /**
     * Also chooses the key equals uses: the exact value "file" makes uid the identity, and any
     * other value, null included, makes id the identity.
     */
    private String fileType;
    private String compressed;
    // 文件的说明
    private String description;
    private String id;
    /**
     * Read only by equals, and only when fileType is "file"; the long constructor does not take
     * it.
     */
    private String uid;

    // 文件名
    private String name;
    // 文件所有者
    private String owner;
    // 预览图url
    private String preview;
    // 文件路径
    private String path;
    // 创建人
    private String publisherName;
    // 文件大小
    private String sizeInBytes;
    private String creatorName;

    /**
     * 是否是图片
     */
    public String getIsImage() {
        return isImage;
    }

    public void setIsImage(String isImage) {
        this.isImage = isImage;
    }

    private String isImage;
    // 上传时间
    private String uploadTime;
    // 文件类型
    private String type;
    // 下载地址
    private String downloadUrl;
    private String fileAmount;
    private String orderNumber;
    private String parent;
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getCompressed() {
        return compressed;
    }

    public void setCompressed(String compressed) {
        this.compressed = compressed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

public FileVO(){}

    /**
     * Parameters do not follow field order: path comes before preview, and creator and isImage
     * come last. uid, creatorName and downloadUrl are not taken here and stay null until their
     * setters run, which matters to equals for "file" entries.
     */
    public FileVO(String fileType, String compressed, String description, String id, String name, String owner, String path, String preview, String publisherName, String sizeInBytes, String type, String uploadTime, String fileAmount, String orderNumber, String parent, String creator,String isImage) {
        this.fileType = fileType;
        this.compressed = compressed;
        this.description = description;
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.path = path;
        this.preview = preview;
        this.publisherName = publisherName;
        this.sizeInBytes = sizeInBytes;
        this.type = type;
        this.uploadTime = uploadTime;
        this.fileAmount = fileAmount;
        this.orderNumber = orderNumber;
        this.parent = parent;
        this.creator = creator;
        this.isImage = isImage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(String sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileAmount() {
        return fileAmount;
    }

    public void setFileAmount(String fileAmount) {
        this.fileAmount = fileAmount;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * Compares the uploadTime strings with String.compareTo and the operands swapped, giving
     * descending lexicographic order rather than a parsed time, so "9" ranks ahead of "10". Throws
     * NullPointerException if o itself is null.
     */
    @Override
    public int compareTo(FileVO o) {
        // When either time is missing, the fallthrough gives 1 - 0 = 1 if only o lacks it (this
        // sorts after o), 0 - 1 = -1 if only this lacks it, and 0 if both lack it.
        if(o.getUploadTime() != null && this.getUploadTime() != null){
           // Example: this holds "b" and o holds "a"; "a".compareTo("b") is negative, so this
           // sorts before o.
           return  o.getUploadTime().compareTo(this.getUploadTime());
        }
        // Entries without an uploadTime (folders) come first and compare equal to each other.
        return (o.getUploadTime() == null ? 1 : 0) - (this.getUploadTime() == null ? 1 : 0);
    }

    /**
     * fileType must match first, with TextUtils.equals treating two nulls as equal; then "file"
     * entries are compared by uid and all others by id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        FileVO vo = (FileVO) obj;
        // Example: both have fileType "file" and uid "u1" but ids "1" and "2", giving true; with
        // fileType "dir" on both, the same pair gives false.
        return TextUtils.equals(this.fileType, vo.fileType) &&
                (TextUtils.equals(this.fileType, "file") ?
                        TextUtils.equals(this.uid, vo.uid) :
                        TextUtils.equals(this.id, vo.id));
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
