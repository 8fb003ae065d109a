package com.neusoft.snap.certify.MemCertifyState.vo;

import java.io.Serializable;

/**
 * 单个文联的认证状态。orgId matches WenlianDeptInfoEntity's deptCode; status 0 is under review,
 * 1 approved, anything else not certified.
 */
public class MemCertifyStateResponse implements Serializable {

    private String orgId;
    private int status;

    public String getOrgId() {
        return orgId;
    }

    public int getStatus() {
        return status;
    }
}
