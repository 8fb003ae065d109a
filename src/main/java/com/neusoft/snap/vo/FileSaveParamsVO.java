package com.neusoft.snap.vo;

/**
 * One file to save into the user's own online disk, sent as JSON in a batch save request.
 */
public class FileSaveParamsVO {
    private String id;
    private String name;
    private String parentId; // the folder to save into, "0" being the root
    private String sizeInBytes;
    private String isImage;

    public FileSaveParamsVO(String id, String name, String parentId, String sizeInBytes, String isImage) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.sizeInBytes = sizeInBytes;
        this.isImage = isImage;
    }
}
