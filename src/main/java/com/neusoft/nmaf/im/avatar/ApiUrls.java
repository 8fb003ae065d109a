/*
 * Builds the app's endpoint URLs as strings by appending a relative path, and sometimes a query,
 * to one of the configured base URLs; nothing is cached, so a change to the server configuration
 * shows in the next call. Many methods are aliases that return exactly what another method
 * returns, so two names can reach one endpoint. Query and path values are appended as given,
 * except where encode() is applied: the privacy setting value, the profile field value and the
 * original image file name.
 */
package com.neusoft.nmaf.im.avatar;

import com.neusoft.nmaf.common.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * The app's server addresses. Every URL is built on each call from the bases of
 * ServerUrls.getServerConfig() (user, IM, file server, pfile, static, resource and main), so it
 * follows the current configuration.
 */
public class ApiUrls {

    // ---- Bases ----

    public static String getUserUrl() {
        return ServerUrls.getServerConfig().getUserUrl();
    }

    /**
     * The user server's mobile API, which ApiClient puts in front of relative paths.
     */
    public static String getMobileUrl() {
        // Joins without a separator, so the user base must end in "/"; a null base gives the text
        // "nullmobile/", since Java string concatenation writes null as "null".
        return getUserUrl() + "mobile/";
    }

    public static String getImUrl() {
        // The IM base, in front of most endpoints below, including login, friends, groups, teams,
        // discussions and collections.
        return ServerUrls.getServerConfig().getImUrl();
    }

    public static String getFileServerUrl() {
        // The file server base used for avatars, images, maps and chat files.
        return ServerUrls.getServerConfig().getFileServerUrl();
    }

    public static String getFileServerBaseUrl() {
        // Alias of getFileServerUrl, as is getBaseUrl below; all three return the same string.
        return getFileServerUrl();
    }

    public static String getBaseUrl() {
        return getFileServerUrl();
    }

    public static String getPfileUrl() {
        // Base for personal online-disk downloads and uploads; shared and group files use the
        // static base instead.
        return ServerUrls.getServerConfig().getPfileUrl();
    }

    public static String getPfileRootUrl() {
        return getPfileUrl();
    }

    public static String getStaticUrl() {
        return ServerUrls.getServerConfig().getStaticUrl();
    }

    public static String getResourceUrl() {
        return ServerUrls.getServerConfig().getResourceUrl();
    }

    /**
     * The websocket base of the message channel.
     */
    public static String getMainUrl() {
        return ServerUrls.getServerConfig().getMainUrl();
    }

    // ---- Cookie paths: the URL path of a base, e.g. "/snap-app-im/" ----

    public static String getImPath() {
        // URI.create throws IllegalArgumentException on a base that is not a valid URI and
        // NullPointerException on null; getPath keeps only the path, dropping scheme, host, port
        // and query.
        return URI.create(getImUrl()).getPath();
    }

    public static String getImCookiePath() {
        // Alias of getImPath.
        return getImPath();
    }

    public static String getUserPath() {
        return URI.create(getUserUrl()).getPath();
    }

    // ---- Login and session ----

    /**
     * IM login; answers code -2 with the redirect to the user server's login.
     */
    public static String getLoginUrl() {
        // Uses the IM base with the mobile prefix written out, unlike getMobileUrl, which builds
        // on the user base.
        return getImUrl() + "mobile/login";
    }

    public static String getDeptRootOrgNameUrl() {
        // Goes to the user server through getMobileUrl, not to the IM server like its neighbours.
        return getMobileUrl() + "dept/root/name";
    }

    public static String getRefreshAllUrl() {
        return getImUrl() + "mobile/refresh/all";
    }

    // ---- New message notification settings (IM) ----

    public static String getUserMsgObtainUrl() {
        return getImUrl() + "user/msg/obtain";
    }

    public static String getNewMsgNotifySettingUrl() {
        // Both this and getNotificationSettingUrl return the same URL as getUserMsgObtainUrl.
        return getUserMsgObtainUrl();
    }

