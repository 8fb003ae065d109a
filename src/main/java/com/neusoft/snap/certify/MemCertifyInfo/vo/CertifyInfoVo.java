/*
 * Holds one certification dictionary entry as read from the server, linked to its parent through
 * dictPcode. The code and name have setters, while the parent code can only be read.
 */
package com.neusoft.snap.certify.MemCertifyInfo.vo;

import java.io.Serializable;

/**
 * 认证字典项：编码、名称及上级编码
 */
public class CertifyInfoVo implements Serializable {

    private String dictCode;
    private String dictName;
    /**
     * Code of the parent entry, e.g. "D_REGION" for a top-level region.
     */
    private String dictPcode;

    public String getDictCode() {
        return dictCode;
    }

    public void setDictCode(String dictCode) {
        this.dictCode = dictCode;
    }

    public String getDictName() {
        return dictName;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }

    public String getDictPcode() {
        return dictPcode;
    }
}
