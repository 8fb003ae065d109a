package com.neusoft.snap.certify.MemCertifyState.vo;

import com.neusoft.snap.base.SnapBaseResponse;

import java.util.List;

/**
 * 文联会员认证信息返回：one state entry per federation the user applied to.
 */
public class MemCertifyResponse extends SnapBaseResponse {

    private List<MemCertifyStateResponse> wenlianAuthc;

    public List<MemCertifyStateResponse> getWenlianAuthc() {
        return wenlianAuthc;
    }
}
