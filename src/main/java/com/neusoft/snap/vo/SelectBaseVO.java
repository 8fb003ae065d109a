/*
 * Holds the four strings that name a selectable target and is both Parcelable and Serializable.
 * Subclasses can override the getters, as TalkGroupVO does, so read a target through them rather
 * than assuming the stored fields are what callers see.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base of everything a member picker can select (a contact, a talk group): the chat target it stands for.
 */
public class SelectBaseVO implements Parcelable, Serializable {
    private String targetId;
    private String targetName;
    private String targetType;
    private String avatarUrl;

    public SelectBaseVO() {
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written and no file descriptors.
        return 0;
    }

    /**
     * Subclasses call this first and then write their own fields; their Parcel constructor reads in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.targetId);
        dest.writeString(this.targetName);
        dest.writeString(this.targetType);
        dest.writeString(this.avatarUrl);
    }

    /**
     * Protected so a subclass can call it as super(in) first, consuming exactly these four strings
     * before it reads its own.
     */
    protected SelectBaseVO(Parcel in) {
        this.targetId = in.readString();
        this.targetName = in.readString();
        this.targetType = in.readString();
        this.avatarUrl = in.readString();
    }

    /**
     * Always builds a plain SelectBaseVO. A subclass therefore needs its own CREATOR to come back
     * from a Parcel as itself, with its extra fields.
     */
    public static final Creator<SelectBaseVO> CREATOR = new Creator<SelectBaseVO>() {
        @Override
        public SelectBaseVO createFromParcel(Parcel source) {
            return new SelectBaseVO(source);
        }

        @Override
        public SelectBaseVO[] newArray(int size) {
            return new SelectBaseVO[size];
        }
    };
}
