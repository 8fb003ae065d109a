/*
 * Maps a user's profile from JSON with Gson. The field names are the JSON keys, except name, which
 * the annotation ties to the key userName. Departments arrive as lists of the two nested classes.
 * The outer class and both nested classes are Serializable, so the whole profile, lists included,
 * can go through Java serialization together. Many fields have only a getter or only a setter, and
 * those accessors fix which fields code can read or change.
 */
package com.neusoft.snap.vo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A user's full profile (the logged-in user or a looked-up one), as the server sends it.
 */
public class PersonalInfoVO implements Serializable {
    private String userId;
    /** "name": UserInfoActivity reads and writes the field by that name */
    @SerializedName("userName")
    private String name;
    private String relation;
    private String pos;
    /**
     * vp, type, hide, hideMobile and friendSwitch are ints, so a key absent from the JSON leaves 0
     * rather than null.
     */
    private int vp;
    private String mobilephone;
    private String telephone;
    private String email;
    /**
     * Only a setter exists for emailValidated, as for dept, hobbies, hometown and speciality
     * below, so these can be written but not read through the class.
     */
    private String emailValidated;
    private String gender;
    private int type;
    private String workPlace;
    private String birthday;
    private String staffId;
    private boolean teamAdmin;
    private String region;
    private String address;
    private String fax;
    private boolean starFriend;
    private String introduce;
    private String dept;
    /**
     * Null when the JSON has no deptInfos key, as for the other lists, so check for null before
     * iterating.
     */
    private List<DepInfo> deptInfos;
    private boolean hasOuters;
    private List<OuterDepInfo> outerDepts;
    private List<String> notShowFields;
    private List<String> modifiedFields;
    /**
     * hide and hideMobile have both a getter and a setter, unlike most fields, so code can change
     * them on a loaded profile.
     */
    private int hide;
    private int hideMobile;
    private String company;
    private String authentication;
    private String thirdUserId;
    private int friendSwitch;
    private List<String> avatars;
    private String hobbies;
    private String hometown;
    private String speciality;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reads the field Gson fills from the JSON key userName. The accessor pair keeps that key's
     * name while the field is called name.
     */
    public String getUserName() {
        return name;
    }

    public void setUserName(String userName) {
        this.name = userName;
    }

    public String getRelation() {
        return relation;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public int getVp() {
        return vp;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailValidated(String emailValidated) {
        this.emailValidated = emailValidated;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getType() {
        return type;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getStaffId() {
        return staffId;
    }

    public boolean getTeamAdmin() {
        return teamAdmin;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public String getFax() {
        return fax;
    }

    public boolean isStarFriend() {
        return starFriend;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    /**
     * Returns the stored list itself, so changes made through it change this profile.
     */
    public List<DepInfo> getDeptInfos() {
        return deptInfos;
    }

    public boolean isHasOuters() {
        return hasOuters;
    }

    public List<OuterDepInfo> getOuterDepts() {
        return outerDepts;
    }

    public List<String> getNotShowFields() {
        return notShowFields;
    }

    public List<String> getModifiedFields() {
        return modifiedFields;
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public int getHideMobile() {
        return hideMobile;
    }

    public void setHideMobile(int hideMobile) {
        this.hideMobile = hideMobile;
    }

    public String getCompany() {
        return company;
    }

    public String getAuthentication() {
        return authentication;
    }

    public String getThirdUserId() {
        return thirdUserId;
    }

    public int getFriendSwitch() {
        return friendSwitch;
    }

    public void setFriendSwitch(int friendSwitch) {
        this.friendSwitch = friendSwitch;
    }

    /**
     * Both readable and replaceable; setAvatars stores the given list itself.
     */
    public List<String> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<String> avatars) {
        this.avatars = avatars;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    /**
     * One department the user belongs to; deptType "enterprise" marks the main one.
     */
    public static class DepInfo implements Serializable {
        public String dept;
        public String deptType;
        public String parentDept;
        public String position;
    }

    /**
     * One outside organisation the user holds a post in.
     */
    public static class OuterDepInfo implements Serializable {
        /**
         * Public fields with no accessors, filled by name like those of DepInfo. orgRoot is the
         * only field DepInfo lacks.
         */
        public String orgRoot;
        public String parentDept;
        public String dept;
        public String position;
    }
}
