/*
 * Declares the friend-request call and its callback, which reports either success or a failure
 * message.
 */
package com.neusoft.snap.friend;

/**
 * 好友相关的接口
 */

public interface FriendRequestService {

    public static interface FriendRequestCallback {
        public void onSuccess();

        public void onFailure(String msg);
    }

    /**
     * 发送好友请求
     */
    void sendFriendRequest(String friendId, String msg, FriendRequestCallback callback);
}
