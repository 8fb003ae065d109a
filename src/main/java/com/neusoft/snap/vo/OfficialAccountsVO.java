/*
 * Describes one official account with string fields only and makes it Parcelable. writeToParcel
 * writes the nine fields in one fixed order, the Parcel constructor reads them back in that same
 * order, and CREATOR lets Android rebuild an instance, or an array, from a Parcel.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An official account; followStatus and notificationStatus are "1" when on.
 */
public class OfficialAccountsVO implements Parcelable {
    private String id;
    private String type;
    private String name;
    private String avatar;
    private String introduction;
    private String organization;
    private String sortLetters;
    private String followStatus;
    private String notificationStatus;

    /**
     * Needed beside the Parcel constructor so that an empty account can be built and then filled
     * through the setters.
     */
    public OfficialAccountsVO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(String followStatus) {
        this.followStatus = followStatus;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.introduction);
        dest.writeString(this.organization);
        dest.writeString(this.sortLetters);
        dest.writeString(this.followStatus);
        dest.writeString(this.notificationStatus);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. If the two disagree, later fields get their
     * neighbours' values; for example, swapping the first two reads would put the type into id.
     */
    protected OfficialAccountsVO(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
        this.introduction = in.readString();
        this.organization = in.readString();
        this.sortLetters = in.readString();
        this.followStatus = in.readString();
        this.notificationStatus = in.readString();
    }

    /**
     * Android finds this through its name CREATOR on the class when it unparcels an instance, so
     * it must stay a public static field with this name.
     */
    public static final Creator<OfficialAccountsVO> CREATOR = new Creator<OfficialAccountsVO>() {
        @Override
        public OfficialAccountsVO createFromParcel(Parcel source) {
            return new OfficialAccountsVO(source);
        }

        @Override
        public OfficialAccountsVO[] newArray(int size) {
            // Returns an array of the given size with every slot null, for the caller to fill.
            return new OfficialAccountsVO[size];
        }
    };
}
