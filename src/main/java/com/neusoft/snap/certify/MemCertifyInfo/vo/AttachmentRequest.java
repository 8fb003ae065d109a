package com.neusoft.snap.certify.MemCertifyInfo.vo;

import com.neusoft.snap.base.SnapBaseRequest;

/**
 * 认证附件：sent inside the "resources" JSON of the certify update request.
 */
public class AttachmentRequest extends SnapBaseRequest {

    private String attachmentName;
    private String attachmentPath;

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }
}
