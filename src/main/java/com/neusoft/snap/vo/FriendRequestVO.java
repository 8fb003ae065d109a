/*
 * Holds one friend request as strings (sender id and name, confirm state, time and message) and
 * orders requests by time so that sorting a list puts later times first.
 */
package com.neusoft.snap.vo;

/**
 * A friend request received; confirm is "1" once accepted. Sorted newest first.
 */
public class FriendRequestVO implements Comparable<FriendRequestVO> {
    private String friendId;
    private String friendName;
    private String confirm;
    private String time;
    private String msg;

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Newest first: a later time sorts before an earlier one.
     */
    @Override
    public int compareTo(FriendRequestVO another) {
        // Swapping the operands of String.compareTo reverses the order: with times "0002" and
        // "0001", the "0002" request sorts first. The comparison goes character by character, so
        // all time strings must share one format, and neither may be null.
        return another.time.compareTo(this.time);
    }
}
