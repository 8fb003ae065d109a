/*
 * Names every kind of event a screen can receive; UIEventDispatcher matches these constants with
 * == and UIEventManager keys its map by them.
 */
package com.neusoft.nmaf.im.ui.event;

/**
 * What a UIEvent tells the screens; handlers name the types they take with @UIEventHandler.
 */
public enum UIEventType {
    /**
     * A new constant needs no other change to be delivered: only methods annotated with it receive
     * it, and broadcasting it with no registered screen does nothing.
     */
    ChangeScreenClockState, ClearChatLog, ClearChatRecent, ConferenceMsg, CreateFolderSuccess,
    DeleteFileSuccess, DeleteRecentMsg, DisMissMicroBlog, EditCollectRemark, FriendMsgAccept,
    FriendMsgDelete, GetConfigInfoSuccess, GetUnPushedMsg, GetUnReadFriendRequest,
    GetUnReadGroupApply, GroupCreatorChangeChangeMsg, GroupExitMsg, GroupMemChangeMsg,
    GroupNameChangeMsg, H5ReturnHome, LoginSuccess, MultiDeleteFileSuccess, NetworkStatusChanged,
    NewGroupMsg, OfficialAccountsFollowStatusMsg, OfficialAccountsRenameMsg, OfflineMsg, OpenCamra,
    PanMoveSuccess, ReceivedGroupMsg, ReceivedSecurityMsg, ReceivedSendMsgAck, ReceivedSingleMsg,
    RecentAllRead, RecentTopMsg, RefreshChatMessage, RefreshGroupApplyList, RefreshImList,
    RefreshMicroBlog, RefreshRecentChatLastMsg, RefreshRecentMsg, RenameFileSuccess,
    ReturnFromH5Center, SendMsgFail, SrceenShotMsg, UIChatAvatarLongClick,
    UIChatMessageBubbleLongClick, UIChatMessageFailIconClick, UpdateDiscussDetailMsg,
    UpdateLocalContactInfo, UpdateMeetListMsg, UpdateTeamMainMsg, UpdateUserInfoMsg, UploadMsg,
    UploadProgressNotice, WebSocketConnSuccess, WebSocketStartConn, WenLianAuthStateMsg,
    WenLianRegistMsg
}
