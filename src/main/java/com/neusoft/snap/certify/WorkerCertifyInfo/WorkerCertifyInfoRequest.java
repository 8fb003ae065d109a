/*
 * Carries one registration submission: user id, name, sex dictionary code, mobile number,
 * organization id, ID number and self-description. The activity's buildRequest fills it from the
 * form and the current user. The presenter's buildParams then copies each field into a POST
 * parameter of the same name.
 */
package com.neusoft.snap.certify.WorkerCertifyInfo;

import com.neusoft.snap.base.SnapBaseRequest;

public class WorkerCertifyInfoRequest extends SnapBaseRequest {

    /**
     * 用户标识id
     */
    private String userId;

    /**
     * 姓名
     */

    private String userName;

    /**
     * 性别
     */

    private String userSexDict;

    /**
     * 手机
     */

    private String userMobilephone;

    /**
     * 所属机构
     */

    private String userOrgDict;

    /**
     * 身份证号
     */

    private String userIdentityCode;

    /**
     * 申请自述
     */
    private String userIntroduction;

    public String getUserId() {
        return userId;
    }

    /**
     * Set from UserConfigManager's getUserId4, not from anything the user typed.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSexDict() {
        return userSexDict;
    }

    /**
     * Holds the dictionary code chosen in the sex picker, not the displayed name.
     */
    public void setUserSexDict(String userSexDict) {
        this.userSexDict = userSexDict;
    }

    public String getUserMobilephone() {
        return userMobilephone;
    }

    /**
     * Taken from the current user's profile rather than from the form.
     */
    public void setUserMobilephone(String userMobilephone) {
        this.userMobilephone = userMobilephone;
    }

    public String getUserOrgDict() {
        return userOrgDict;
    }

    /**
     * Set from the department id that reached the activity through onNewIntent.
     */
    public void setUserOrgDict(String userOrgDict) {
        this.userOrgDict = userOrgDict;
    }

    public String getUserIdentityCode() {
        return userIdentityCode;
    }

    public void setUserIdentityCode(String userIdentityCode) {
        this.userIdentityCode = userIdentityCode;
    }

    public String getUserIntroduction() {
        return userIntroduction;
    }

    /**
     * buildRequest sets this to an empty string rather than null when no remark was entered.
     */
    public void setUserIntroduction(String userIntroduction) {
        this.userIntroduction = userIntroduction;
    }
}