    public static String getNotificationSettingUrl() {
        return getUserMsgObtainUrl();
    }

    public static String setNotificationStatusUrl(String status) {
        // The status is appended without encoding, so it must already be safe in a query; the same
        // holds for setSoundUrl and setVibrationUrl.
        return getImUrl() + "user/msg/set?notificationStatus=" + status;
    }

    public static String setSoundUrl(String sound) {
        return getImUrl() + "user/msg/set?sound=" + sound;
    }

    public static String setVibrationUrl(String vibration) {
        return getImUrl() + "user/msg/set?vibration=" + vibration;
    }

    public static String getNotifyNoticeUrl() {
        // The path under the IM base starts with webim/mobile/, as does getReadHistoryUrl.
        return getImUrl() + "webim/mobile/notify/notice";
    }

    // ---- Offline messages, recall and notifications (IM) ----

    public static String getUnpushedSingleUrl() {
        return getImUrl() + "mobile/record/unpushed/single";
    }

    public static String getUnpushedGroupUrl() {
        return getImUrl() + "mobile/record/unpushed/group";
    }

    public static String getRemoveUnpushedUrl() {
        return getImUrl() + "mobile/record/unpushed/remove";
    }

    public static String getRecallSingleUrl() {
        return getImUrl() + "mobile/record/recall/single";
    }

    public static String getRecallGroupUrl() {
        return getImUrl() + "mobile/record/recall/group";
    }

    public static String getNotificationConfirmUrl() {
        return getImUrl() + "notification/confirm";
    }

    // ---- Conferences (IM) ----

    public static String getConferenceCreateUrl() {
        return getImUrl() + "conference/create";
    }

    public static String getConferenceObtainUrl() {
        return getImUrl() + "conference/obtain";
    }

    public static String getConferenceCancelUrl() {
        return getImUrl() + "conference/cancel";
    }

    // ---- Friends (IM) ----

    public static String getFriendAllUrl() {
        return getImUrl() + "friend/obtain/all";
    }

    public static String getFriendSearchUrl(int page) {
        // The page number becomes the last path segment, e.g. page 3 gives the IM base plus
        // "friend/search/3"; group, public account and user search build theirs the same way.
        return getImUrl() + "friend/search/" + page;
    }

    public static String getFriendSetStarUrl() {
        return getImUrl() + "friend/set/star";
    }

    public static String getSendFriendReqUrl() {
        return getImUrl() + "friend/send/req";
    }

    // ---- Groups and group applications (IM) ----

    public static String getGroupBasicUrl() {
        return getImUrl() + "group/basic";
    }

    public static String getGroupSearchUrl(int page) {
        return getImUrl() + "group/search/" + page;
    }

    public static String getGroupMsgObtainUrl(String groupId) {
        // groupId is appended unencoded, so it must contain no "&", "=" or "#".
        return getImUrl() + "group/msg/obtain?groupId=" + groupId;
    }

    public static String getGroupMsgSetStatusUrl(String groupId, String status) {
        // Both values go in unencoded and are joined by "&", groupId first, then status.
        return getImUrl() + "group/msg/set?groupId=" + groupId + "&status=" + status;
    }

    public static String getGroupApplyJoinUrl() {
        return getImUrl() + "group/apply/join";
    }

    public static String getGroupApplyListUrl() {
        return getImUrl() + "group/apply/list";
    }

    /**
     * Accepts or refuses an application (applyId, status, message).
     */
    public static String getGroupApplyUpdateUrl() {
        return getImUrl() + "group/apply/update";
    }

    public static String getHandleGroupApplyUrl() {
        // Alias of getGroupApplyUpdateUrl.
        return getGroupApplyUpdateUrl();
    }

    public static String getGroupApplyDeleteUrl() {
        return getImUrl() + "group/apply/delete";
    }

    public static String getGroupApplyUnreadUrl() {
        return getImUrl() + "group/apply/unread";
    }

    // ---- Teams (IM) ----

    public static String getTeamHomeUrl() {
        return getImUrl() + "team/home";
    }

