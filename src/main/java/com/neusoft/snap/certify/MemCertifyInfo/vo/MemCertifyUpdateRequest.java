/*
 * Request body for updating a member's certification details: a flat bean of personal, membership
 * and attachment fields, each with a plain getter and setter and no validation, so whatever the
 * caller sets is sent as is. Most identity fields are strings holding dictionary codes, the dates
 * are numeric, and any numeric field never set stays at zero.
 */
package com.neusoft.snap.certify.MemCertifyInfo.vo;

import com.neusoft.snap.base.SnapBaseRequest;

import java.util.List;

/**
 * 修改认证信息请求对象
 */
public class MemCertifyUpdateRequest extends SnapBaseRequest {

    /**
     * 成员变量
     */
    private String userId;
    private String userName;
    /**
     * A single attachment path kept alongside attachmentName and apart from the resources list;
     * the bean does not link these fields to each other.
     */
    private String attachmentPath;
    private String userIdentityCode;
    private String userMobilephone;
    private String userSexDict;
    private String nationDict;
    /**
     * Kept as a long and left at 0 when never set; nothing here fixes its unit or format.
     */
    private long userBirthday;
    private String politicalStatusDict;
    private String hometownDict;
    private String currentAddressDict;
    private String titleTypeDict;
    private String orgDict;
    /**
     * Defaults to the empty string rather than null, so a caller that never sets it reads back "";
     * userAddress and userZip follow the same rule.
     */
    private String memberShipId = "";
    /**
     * The enrollment date is split into three ints instead of one value, each defaulting to 0, so
     * a year set with month and day left untouched reads back with month 0 and day 0.
     */
    private int enrollmentDateYear;
    private int enrollmentDateMonth;
    private int enrollmentDateDay;
    private String userAddress = "";
    private String userZip = "";
    private String systemTypeDict;
    /**
     * Null until setResources is called; the setter stores the caller's list reference rather than
     * a copy, so later changes to that list show through.
     */
    private List<AttachmentRequest> resources;
    private String attachmentName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public String getUserIdentityCode() {
        return userIdentityCode;
    }

    public void setUserIdentityCode(String userIdentityCode) {
        this.userIdentityCode = userIdentityCode;
    }

    public String getUserMobilephone() {
        return userMobilephone;
    }

    public void setUserMobilephone(String userMobilephone) {
        this.userMobilephone = userMobilephone;
    }

    public String getUserSexDict() {
        return userSexDict;
    }

    public void setUserSexDict(String userSexDict) {
        this.userSexDict = userSexDict;
    }

    public String getNationDict() {
        return nationDict;
    }

    public void setNationDict(String nationDict) {
        this.nationDict = nationDict;
    }

    public long getUserBirthday() {
        return userBirthday;
    }

    /**
     * Accepts any long, negative values included; there is no range check.
     */
    public void setUserBirthday(long userBirthday) {
        this.userBirthday = userBirthday;
    }

    public String getPoliticalStatusDict() {
        return politicalStatusDict;
    }

    public void setPoliticalStatusDict(String politicalStatusDict) {
        this.politicalStatusDict = politicalStatusDict;
    }

    public String getHometownDict() {
        return hometownDict;
    }

    public void setHometownDict(String hometownDict) {
        this.hometownDict = hometownDict;
    }

    public String getCurrentAddressDict() {
        return currentAddressDict;
    }

    public void setCurrentAddressDict(String currentAddressDict) {
        this.currentAddressDict = currentAddressDict;
    }

    public String getTitleTypeDict() {
        return titleTypeDict;
    }

    public void setTitleTypeDict(String titleTypeDict) {
        this.titleTypeDict = titleTypeDict;
    }

    public String getOrgDict() {
        return orgDict;
    }

    public void setOrgDict(String orgDict) {
        this.orgDict = orgDict;
    }

    public String getMemberShipId() {
        return memberShipId;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public void setMemberShipId(String memberShipId) {
        this.memberShipId = memberShipId;
    }

    public int getEnrollmentDateYear() {
        return enrollmentDateYear;
    }

    public void setEnrollmentDateYear(int enrollmentDateYear) {
        this.enrollmentDateYear = enrollmentDateYear;
    }

    public int getEnrollmentDateMonth() {
        return enrollmentDateMonth;
    }

    public void setEnrollmentDateMonth(int enrollmentDateMonth) {
        this.enrollmentDateMonth = enrollmentDateMonth;
    }

    public int getEnrollmentDateDay() {
        return enrollmentDateDay;
    }

    public void setEnrollmentDateDay(int enrollmentDateDay) {
        this.enrollmentDateDay = enrollmentDateDay;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getUserZip() {
        return userZip;
    }

    public void setUserZip(String userZip) {
        this.userZip = userZip;
    }

    public String getSystemTypeDict() {
        return systemTypeDict;
    }

    public void setSystemTypeDict(String systemTypeDict) {
        this.systemTypeDict = systemTypeDict;
    }

    public List<AttachmentRequest> getResources() {
        return resources;
    }

    public void setResources(List<AttachmentRequest> resources) {
        this.resources = resources;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

}
