/*
 * Carries one contact's profile as strings, ints and booleans, and fits it into the selection
 * model of SelectBaseVO by mapping the target id and name straight onto userId and userName.
 * Identity is the user id alone: equals and hashCode both read it, so two objects built from
 * different sources for the same user match. The object is sent as a Parcel, and writeToParcel and
 * the Parcel constructor must handle the base fields first and then every field of this class in
 * one shared order. copy gives a duplicate through clone, and getUserNameFirstChar works out the
 * index letter from the name.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * A contact (colleague, friend, group member or phone contact); as a selection its target is the user itself.
 */
public class ContactsInfoVO extends SelectBaseVO implements Cloneable {
    /**
     * The identity of the contact: equals, hashCode, getTargetId and setTargetId all read or write
     * this field, so changing it changes which contacts this one equals.
     */
    private String userId;
    /**
     * Also serves as the target name and is the only input of getUserNameFirstChar.
     */
    private String userName;
    private String relation;
    private String pos;
    private int vp;
    private String mobilephone;
    private String telephone;
    private String email;
    /**
     * Stored as given; getUserNameFirstChar computes its letter from userName and neither reads
     * nor writes this field.
     */
    private String sortLetters;
    private String gender;
    /**
     * Kept and parcelled as an int only; getTargetType does not read it.
     */
    private int type;
    private String workPlace;
    /**
     * Has a setter but no getter here, yet it is still written to and read from the Parcel.
     */
    private String birthday;
    private String staffId;
    private boolean hasOuters;
    private String region;
    private String address;
    private String fax;
    private boolean starFriend;
    private String mobileContactName;
    private String name;
    private String introduce;
    private String deptInfos;
    private String outerDepts;
    private String notShowFields;
    private int hide;
    private int hideMobile;
    private String company;
    private boolean adminState;
    private int friendSwitch;
    private String authentication;
    private String thirdUserId;
    private boolean teamAdmin;
    /**
     * Leaves every field at its Java default: null strings, 0 ints and false flags. With a null
     * userId the object hashes to 0 and equals any other contact whose userId is also null.
     */
    public ContactsInfoVO() {
    }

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

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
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