    public static String getTeamFeedsUrl() {
        return getImUrl() + "team/feeds";
    }

    public static String getTeamInfoUrl() {
        return getImUrl() + "team/info";
    }

    public static String getTeamDetailUrl() {
        return getImUrl() + "team/detail";
    }

    public static String getTeamDetailUpdateUrl() {
        return getImUrl() + "team/detail/update";
    }

    /**
     * notifyStatus "0" turns the team's notifications on, "1" off.
     */
    public static String getTeamNotifyUrl(String teamId, String notifyStatus) {
        // Both values go into the query unencoded, teamId first.
        return getImUrl() + "team/notify/set?teamId=" + teamId + "&notifyStatus=" + notifyStatus;
    }

    public static String getDismissTeamUrl() {
        return getImUrl() + "team/dismiss";
    }

    public static String getUpdateTeamAvatarUrl() {
        return getImUrl() + "team/avatar/update";
    }

    // ---- Team discussions, meetings and comments (IM) ----

    public static String getDiscussionCreateUrl() {
        return getImUrl() + "discussion/create";
    }

    public static String getDiscussionDetailUrl() {
        return getImUrl() + "discussion/detail";
    }

    public static String getDeleteDiscussionUrl() {
        return getImUrl() + "discussion/delete";
    }

    public static String getDiscussionSupportUrl() {
        return getImUrl() + "discussion/support";
    }

    public static String getDiscussionCancelSupportUrl() {
        return getImUrl() + "discussion/support/cancel";
    }

    public static String getLikeUrl() {
        // Likes and unlikes on a discussion map to its support and cancel-support endpoints.
        return getDiscussionSupportUrl();
    }

    public static String getUnlikeUrl() {
        return getDiscussionCancelSupportUrl();
    }

    public static String getAddCommentUrl() {
        return getImUrl() + "comment/add";
    }

    public static String getDiscussionMeetingReadStatusUrl() {
        return getImUrl() + "meeting/read/status";
    }

    // ---- Public accounts (IM) ----

    public static String getPubAccountSearchUrl(int page) {
        return getImUrl() + "publicaccount/search/" + page;
    }

    public static String getSearchOfficialAccountsUrl(int page) {
        // Alias of getPubAccountSearchUrl, with the same page segment.
        return getPubAccountSearchUrl(page);
    }

    public static String getReadHistoryUrl() {
        return getImUrl() + "webim/mobile/read/history";
    }

    // ---- Collections (IM) ----

    public static String getCollectionSaveUrl() {
        return getImUrl() + "collection/save";
    }

    public static String getCollectionListUrl() {
        return getImUrl() + "collection/list";
    }

    public static String getDeleteCollectionUrl() {
        return getImUrl() + "collection/delete";
    }

    public static String getEditCollectionRemarkUrl() {
        return getImUrl() + "collection/remark/update";
    }

    // ---- Users, profile and privacy (user server, mobile API) ----

    public static String getUserSearchByIdUrl(int page) {
        // Built on getMobileUrl, so user search goes to the user server, not to the IM server as
        // friend and group search do.
        return getMobileUrl() + "user/search/" + page;
    }

    public static String getSearchContactsUrl(int page) {
        return getUserSearchByIdUrl(page);
    }

    /**
     * Sets one privacy field of the current user, e.g. settingUrl("hide", "1").
     */
    public static String settingUrl(String field, String value) {
        // The field name goes in raw and the value through encode, which form-encodes it: a space
        // becomes "+", and a null value throws NullPointerException from URLEncoder.
        return getMobileUrl() + "user/set?" + field + "=" + encode(value);
    }

    /**
     * Profile update; fieldName and fieldValue go in the request.
     */
    public static String getModifyUserInfoUrl() {
        return getMobileUrl() + "userprofile/update";
    }

    public static String getUserProfileUpdateFieldUrl(String fieldName, String fieldValue) {
        // fieldName is appended as is while fieldValue is encoded, e.g. ("nickName", "A&B") gives
        // "?fieldName=nickName&fieldValue=A%26B".
        return getModifyUserInfoUrl() + "?fieldName=" + fieldName + "&fieldValue=" + encode(fieldValue);
    }

