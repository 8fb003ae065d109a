/*
 * Serializable holder of two strings, a name and a reason, read and written through plain
 * accessors; both stay null until they are set.
 */
package com.neusoft.snap.pingan.vo;

import java.io.Serializable;

/**
 * 拒绝邀约的人及其理由
 */
public class RefuseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String reason;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