    public void setVp(int vp) {
        this.vp = vp;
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

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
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

    public void setType(int type) {
        this.type = type;
    }

    public String getWorkPlace() {
        return workPlace;
    }

    public void setWorkPlace(String workPlace) {
        this.workPlace = workPlace;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public boolean getHasOuters() {
        return hasOuters;
    }

    public void setHasOuters(boolean hasOuters) {
        this.hasOuters = hasOuters;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public boolean getStarFriend() {
        return starFriend;
    }

    public void setStarFriend(boolean starFriend) {
        this.starFriend = starFriend;
    }

    public String getMobileContactName() {
        return mobileContactName;
    }

    public void setMobileContactName(String mobileContactName) {
        this.mobileContactName = mobileContactName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getDeptInfos() {
        return deptInfos;
    }

    public void setDeptInfos(String deptInfos) {
        this.deptInfos = deptInfos;
    }

    public String getOuterDepts() {
        return outerDepts;
    }

    public void setOuterDepts(String outerDepts) {
        this.outerDepts = outerDepts;
    }

    public String getNotShowFields() {
        return notShowFields;
    }

    public void setNotShowFields(String notShowFields) {
        this.notShowFields = notShowFields;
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

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean getAdminState() {
        return adminState;
    }

    public void setAdminState(boolean adminState) {
        this.adminState = adminState;
    }

    public int getFriendSwitch() {
        return friendSwitch;
    }

    public void setFriendSwitch(int friendSwitch) {
        this.friendSwitch = friendSwitch;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getThirdUserId() {
        return thirdUserId;
    }

    public void setThirdUserId(String thirdUserId) {
        this.thirdUserId = thirdUserId;
    }

    public boolean getTeamAdmin() {
        return teamAdmin;
    }

    public void setTeamAdmin(boolean teamAdmin) {
        this.teamAdmin = teamAdmin;
    }

    /**
     * The index letter of the user name: the upper-cased first letter of its pinyin when that is
     * A-Z, else "#" (also for an empty name).
     */
    public String getUserNameFirstChar() {
        // Starts empty so that a null or empty name skips the lookup and reaches the final check,
        // which then returns "#".
        String letter = "";
        if (!TextUtils.isEmpty(userName)) {
            char first = userName.charAt(0);
            // Only the first character is looked up; pinyin4j returns its readings, such as
            // "zhang1" for a character read that way, or null for a character that is not Chinese,
            // such as a Latin letter or a digit.
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(first);
            // For a character with several readings only the first one counts; without readings
            // the character itself is used, so for "alice" the letter is "a".
            letter = pinyins != null && pinyins.length > 0 ? pinyins[0].substring(0, 1) : String.valueOf(first);
            // Upper-casing turns "a" into "A" and the "z" of "zhang1" into "Z", so both pass the
            // A-Z test below.
            letter = letter.toUpperCase();
        }
        // Anything else ends in "#": a name starting with "3" gives "3", which fails the
        // one-letter test, and a null name leaves the letter empty and also gives "#".
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /**
     * The target of a contact is its user: the target id and name are the user id and name.
     */
    @Override
    public String getTargetId() {
        return userId;
    }

    @Override
    public void setTargetId(String targetId) {
        // Writes userId, so setting the target id also changes equals and hashCode; a contact held
        // in a HashSet or as a HashMap key must not be re-targeted while it is there, or lookups
        // will miss it.
        this.userId = targetId;
    }

    @Override
    public String getTargetName() {
        return userName;
    }

    @Override
    public void setTargetName(String targetName) {
        // Writes userName, so the letter from getUserNameFirstChar follows the new target name.
        this.userName = targetName;
    }

    /**
     * Contacts are always chatted with as "user".
     */
    @Override
    public String getTargetType() {
        return "user";
    }

    /**
     * A field-by-field copy; every field is a String or a primitive, so nothing is shared.
     */
    public ContactsInfoVO copy() {
        try {
            // clone is Object's field-by-field copy; the class implements Cloneable, so the
            // CloneNotSupportedException branch is not expected to run, and turning it into an
            // AssertionError spares callers a checked exception.
            return (ContactsInfoVO) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Two contacts are the same when they have the same user id, so selection lists match copies
     * built from different sources.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // ContactsInfoVO, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        // TextUtils.equals treats two nulls as equal, so two contacts that both lack a user id
        // compare equal.
        return TextUtils.equals(userId, ((ContactsInfoVO) obj).userId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal user ids give equal hashes, and every null id hashes to 0.
        return userId == null ? 0 : userId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class fields go first because the Parcel constructor reads them first through
        // super(in); the two must stay in step.
        super.writeToParcel(dest, flags);
        // Every write below has a matching read of the same kind at the same position in the
        // Parcel constructor; adding, removing or reordering one side alone shifts every later
        // value, so for example a string would be read where an int was written.
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.relation);
        dest.writeString(this.pos);
        dest.writeInt(this.vp);
        dest.writeString(this.mobilephone);
        dest.writeString(this.telephone);
        dest.writeString(this.email);
        dest.writeString(this.sortLetters);
        dest.writeString(this.gender);
        dest.writeInt(this.type);
        dest.writeString(this.workPlace);
        dest.writeString(this.birthday);
        dest.writeString(this.staffId);
        // Booleans go out as one byte each, 1 for true and 0 for false, because they are written
        // with writeByte.
        dest.writeByte(this.hasOuters ? (byte) 1 : (byte) 0);
        dest.writeString(this.region);
        dest.writeString(this.address);
        dest.writeString(this.fax);
        dest.writeByte(this.starFriend ? (byte) 1 : (byte) 0);
        dest.writeString(this.mobileContactName);
        dest.writeString(this.name);
        dest.writeString(this.introduce);
        dest.writeString(this.deptInfos);
        dest.writeString(this.outerDepts);
        dest.writeString(this.notShowFields);
        dest.writeInt(this.hide);
        dest.writeInt(this.hideMobile);
        dest.writeString(this.company);
        dest.writeByte(this.adminState ? (byte) 1 : (byte) 0);
        dest.writeInt(this.friendSwitch);
        dest.writeString(this.authentication);
        dest.writeString(this.thirdUserId);
        dest.writeByte(this.teamAdmin ? (byte) 1 : (byte) 0);
    }

    protected ContactsInfoVO(Parcel in) {
        // super(in) must run first to consume the base fields that writeToParcel wrote first.
        super(in);
        this.userId = in.readString();
        this.userName = in.readString();
        this.relation = in.readString();
        this.pos = in.readString();
        this.vp = in.readInt();
        this.mobilephone = in.readString();
        this.telephone = in.readString();
        this.email = in.readString();
        this.sortLetters = in.readString();
        this.gender = in.readString();
        this.type = in.readInt();
        this.workPlace = in.readString();
        this.birthday = in.readString();
        this.staffId = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each boolean flag.
        this.hasOuters = in.readByte() != 0;
        this.region = in.readString();
        this.address = in.readString();
        this.fax = in.readString();
        this.starFriend = in.readByte() != 0;
        this.mobileContactName = in.readString();
        this.name = in.readString();
        this.introduce = in.readString();
        this.deptInfos = in.readString();
        this.outerDepts = in.readString();
        this.notShowFields = in.readString();
        this.hide = in.readInt();
        this.hideMobile = in.readInt();
        this.company = in.readString();
        this.adminState = in.readByte() != 0;
        this.friendSwitch = in.readInt();
        this.authentication = in.readString();
        this.thirdUserId = in.readString();
        this.teamAdmin = in.readByte() != 0;
    }

    /**
     * Android looks this public static field up by the name CREATOR to rebuild the object from a
     * Parcel, so renaming it breaks unparcelling.
     */
    public static final Creator<ContactsInfoVO> CREATOR = new Creator<ContactsInfoVO>() {
        @Override
        public ContactsInfoVO createFromParcel(Parcel source) {
            return new ContactsInfoVO(source);
        }

        @Override
        public ContactsInfoVO[] newArray(int size) {
            return new ContactsInfoVO[size];
        }
    };
}