    // ---- Registration and password (user server, mobile API) ----

    public static String getRegisterSmsCodeUrl() {
        return getMobileUrl() + "register/sms/code";
    }

    public static String getRegisterCheckCodeUrl() {
        return getMobileUrl() + "register/check/code";
    }

    public static String getRegisterMobileUrl() {
        return getMobileUrl() + "register/mobile";
    }

    public static String getResetPasswordUrl() {
        return getMobileUrl() + "password/reset";
    }

    // ---- Member certification (user server, mobile API) ----

    public static String getAuthObtainUrl() {
        return getMobileUrl() + "auth/obtain";
    }

    public static String getAuthSubmitUrl() {
        return getMobileUrl() + "auth/submit";
    }

    public static String getAuthUserInfoUrl() {
        return getMobileUrl() + "auth/user/info";
    }

    public static String getAssociationUserUpdateUrl() {
        return getMobileUrl() + "auth/association/user/update";
    }

    public static String getLiteraryUserUpdateUrl() {
        return getMobileUrl() + "auth/literary/user/update";
    }

    public static String getDictTreeUrl() {
        return getMobileUrl() + "dict/tree";
    }

    // ---- Web pages and news search (user server) ----

    public static String getInformationUrl() {
        return getMobileUrl() + "information";
    }

    public static String getStaticPageOneUrl() {
        // Under the user base directly, without the mobile/ prefix, like getAsSnapUrl below.
        return getUserUrl() + "static/page/one";
    }

    public static String getAsSnapUrl() {
        return getUserUrl() + "about/snap";
    }

    public static String getMicroinfoListUrl() {
        return getMobileUrl() + "microinfo/list";
    }

    // ---- Avatars (file server): avatar/user/{id}/{size}, avatar/discussionGroup/{id} ----

    public static String getSmallAvatarUrl(String id) {
        // The size is the last path segment: small, middle, large or original.
        return getFileServerUrl() + "avatar/user/" + id + "/small";
    }

    public static String getMiddleAvatarUrl(String id) {
        return getFileServerUrl() + "avatar/user/" + id + "/middle";
    }

    public static String getLargeAvatarUrl(String id) {
        return getFileServerUrl() + "avatar/user/" + id + "/large";
    }

    public static String getOriginalAvatarUrl(String id) {
        return getFileServerUrl() + "avatar/user/" + id + "/original";
    }

    public static String getAvatarUrl(String id) {
        // Every alias in this block that names no size returns the middle size, including the
        // official account avatar.
        return getMiddleAvatarUrl(id);
    }

    public static String getUserAvatarUrl(String userId) {
        return getMiddleAvatarUrl(userId);
    }

    public static String getUserSmallAvatarUrl(String id) {
        return getSmallAvatarUrl(id);
    }

    public static String getUserMiddleAvatarUrl(String id) {
        return getMiddleAvatarUrl(id);
    }

    public static String getUserLargeAvatarUrl(String id) {
        return getLargeAvatarUrl(id);
    }

    public static String getOfficialAccountAvatarUrl(String id) {
        return getMiddleAvatarUrl(id);
    }

    /**
     * The avatar of a group without an own avatar, made by the server.
     */
    public static String getDiscussionGroupAvatarUrl(String groupId) {
        // groupId goes in as a path segment without encoding; group and team avatars use this same
        // path.
        return getFileServerUrl() + "avatar/discussionGroup/" + groupId;
    }

    public static String getGroupAvatarUrl(String groupId) {
        return getDiscussionGroupAvatarUrl(groupId);
    }

    public static String getTeamAvatarUrl(String teamId) {
        return getDiscussionGroupAvatarUrl(teamId);
    }

    // ---- Images and chat files (file server) ----

    /**
     * The file server base, for callers that append a path themselves.
     */
    public static String getImageUrlById() {
        // Without an id this returns the file server base itself, for the caller to extend.
        return getFileServerUrl();
    }

