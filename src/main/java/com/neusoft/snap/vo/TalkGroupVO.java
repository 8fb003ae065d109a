/*
 * Represents a group as a selectable target. It keeps its own id, name and type and overrides the
 * target getters and setters of SelectBaseVO to use them, leaving the inherited target fields
 * untouched. Groups compare equal by id alone. Parcelling writes the base class's four fields
 * first and then the group's own, and the Parcel constructor reads them back in that order.
 */
package com.neusoft.snap.vo;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.List;

/**
 * A talk group (type "1") or team group (type "3"); as a selection its target is the group itself.
 */
public class TalkGroupVO extends SelectBaseVO {
    private String id;
    private String name;
    private String type;
    /**
     * Separate from the inherited avatarUrl, which getAvatarUrl still returns because that getter
     * is not overridden.
     */
    private String avatar;
    private int count;
    private String creatorId;
    private String notifyStatus;
    private List<String> searchMatchMems; // member names a group search matched

    public TalkGroupVO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(String notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public List<String> getSearchMatchMems() {
        return searchMatchMems;
    }

    public void setSearchMatchMems(List<String> searchMatchMems) {
        this.searchMatchMems = searchMatchMems;
    }

    /**
     * The target of a group is the group: the target id and name are the group id and name.
     */
    @Override
    public String getTargetId() {
        return id;
    }

    @Override
    public void setTargetId(String targetId) {
        this.id = targetId;
    }

    @Override
    public String getTargetName() {
        return name;
    }

    @Override
    public void setTargetName(String targetName) {
        this.name = targetName;
    }

    /**
     * The chat type of the group: "teamGroup" for type "3", "group" otherwise.
     */
    @Override
    public String getTargetType() {
        // TextUtils.equals accepts null, so a group with no type gives "group", just as type "1"
        // does. setTargetType changes only the inherited field and does not affect this result.
        return TextUtils.equals(type, "3") ? "teamGroup" : "group";
    }

    /**
     * Two groups are the same when they have the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing classes rather than using instanceof means a group never equals a plain
        // SelectBaseVO with the same id. Two groups whose ids are both null count as equal.
        if (obj == null || getClass() != obj.getClass()) return false;
        return TextUtils.equals(id, ((TalkGroupVO) obj).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, so equal groups always share a hash code, as
        // HashSet and HashMap require.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base class's own private fields, not id and name. The target setters here
        // write id and name instead, so those base slots carry whatever the inherited fields hold.
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.avatar);
        dest.writeInt(this.count);
        dest.writeString(this.creatorId);
        dest.writeString(this.notifyStatus);
        // Pairs with createStringArrayList: a null list comes back null, and any other list comes
        // back as a new ArrayList.
        dest.writeStringList(this.searchMatchMems);
    }

    protected TalkGroupVO(Parcel in) {
        // Must come first so that it consumes the four base strings before the group's own fields
        // are read.
        super(in);
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.avatar = in.readString();
        this.count = in.readInt();
        this.creatorId = in.readString();
        this.notifyStatus = in.readString();
        this.searchMatchMems = in.createStringArrayList();
    }

    public static final Creator<TalkGroupVO> CREATOR = new Creator<TalkGroupVO>() {
        @Override
        public TalkGroupVO createFromParcel(Parcel source) {
            return new TalkGroupVO(source);
        }

        @Override
        public TalkGroupVO[] newArray(int size) {
            return new TalkGroupVO[size];
        }
    };
}
