/*
 * A serializable record for one department in an organization tree. It holds the department's
 * code, name, its own tree id and its parent's tree id, a validity flag, a parent-node flag, an
 * icon resource id and a state int. Equality and hashing both use only deptCode, so two records
 * with the same code are treated as one entry in hash-based collections.
 */
package com.neusoft.snap.certify.MemCertifyState.vo;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * description： 文联部门通讯录信息数据结构
 */
public class WenlianDeptInfoEntity implements Serializable {

    private String deptCode;// 部门编码
    private String deptName;// 部门描述
    private String deptTreeId;// 组织树编码
    private String deptUuid;// uuid
    private String invalid;// 部门是否有效标识
    private boolean isParent;// 是否为父节点
    private String ou;
    private String pDeptTreeId;
    private int resId;// 部门icon
    /**
     * Every new instance starts with state 2 and keeps it until setState changes it.
     */
    private int state = 2;

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDeptTreeId() {
        return deptTreeId;
    }

    public void setDeptTreeId(String deptTreeId) {
        this.deptTreeId = deptTreeId;
    }

    public String getDeptUuid() {
        return deptUuid;
    }

    public void setDeptUuid(String deptUuid) {
        this.deptUuid = deptUuid;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    public boolean isParent() {
        return isParent;
    }

    /**
     * The parameter is copied into the isParent field, which is also what isParent() returns.
     */
    public void setParent(boolean parent) {
        isParent = parent;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getpDeptTreeId() {
        return pDeptTreeId;
    }

    public void setpDeptTreeId(String pDeptTreeId) {
        this.pDeptTreeId = pDeptTreeId;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object obj) {
        // Only deptCode is compared. TextUtils.equals treats two null codes as equal, so two
        // records with no code match each other.
        WenlianDeptInfoEntity info = (WenlianDeptInfoEntity) obj;
        return TextUtils.equals(getDeptCode(), info.getDeptCode());
    }

    @Override
    public int hashCode() {
        // This matches equals: a null code hashes to 0, so records that are equal by code always
        // share a hash.
        return deptCode == null ? 0 : deptCode.hashCode();
    }
}
