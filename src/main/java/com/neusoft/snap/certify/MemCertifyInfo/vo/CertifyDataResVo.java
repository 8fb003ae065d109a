/*
 * Base-response subclass carrying a list of certification info entries, read and written through
 * getData and setData although the field itself is named model.
 */
package com.neusoft.snap.certify.MemCertifyInfo.vo;

import com.neusoft.snap.base.SnapBaseResponse;

import java.util.List;

/**
 * 认证数据返回的对象
 */
public class CertifyDataResVo extends SnapBaseResponse {

    /**
     * 成员变量
     */
    private List<CertifyInfoVo> model;

    /**
     * set方法
     */
    public void setData(List<CertifyInfoVo> model) {
        this.model = model;
    }

    /**
     * get方法
     */
    public List<CertifyInfoVo> getData() {
        return model;
    }

}
