package com.neusoft.snap.vo;

/**
 * A department (organisation node): its id and name, and what the current user may do there.
 */
public class DeptVO {
    private String deptId;
    private String deptName;
    private boolean isAdmin;
    private boolean isPersonalMicroApp;

    public DeptVO() {
    }

    public DeptVO(String deptId, String deptName) {
        this.deptId = deptId;
        this.deptName = deptName;
    }

    public String getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    /**
     * Whether the current user administers this department.
     */
    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Whether the current user may add micro apps of their own here.
     */
    public boolean isPersonalMicroApp() {
        return isPersonalMicroApp;
    }

    public void setIsPersonalMicroApp(boolean isPersonalMicroApp) {
        this.isPersonalMicroApp = isPersonalMicroApp;
    }
}