    public static String getImageUrlById(String id) {
        // Image by id; getThumbnailUrl and getMobileImageUrl use the same id under their own
        // paths.
        return getImageUrlById() + "image/obtain/" + id;
    }

    public static String getImageUrl(String id) {
        return getImageUrlById(id);
    }

    public static String getOfficialImageUrl(String id) {
        return getImageUrlById(id);
    }

    public static String getThumbnailUrl(String id) {
        return getFileServerUrl() + "image/thumbnail/" + id;
    }

    public static String getMobileImageUrl(String id) {
        return getFileServerUrl() + "image/mobile/" + id;
    }

    public static String getOriginalImageUrl(String fileName) {
        // URLEncoder form-encodes, turning a space into "+", which in a path is a literal plus;
        // replacing it gives "%20", e.g. "my photo.jpg" becomes "my%20photo.jpg", while a real "+"
        // was already encoded as "%2B" and is left alone.
        return getFileServerUrl() + "image/original/" + encode(fileName).replace("+", "%20");
    }

    /**
     * A map image of the given size centred on one point with a marker on another.
     */
    public static String getStaticMapUrl(double centerLatitude, double centerLongitude,
            double markerLatitude, double markerLongitude, float height, float width) {
        // Coordinates are printed with Double.toString, e.g. 41.8 stays "41.8", and the sizes are
        // cast to int, which truncates, so 300.7 becomes 300; width comes before height in the
        // query although the parameters are ordered the other way.
        return getFileServerUrl() + "map/static?center=" + centerLatitude + "," + centerLongitude
                + "&markers=" + markerLatitude + "," + markerLongitude
                + "&width=" + (int) width + "&height=" + (int) height;
    }

    public static String getFileExistUrl() {
        return getFileServerUrl() + "mobile/file/exist";
    }

    public static String getFileDownloadUrl(String fileId) {
        // fileId is appended unencoded; the voice download uses the same parameter under its own
        // path.
        return getFileServerUrl() + "mobile/file/download?fileId=" + fileId;
    }

    public static String getVoiceDownloadUrl(String fileId) {
        return getFileServerUrl() + "mobile/file/voice/download?fileId=" + fileId;
    }

    // ---- Online disk: personal files on pfile, shared and group files on static ----

    public static String getDownloadUrl(String uid) {
        // This starts the query with "?", so the methods below extend it with "&":
        // getThumbnailShareUrl("u1", "s1") gives the pfile base plus
        // "download?id=u1&shareId=s1&thumbnail=1".
        return getPfileUrl() + "download?id=" + uid;
    }

    public static String getShareDownloadUrl(String uid, String shareId) {
        return getDownloadUrl(uid) + "&shareId=" + shareId;
    }

    public static String getThumbnailFileUrl(String uid) {
        return getDownloadUrl(uid) + "&thumbnail=1";
    }

    public static String getThumbnailShareUrl(String uid, String shareId) {
        return getShareDownloadUrl(uid, shareId) + "&thumbnail=1";
    }

    public static String getStaticDownloadUrl(String uid) {
        // Same shape as getDownloadUrl, so the thumbnail variant again appends "&thumbnail=1".
        return getStaticUrl() + "download?id=" + uid;
    }

    public static String getStaticThumbnailUrl(String uid) {
        return getStaticDownloadUrl(uid) + "&thumbnail=1";
    }

    public static String getSimpleUploadPfileUrl() {
        // Uploads: single and batch go to pfile, while getSimpleUploadUrl and its alias
        // getUploadUrl go to the static base.
        return getPfileUrl() + "simpleupload";
    }

    public static String getBatchUploadUrl() {
        return getPfileUrl() + "uploadfile/batch";
    }

    public static String getSimpleUploadUrl() {
        return getStaticUrl() + "simpleupload";
    }

    public static String getUploadUrl() {
        return getSimpleUploadUrl();
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; it
            // rethrows unchecked so callers need no throws clause.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
