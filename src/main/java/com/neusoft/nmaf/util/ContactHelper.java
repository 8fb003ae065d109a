/*
 * Static helpers for contacts, friends and groups in the IM client. They call the server through
 * ApiClient and report back through ImCallback or UIEventManager broadcasts. They build and start
 * the Intents that open chat, profile, group and login screens, and derive sort letters and
 * section indexes for alphabetical lists. Several openers write ImHelper.chatId and chatType
 * before starting a chat screen, so those globals name the conversation being opened. Selection
 * flows register a listener on SelectHelper before starting SelectMembersActivity, and that
 * listener runs the follow-up action on the picked contacts.
 */
package com.neusoft.nmaf.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.TalkGroupManager;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.CommonFragmentActivity;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.department.MyDeptListActivity;
import com.neusoft.snap.activities.department.NewOrgMemberListActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.friends.FriendRequestListActivity;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.activities.group.CreateGroupActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.MicroAppChatActivity;
import com.neusoft.snap.activities.im.OfficialAccountsChatActivity;
import com.neusoft.snap.activities.im.RenameGroupActivity;
import com.neusoft.snap.activities.im.SecurityChatActivity;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.im.TalkGroupDetailInfoActivity;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.base.SnapBaseActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.db.dao.GroupDao;
import com.neusoft.snap.fragments.SettingFragment;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.friend.FriendRequestServiceImpl;
import com.neusoft.snap.security.screenlock.fingerprint.FingerPrintUtil;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人相关工具类
 */
public class ContactHelper {

    /**
     * Carries the target of a one-to-one chat into openChat or openChatWithTime. userId must be
     * set, because both methods call equals on it to refuse a chat with oneself.
     */
    public static class ChatArgs {
        /**
         * userId 目标用户Id
         */
        private String userId;
        /**
         * 目标用户名
         */
        private String name;
        /**
         * 目标用户头像地址
         */
        private String avatarUrl;

        /**
         * 当前消息草稿
         */
        private String draft;

        private int pendingCount = 0;

        /**
         * Sent as the is_friend extra, and only by openChat.
         */
        private boolean isFriend;

        public boolean isFriend() {
            return isFriend;
        }

        public void setFriend(boolean friend) {
            isFriend = friend;
        }

        public String getDraft() {
            return draft;
        }

        public void setDraft(String draft) {
            this.draft = draft;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Input for openContactDetail, which puts userId and, when set, canSendMsg into the Intent.
     */
    public static class ContactDetailArgs {
        String userId;
        boolean fromContact = false;
        /**
         * This is a Boolean rather than a boolean, so null means not set; in that case
         * openContactDetail adds no canSendMsg extra at all.
         */
        Boolean canSendMsg;

        public void setFromContact(boolean fromContact) {
            this.fromContact = fromContact;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public Boolean getCanSendMsg() {
            return canSendMsg;
        }
    }

    /**
     * 标记查看新好友状态
     *
     * @param context
     * @param callback
     */
    public static void markFriendsRead(Context context, final ImCallback callback) {
        // Only a response code of 0 reports success, and a missing code also counts as 0. A
        // non-zero code, a parse error or a network failure reports an error of -1.
        ApiClient.getWithTenant(ApiUrls.getImUrl() + "friend/setreadstate", null, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    int code = JsonUtils.getIntOrDefault(response, "code", 0);
                    String msg = JsonUtils.getString(response, "msg");
                    if (code == 0) {
                        UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                    } else {
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
            }
        });
    }

    /**
     * Returns true only for a non-null contact whose friendSwitch is exactly 1. A null contact, or
     * any other value such as 0 or 2, gives false.
     */
    public static boolean isFriendSwitchOn(ContactsInfoVO info) {
        boolean ret = true;

        if (info != null) {
            int friendSwitch = info.getFriendSwitch();

            ret = (friendSwitch == 1);
        }
        else{
            ret = false;
        }

        return ret;
    }

    /**
     * Sends a friend request by phone number. With no network the callback gets the localized
     * network_error text at once and no request is made. Otherwise FriendRequestServiceImpl sends
     * the request and each outcome is relayed unchanged. A null callback is allowed and simply
     * hears nothing.
     */
    public static void queryWithNetworkCheck(String phone, String remark, final FriendRequestService.FriendRequestCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure(SnapApplication.getInstance().getString(R.string.network_error));
            }
        } else {
            FriendRequestServiceImpl service = new FriendRequestServiceImpl();
            service.sendFriendRequest(phone, remark, new FriendRequestService.FriendRequestCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (callback != null) {
                        callback.onFailure(message);
                    }
                }
            });
        }
    }

    /**
     * @param type
     * @param value
     * @param textView
     */
    public static void updateBadgeCount(int type, int value, TextView textView) {
        // Both unread counters live in AppPreferences, and type chooses which one value replaces:
        // 1 for friend requests, 2 for group applications. Any other type stores nothing and just
        // redraws the stored sum. Example: with 3 friends and 2 groups stored, a call with type 1
        // and value 5 stores 5 and shows 5 + 2 = 7. A null textView skips the whole update,
        // including the stored value.
        if (textView != null) {
            AppPreferences preferences = AppPreferences.getInstance();

            int groupApplyCount = preferences.getUnReadGroupApply();
            int unreadCount = preferences.getUnReadFriendCount();

            if (type == 2) {
                groupApplyCount = value;
                preferences.setUnReadGroupApply(value);
            } else if (type == 1) {
                unreadCount = value;
                preferences.setUnReadFriendCount(value);
            }

            value = unreadCount + groupApplyCount;

            setBadgeText(value, textView);
        }
    }

    /**
     * Runs on the view's UI thread through post, so it may be called from a network callback;
     * badge must be non-null. A count of 0 or less clears the badge and makes it INVISIBLE, so it
     * keeps its space. 1 to 9 uses red_circle, 10 to 99 uses im_unread_bg, and above 99 uses
     * im_unread_99_bg with the text 99+; for example, 150 shows 99+.
     */
    public static void setBadgeText(final int count, final TextView badge) {
        badge.post(new Runnable() {
            @Override
            public void run() {
                if (count <= 0) {
                    badge.setText("");
                    badge.setVisibility(View.INVISIBLE);
                } else if (count > 0 && count <= 9) {
                    badge.setBackgroundResource(R.drawable.red_circle);
                    badge.setText("" + count);
                    badge.setVisibility(View.VISIBLE);
                } else if (count > 9 && count <= 99) {
                    badge.setBackgroundResource(R.drawable.im_unread_bg);
                    badge.setText("" + count);
                    badge.setVisibility(View.VISIBLE);
                } else {
                    //超过99以上
                    badge.setBackgroundResource(R.drawable.im_unread_99_bg);
                    badge.setText("99+");
                    badge.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取拼音首字母
     *
     * @param string
     * @return
     */
    public static String getSortLetter(String string) {
        // Takes the first character of the pinyin form, upper-cases it, and keeps it only if it is
        // a single ASCII letter A to Z. A null or blank input, or a pinyin that starts with a
        // digit or a symbol, gives #. toContactsInfo and readPhoneContacts repeat this rule
        // inline, so the three must change together.
        String sortString = "";
        if (StringUtils.isNotBlank(string)) {
            String pinyin = PinyinUtils.toPinyin(string);
            sortString = pinyin.substring(0, 1).toUpperCase();
        }
        if (sortString.matches("[A-Z]")) {
            return sortString.toUpperCase();
        } else {
            return "#";
        }
    }

    /**
     * 根据首字母筛选列表数据
     *
     * @param contactsInfoVOArrayList
     * @param letter
     * @return
     */
    public static List<ContactsInfoVO> filterBySortLetter(List<ContactsInfoVO> contactsInfoVOArrayList, String letter) {
        // Keeps the input order and returns a new list. letter must be non-null, because equals is
        // called on it; a contact whose sort letter is null never matches.
        List<ContactsInfoVO> searchContactsList = new ArrayList<>();
        for (int i = 0, size = contactsInfoVOArrayList.size(); i < size; i++) {
            ContactsInfoVO data = contactsInfoVOArrayList.get(i);
            if (letter.equals(data.getSortLetters())) {
                searchContactsList.add(data);
            }
        }
        return searchContactsList;
    }

    /**
     * 同步好友
     */
    public static void syncFriends() {
        // Downloads the full friend list for the signed-in user and replaces the local contact
        // table with it. Network failures are ignored.
        RequestParams params = new RequestParams();
        params.put("userId", UserConfigManager.getInstance().getUserId4());
        ApiClient.getWithTenant(ApiUrls.getFriendAllUrl(), params, new JsonResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    // code is compared as a string. A missing code throws JSONException, which is
                    // caught and logged, and the stored contacts stay untouched.
                    if (TextUtils.equals("0", response.getString("code"))) {
                        final List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
                        JSONArray array = JsonUtils.getJSONArray(response, "friends");

                        // 以类的形式转化并保存
                        if (array != null) {

                            int length = array.length();

                            for (int i = 0; i < length; i++) {
                                PersonalInfoVO bean = JsonUtils.fromJson(array.getJSONObject(i).toString(), PersonalInfoVO.class);

                                ContactsInfoVO info = toContactsInfo(bean);
                                // A bean that comes back null from fromJson gives a null contact,
                                // and that contact is skipped.
                                if (info != null) {
                                    contacts.add(info);
                                }
                            }

                            // The delete and the save run on a new background thread, off the
                            // thread that runs this callback. The delete comes first, so the table
                            // ends up holding exactly this response. An empty friends array
                            // therefore clears every contact, while a missing array leaves them as
                            // they were.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SnapDBManager.getInstance(SnapApplication.getInstance()).deleteContacts();
                                    SnapDBManager.getInstance(SnapApplication.getInstance()).saveContacts(contacts);
                                }
                            }).start();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String msg) {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Copies a server profile into a local contact row. Simple fields are copied one to one, and
     * name is set from userName. The nested department, outer-department and hidden-field objects
     * are stored as JSON strings, and the sort letter follows the getSortLetter rule. A null bean
     * gives null.
     */
    public static ContactsInfoVO toContactsInfo(PersonalInfoVO bean) {
        ContactsInfoVO info = null;

        if (bean != null) {
            info = new ContactsInfoVO();
            info.setUserId(bean.getUserId());
            info.setUserName(bean.getUserName());
            info.setRelation(bean.getRelation());
            info.setPos(bean.getPos());
            info.setVp(bean.getVp());
            info.setMobilephone(bean.getMobilephone());
            info.setTelephone(bean.getTelephone());
            info.setGender(bean.getGender());
            info.setEmail(bean.getEmail());
            info.setType(bean.getType());
            info.setWorkPlace(bean.getWorkPlace());
            info.setBirthday(bean.getBirthday());
            info.setStaffId(bean.getStaffId());
            info.setTeamAdmin(bean.getTeamAdmin());
            info.setRegion(bean.getRegion());
            info.setAddress(bean.getAddress());
            info.setFax(bean.getFax());
            info.setStarFriend(bean.isStarFriend());
            info.setName(bean.getUserName());
            info.setIntroduce(bean.getIntroduce());
            //将复杂的数据结构以json格式(DeptInfoVO, OuterDeptVO, NotShowFieldsVO)进行本地存储
            info.setDeptInfos(JsonUtils.toJson(bean.getDeptInfos()));
            info.setOuterDepts(JsonUtils.toJson(bean.getOuterDepts()));
            info.setNotShowFields(JsonUtils.toJson(bean.getNotShowFields()));

            info.setHide(bean.getHide());
            info.setHideMobile(bean.getHideMobile());

            info.setCompany(bean.getCompany());

            info.setAuthentication(bean.getAuthentication());
            info.setThirdUserId(bean.getThirdUserId());

            String sortString = info.getUserName();
            String pinyin = "";
            if (StringUtils.isNotBlank(sortString)) {
                pinyin = PinyinUtils.toPinyin(sortString);
                pinyin = pinyin.substring(0, 1).toUpperCase();
            }
            if (pinyin.matches("[A-Z]")) {
                info.setSortLetters(pinyin.toUpperCase());
            } else {
                // 非拼音开头设置成特殊字符#
                info.setSortLetters("#");
            }

            info.setFriendSwitch(bean.getFriendSwitch());
        }
        return info;
    }

    /**
     * Builds the letter index for an alphabetical contact list: each distinct sort letter except
     * #, sorted ascending, then # as the last entry. Example: letters B, A, #, B give A, B, #. #
     * is appended even when no contact has it, so an empty list gives just #. list must be
     * non-null and no sort letter may be null, because equals is called on each key.
     */
    public static String[] buildSectionIndex(List<ContactsInfoVO> list) {
        Map<String, Integer> alphaIndex = new HashMap<String, Integer>();

        int size = list.size();

        for (int i = 0; i < size; i++) {
            ContactsInfoVO contactsInfoVO = list.get(i);

            // A later contact overwrites an earlier one with the same letter, so each key maps to
            // the last index that carries it. Only the key set is read below.
            alphaIndex.put(contactsInfoVO.getSortLetters(), i);
        }

        Set<String> sectionLetters = alphaIndex.keySet();

        Iterator iterator = sectionLetters.iterator();
        List<String> sectionList = new ArrayList<String>();
        while (iterator.hasNext()) {
            String letter = (String) iterator.next();
            // 去除#
            if (!letter.equals("#")) {
                sectionList.add(letter);
            }
        }

        // A natural String sort puts the upper-case letters in A to Z order.
        Collections.sort(sectionList);

        // One extra slot is reserved so that # lands after all the letters.
        String[] sections = new String[sectionList.size() + 1];
        sectionList.toArray(sections);
        sections[sections.length - 1] = "#";
        return sections;
    }

    /**
     * 去除手机号中的空格和"-",若前缀为+86则删除+86前缀
     */
    public static String normalizePhone(String phone) {
        // Example: "+86 123-4567" becomes "1234567". phone must be non-null.
        String normalPhone = phone.replaceAll(" ", "");
        normalPhone = normalPhone.replaceAll("-", "");
        // The prefix test reads the raw input, but the cut is made on the cleaned string, so the
        // first three characters removed are "+86".
        if (phone.startsWith("+86")) {
            normalPhone = normalPhone.substring(3, normalPhone.length());
        }
        return normalPhone;
    }

    /**
     * Calls ClickUtils.refreshImageCache for each of the four avatar URLs of userId: small,
     * middle, large and original.
     */
    public static void clearImCache(String userId) {
        ClickUtils.refreshImageCache(ApiUrls.getSmallAvatarUrl(userId));
        ClickUtils.refreshImageCache(ApiUrls.getMiddleAvatarUrl(userId));
        ClickUtils.refreshImageCache(ApiUrls.getLargeAvatarUrl(userId));
        ClickUtils.refreshImageCache(ApiUrls.getOriginalAvatarUrl(userId));
    }

    /**
     * Reads every phone-number row from the device address book on the calling thread and returns
     * one contact per distinct normalized number. The first row wins, so a later contact with the
     * same number is dropped. The contact id goes into userId and the photo id into avatarUrl, so
     * avatarUrl holds an id rather than a URL. A null cursor gives an empty list.
     */
    public static List<ContactsInfoVO> readPhoneContacts(final Activity activity) {
        List<ContactsInfoVO> dataList = new ArrayList<>();
        Set<String> phoneSet = new HashSet<>();
        // 得到ContentResolver对象
        ContentResolver cr = SnapApplication.getInstance().getContentResolver();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };
        // 取得电话本的光标
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                //取得电话号码
                String strPhoneNumber = cursor.getString(1);
                strPhoneNumber = normalizePhone(strPhoneNumber);
                String strContactName = cursor.getString(0);
                String avatarId = cursor.getString(2);
                String userId = cursor.getString(3);

                //去除重复手机号
                if (!phoneSet.contains(strPhoneNumber)) {
                    phoneSet.add(strPhoneNumber);
                    ContactsInfoVO contactsInfo = new ContactsInfoVO();
                    contactsInfo.setMobilephone(strPhoneNumber);
                    contactsInfo.setMobileContactName(strContactName);
                    contactsInfo.setUserId(userId);
                    contactsInfo.setAvatarUrl(avatarId);
                    String firstLetter = "";
                    if (StringUtils.isNotBlank(strContactName)) {
                        firstLetter = PinyinUtils.toPinyin(strContactName);
                        firstLetter = firstLetter.substring(0, 1).toUpperCase();
                    }
                    if (firstLetter.matches("[A-Z]")) {
                        contactsInfo.setSortLetters(firstLetter.toUpperCase());
                    } else {
                        // 非拼音开头设置成特殊字符#
                        contactsInfo.setSortLetters("#");
                    }
                    dataList.add(contactsInfo);
                }
            }
            cursor.close();
        }

        // 未读取到联系人时弹出提示，确认后关闭页面
        if (dataList.isEmpty()) {
            PermissionUtils.showContactPermissionDialog(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onDenied() {
                    activity.finish();
                }
            });
        }
        return dataList;
    }

    /**
     * Asks the server for a pending conference. When data holds both conferenceId and
     * conferenceType, it broadcasts a ConferenceMsg UI event carrying them. data is itself a JSON
     * string and is parsed a second time. A missing field or bad JSON is only logged, and network
     * failures are ignored.
     */
    public static void checkConferenceMsg() {
        ImHelper.getHttpClient().get(ApiUrls.getConferenceObtainUrl(), new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    Log.d("wwwww", "response" + response);
                    if ("0".equals(response.getString("code"))) {
                        String data = response.getString("data");
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("conferenceId")
                                && jsonObject.has("conferenceType")) {
                            String conferenceId = jsonObject.getString("conferenceId");
                            String conferenceType = jsonObject.getString("conferenceType");

                            UIEvent event = new UIEvent();
                            event.setType(UIEventType.ConferenceMsg);
                            event.putData("conferenceId", conferenceId);
                            event.putData("conferenceType", conferenceType);
                            UIEventManager.getInstance().broadcast(event);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Makes userId an administrator of team groupId. A response without code counts as code 0,
     * which means success. A non-zero code reports error -1 with the server msg, and a parse or
     * network failure reports -1 with a fixed message. Results are delivered through
     * UIEventManager's callback helpers.
     */
    public static void setTeamAdmin(String groupId, String userId, final ImCallback callback) {
        RequestParams params = new RequestParams();
        params.put("teamId", groupId);
        params.put("userId", userId);
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "team/member/setadmin", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "code", 0);
                            String msg = JsonUtils.getString(response, "msg");
                            if (code != 0) {
                                UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);
                            } else {
                                UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String msg) {
                        error.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                    }
                });
    }

    /**
     * Same request shape and result handling as setTeamAdmin, sent to the cancel-admin endpoint.
     */
    public static void cancelTeamAdmin(String groupId, String userId, final ImCallback callback) {
        RequestParams params = new RequestParams();
        params.put("teamId", groupId);
        params.put("userId", userId);
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "team/member/canceladmin", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "code", 0);
                            String msg = JsonUtils.getString(response, "msg");
                            if (code != 0) {
                                UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);
                            } else {
                                UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String msg) {
                        error.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                    }
                });
    }

    /**
     * Same request shape and result handling as setTeamAdmin, and removes userId from team
     * groupId.
     */
    public static void removeTeamMember(String groupId, String userId, final ImCallback callback) {
        RequestParams params = new RequestParams();
        params.put("teamId", groupId);
        params.put("userId", userId);
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "team/member/remove", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "code", 0);
                            String msg = JsonUtils.getString(response, "msg");
                            if (code != 0) {
                                UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);
                            } else {
                                UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String msg) {
                        error.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, "操作失败");
                    }
                });
    }

    /**
     * Input for startAddMemberSelect. excludeUserIds starts as an empty list; setting it to null
     * is allowed, because startAddMemberSelect checks for null.
     */
    public static class SelectArgs {
        String groupId;
        String name;
        String remark;
        ArrayList<String> excludeUserIds = new ArrayList<String>();

        public void setName(String name) {
            this.name = name;
        }

        public void setExcludeUserIds(ArrayList<String> excludeUserIds) {
            this.excludeUserIds = excludeUserIds;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    /**
     * Loads unread friend requests and broadcasts them as GetUnReadFriendRequest under the
     * friendlist key, even when the list is empty. Each entry carries only friendId and
     * friendName. Only after that broadcast, and only when code is 0, does it chain
     * fetchUnreadGroupApply, so a failed friend call also skips the group count.
     */
    public static void fetchUnreadFriendRequests() {
        ApiClient.getWithTenant(ApiUrls.getImUrl() + "friend/unread", null,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "code", 0);
                            if (code == 0) {
                                final List<ContactsInfoVO> list = new ArrayList<ContactsInfoVO>();
                                JSONArray result = JsonUtils.getJSONArray(response, "result");
                                if (result != null) {
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject item = result.getJSONObject(i);
                                        ContactsInfoVO data = new ContactsInfoVO();
                                        data.setUserId(JsonUtils.getString(item, "friendId"));
                                        data.setUserName(JsonUtils.getString(item, "friendName"));
                                        list.add(data);
                                    }
                                }
                                UIEvent event = new UIEvent();
                                event.setType(UIEventType.GetUnReadFriendRequest);
                                event.putData("friendlist", list);
                                UIEventManager.getInstance().broadcast(event);
                                fetchUnreadGroupApply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String msg) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Posts with no parameters. When code is "0", it broadcasts data.count as GetUnReadGroupApply
     * under unReadCount. It overrides the one-argument onSuccess, unlike the other handlers here.
     * A missing data or count throws JSONException, which is only logged.
     */
    public static void fetchUnreadGroupApply() {
        ApiClient.postWithTenant(ApiUrls.getGroupApplyUnreadUrl(), null, new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String code = response.getString("code");
                    if (TextUtils.equals(code, "0")) {
                        JSONObject data = response.getJSONObject("data");
                        int count = data.getInt("count");

                        UIEvent event = new UIEvent();
                        event.setType(UIEventType.GetUnReadGroupApply);
                        event.putData("unReadCount", count);
                        UIEventManager.getInstance().broadcast(event);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes userId from the friend list. Every failure, whether a non-zero code, a parse error
     * or a network error, is reported as error -3 with the same fixed message.
     */
    public static void deleteFriend(Context context, String userId, final ImCallback callback) {
        RequestParams params = new RequestParams();
        params.put("friendId", userId);
        ApiClient.postWithTenant(ApiUrls.getImUrl() + "friend/delete", params,
                new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            int code = JsonUtils.getIntOrDefault(response, "code", 0);
                            String msg = JsonUtils.getString(response, "msg");
                            if (code != 0) {
                                UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
                            } else {
                                UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
                        }

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        error.printStackTrace();
                        UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
                    }
                });
    }

    /**
     * Refuses to open the verification screen for the signed-in user's own id and shows a toast
     * instead. userId must be non-null.
     */
    public static void openFriendVerify(Context context, String userId) {
        if (userId.equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            Toast.makeText(context, "您选择了添加自己为好友", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(context, FriendVerifyRequestActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    public static void openTalkGroupChat(Context context, String groupId, String groupName, String type, String avatarUrl, String creatorId, long nowTime) {

        // Returns without doing anything when groupId, creatorId or type is null or empty.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(creatorId) || TextUtils.isEmpty(type)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, TalkGroupChatActivity.class);
        // team_group_flag is added only when type is exactly "teamGroup".
        if (TextUtils.equals("teamGroup", type)) {
            intent.putExtra("team_group_flag", true);
        }
        intent.putExtra("searchFlag", true);
        intent.putExtra("time", nowTime);
        intent.putExtra("team_group_avatar", avatarUrl);
        intent.putExtra("discussionGroupId", groupId);
        // The concatenation turns a null groupName into the text "null" rather than a missing
        // extra.
        intent.putExtra("name", groupName + "");
        intent.putExtra("creatorId", creatorId);
        // The ImHelper globals are set before startActivity, so they already name this
        // conversation when the chat screen starts.
        ImHelper.chatId = groupId;
        ImHelper.chatType = "teamGroup";
        context.startActivity(intent);
    }

    /**
     * Opens a one-to-one chat with searchFlag set and nowTime as the time extra. Unlike openChat,
     * it passes no draft or friend flag. A chat with oneself is refused with a toast.
     */
    public static void openChatWithTime(Context context, ContactHelper.ChatArgs args, long nowTime) {
        if (args.getUserId().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            Toast.makeText(context, "您选择了与您自己聊天", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(context, ChatActivity.class);
            intent.putExtra("avatarUrl", args.getAvatarUrl());
            intent.putExtra("name", args.getName());
            intent.putExtra("userId", args.getUserId());
            intent.putExtra("searchFlag", true);
            intent.putExtra("time", nowTime);
            ImHelper.chatId = args.getUserId();
            ImHelper.chatType = "user";
            context.startActivity(intent);
        }
    }

    /**
     * Opens a one-to-one chat with the draft under DRAFT and the friend flag under is_friend. It
     * stores the target id and the type user in ImHelper first. args.getUserId() must be non-null.
     */
    public static void openChat(Context context, ContactHelper.ChatArgs args) {
        if (args.getUserId().equals(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            Toast.makeText(context, "您选择了与您自己聊天", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(context, ChatActivity.class);
            intent.putExtra("avatarUrl", args.getAvatarUrl());
            intent.putExtra("name", args.getName());
            intent.putExtra("userId", args.getUserId());
            intent.putExtra("DRAFT", args.getDraft());
            intent.putExtra("is_friend", args.isFriend());
            ImHelper.chatId = args.getUserId();
            ImHelper.chatType = "user";
            context.startActivity(intent);
        }
    }

    /**
     * Opens an official-account chat, with imType used as both ImHelper.chatType and an extra.
     * When a network is available, the three avatar sizes are refreshed in the cache before the
     * screen starts; offline the cache is left alone. A null context does nothing.
     */
    public static void openOfficialAccountChat(Context context, String targetUserId, String targetUserName, String imType, String avatarUrl, boolean isHistory) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        ImHelper.chatId = targetUserId;
        ImHelper.chatType = imType;
        intent.setClass(context, OfficialAccountsChatActivity.class);
        intent.putExtra("targetUserId", targetUserId);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("officail_accounts_avatar", avatarUrl);
        intent.putExtra("officail_accounts_type", imType);
        intent.putExtra("officail_accounts_history_flag", isHistory);
        if (NetworkUtils.isNetworkAvailable()) {
            ClickUtils.refreshImageCache(ApiUrls.getUserLargeAvatarUrl(avatarUrl));
            ClickUtils.refreshImageCache(ApiUrls.getUserMiddleAvatarUrl(avatarUrl));
            ClickUtils.refreshImageCache(ApiUrls.getUserSmallAvatarUrl(avatarUrl));
        }
        context.startActivity(intent);
    }

    /**
     * Same steps as openOfficialAccountChat for micro-app messages, with the chat type fixed to
     * micro_app_msg and no history flag.
     */
    public static void openMicroAppChat(Context context, String targetUserId, String targetUserName, String avatarUrl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        ImHelper.chatId = targetUserId;
        ImHelper.chatType = "micro_app_msg";
        intent.setClass(context, MicroAppChatActivity.class);
        intent.putExtra("targetUserId", targetUserId);
        intent.putExtra("targetUserName", targetUserName);
        intent.putExtra("officail_accounts_avatar", avatarUrl);
        if (NetworkUtils.isNetworkAvailable()) {
            ClickUtils.refreshImageCache(ApiUrls.getUserLargeAvatarUrl(avatarUrl));
            ClickUtils.refreshImageCache(ApiUrls.getUserMiddleAvatarUrl(avatarUrl));
            ClickUtils.refreshImageCache(ApiUrls.getUserSmallAvatarUrl(avatarUrl));
        }
        context.startActivity(intent);
    }

    /**
     * 跳转至邮箱客户端
     *
     * @param context
     * @param email
     */
    public static void sendMail(Context context, String email) {
        // Only null is rejected. An empty address still builds a bare mailto: Uri and starts
        // ACTION_SENDTO.
        if (email == null) {
            Toast.makeText(context, "该用户邮箱地址为空", Toast.LENGTH_SHORT).show();
            return;
        } else {

            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            context.startActivity(intent);
        }
    }

    /**
     * 调用拨号界面
     *
     * @param context
     * @param phone
     */
    public static void dialPhone(Context context, String phone) {
        // Only null is rejected. ACTION_DIAL opens the dialer with the number filled in and does
        // not place the call.
        if (phone == null) {
            Toast.makeText(context, "该用户电话号码为空", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            context.startActivity(intent);
        }
    }

    /**
     * Starts ACTION_VIEW for any non-null url. If no installed app handles it, startActivity
     * throws ActivityNotFoundException.
     */
    public static void openUrl(Context context, String url) {
        if (url == null) {
            Toast.makeText(context, "url为空", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void openContactDetail(Context context, ContactDetailArgs args) {
        Intent intent = new Intent();
        intent.setClass(context, ContactDetailInfoActivity.class);
        intent.putExtra("userId", args.getUserId());
        // isFromContact is sent as true. canSendMsg is added only when it is set, so the receiver
        // can tell an explicit value from none.
        intent.putExtra("isFromContact", true);

        if (args.getCanSendMsg() != null) {
            intent.putExtra("canSendMsg", args.getCanSendMsg());
        }

        context.startActivity(intent);
    }

    public static void openMyDeptList(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyDeptListActivity.class);
        context.startActivity(intent);
    }

    public static void openRenameGroup(Context context, String id, String name) {
        Intent intent = new Intent();
        intent.putExtra("groupId", id);
        intent.putExtra("groupName", name);
        intent.setClass(context, RenameGroupActivity.class);
        context.startActivity(intent);
    }

    /**
     * The member list screen gets the same three extras as the detail screen opened by
     * openTalkGroupDetail.
     */
    public static void openTalkGroupMembers(Context context, String groupId, String groupName, String creatorId) {
        Intent intent = new Intent();
        intent.setClass(context, TalkGroupMemActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("creatorId", creatorId);
        intent.putExtra("groupName", groupName);
        context.startActivity(intent);
    }

    public static void openTalkGroupDetail(Context context, String groupId, String groupName, String creatorId) {
        Intent intent = new Intent();
        intent.setClass(context, TalkGroupDetailInfoActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("creatorId", creatorId);
        intent.putExtra("groupName", groupName);
        context.startActivity(intent);
    }

    public static void openOrganization(Context context, String deptId) {
        Intent intent = new Intent();
        intent.setClass(context, OrganizationListActivity.class);
        intent.putExtra("deptId", deptId);
        context.startActivity(intent);
    }

    public static void openFriendRequests(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FriendRequestListActivity.class);
        context.startActivity(intent);
    }

    /**
     * 跳转登录页并携带额外参数
     *
     * @param context
     * @param bundle
     */
    public static void logoutToLoginWithExtras(Context context, Bundle bundle) {
        // Marks the IM session as logged out and turns off auto-login before starting
        // LoginActivity. The bundle is added after wake_up_main_activity, so a bundle key with
        // that name overrides the flag.
        ImHelper.setLoggedIn(false);
        Intent intent = new Intent();
        intent.putExtra("wake_up_main_activity", true);
        intent.putExtras(bundle);
        intent.setClass(context, LoginActivity.class);
        UserConfigManager.getInstance().setAutoLogin(false);
        context.startActivity(intent);
    }

    /**
     * Same as logoutToLoginWithExtras, without the extra data.
     */
    public static void logoutToLogin(Context context) {
        ImHelper.setLoggedIn(false);
        Intent intent = new Intent();
        intent.putExtra("wake_up_main_activity", true);
        intent.setClass(context, LoginActivity.class);
        UserConfigManager.getInstance().setAutoLogin(false);
        context.startActivity(intent);
    }

    // 重置本地配置与数据，必要时跳转登录页
    public static void resetLocalState() {
        // Does nothing when ActivityStack has no top activity. Otherwise it sets the group, first
        // and dept flags in the config preferences to true, clears the groups, the contacts and
        // the whole database, and turns off screen and fingerprint lock while turning on pattern
        // lock. Then it may open the login screen and finish the stack.
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
            editor.putBoolean("group", true);
            editor.putBoolean("first", true);
            editor.putBoolean("dept", true);
            // commit writes synchronously, so the flags are stored before any data is cleared.
            editor.commit();

            GroupDao groupDao = new GroupDao(activity);
            ContactDao contactDao = new ContactDao(activity);

            groupDao.clearGroups();
            contactDao.clearContacts();
            SnapDBManager.getInstance(SnapApplication.getInstance()).clearAll();
            FingerPrintUtil.setScreenLockEnabled(false);
            FingerPrintUtil.setFingerPrintLockEnabled(false);
            FingerPrintUtil.setPatternLockEnabled(true);

            // When the current tab is SettingFragment, or LoginActivity is already on top, nothing
            // navigates and only the local data is reset. Otherwise login is started from the top
            // activity, and then finishAll is called with that activity.
            if ((MainTabActivity.currentFragment == null ||
                    !(MainTabActivity.currentFragment instanceof SettingFragment)) &&
                    !(ActivityStack.getInstance().getTopActivity() instanceof LoginActivity)) {
                ContactHelper.logoutToLogin(activity);
                ActivityStack.getInstance().finishAll(activity, true);
            }
        }
    }

    /**
     * 打开部门成员列表
     *
     * @param context
     * @param deptId
     * @param deptName
     * @param memberCount
     */
    public static void openDeptMemberList(Context context, String deptId, String deptName, int memberCount) {
        // memberCount travels as an int extra next to the department id and name.
        Intent intent = new Intent();
        intent.setClass(context, NewOrgMemberListActivity.class);
        intent.putExtra("deptId", deptId);
        intent.putExtra("deptName", deptName);
        intent.putExtra("memberCount", memberCount);
        context.startActivity(intent);
    }

    /**
     * 共享给文件选择
     *
     * @param context
     * @param defaultIds
     * @param excludeIds
     * @param file
     */
    public static void shareFileToContacts(final Context context, final ArrayList<String> defaultIds, ArrayList<String> excludeIds, final FileVO file) {
        // Opens the picker in forward mode. When targets are picked, it shows a confirm dialog
        // that lists them. Confirming finishes the picker screens and forwards file to every pick.
        // Cancelling runs an empty handler, so the picker screens are not finished.
        Intent intent = new Intent();
        if (defaultIds != null) {
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }

        ArrayList<String> exclude = new ArrayList<String>();
        // The signed-in user's id from getUserId4 is excluded first, then any ids from the caller.
        // The caller's list itself is not changed.
        exclude.add(UserConfigManager.getInstance().getUserId4());
        if (excludeIds != null) {
            exclude.addAll(excludeIds);
        }
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        SelectHelper.setForwardMode(intent);
        // The listener is stored in SelectHelper before the picker starts, so it is in place when
        // the picker delivers its result.
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
                final Activity activity = SelectHelper.getTopActivity(activities);

                // Without a top activity, no dialog is shown and nothing is forwarded.
                if (activity != null) {
                    StringBuilder name = new StringBuilder();
                    for (int i = 0; i < selected.size(); i++) {
                        SelectBaseVO vo = selected.get(i);
                        // Names are joined with a full-width comma, with none before the first:
                        // picks A, B, C give "A，B，C".
                        if (i > 0 && i < selected.size()) {
                            name.append("，" + vo.getTargetName());
                        } else {
                            name.append(vo.getTargetName());
                        }
                    }
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setTitle("共享给：");
                    confirmDialog.setMessage(name);
                    confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker screens are finished before the forward. A null file
                            // forwards nothing.
                            finishActivities(activities);
                            if (file != null)
                                ImMessageHelper.getInstance().forwardFile(selected, file);
                        }
                    });
                    confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    confirmDialog.show();
                }
            }
        });
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }


    /**
     * 转发消息给联系人
     *
     * @param context
     * @param defaultIds
     * @param excludeIds
     * @param msg
     */
    public static void forwardMessageToContacts(final Context context, final ArrayList<String> defaultIds, ArrayList<String> excludeIds, final ReceivedMessageBodyBean msg) {
        // Same picker flow as shareFileToContacts, with the title 发送给： and a call to
        // forwardMessage on confirm. A null msg sends nothing.
        Intent intent = new Intent();
        if (defaultIds != null) {
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }

        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(UserConfigManager.getInstance().getUserId4());
        if (excludeIds != null) {
            exclude.addAll(excludeIds);
        }
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        SelectHelper.setForwardMode(intent);
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
                final Activity activity = SelectHelper.getTopActivity(activities);

                if (activity != null) {
                    StringBuilder name = new StringBuilder();
                    for (int i = 0; i < selected.size(); i++) {
                        SelectBaseVO vo = selected.get(i);
                        if (i > 0 && i < selected.size()) {
                            name.append("，" + vo.getTargetName());
                        } else {
                            name.append(vo.getTargetName());
                        }
                    }
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setTitle("发送给：");
                    confirmDialog.setMessage(name);
                    confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivities(activities);
                            if (msg != null)
                                ImMessageHelper.getInstance().forwardMessage(selected, msg);
                        }
                    });
                    confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    if (activity != null) {
                        confirmDialog.show();
                    }
                }
            }
        });
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }

    /**
     * 分享消息
     *
     * @param context
     * @param defaultIds
     * @param excludeIds
     * @param msg
     */
    public static void forwardMessageToGroups(final Context context, final ArrayList<String> defaultIds, ArrayList<String> excludeIds, final ReceivedMessageBodyBean msg) {
        // Same flow as forwardMessageToContacts, except that confirming calls shareMessage instead
        // of forwardMessage.
        Intent intent = new Intent();
        if (defaultIds != null) {
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }

        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(UserConfigManager.getInstance().getUserId4());
        if (excludeIds != null) {
            exclude.addAll(excludeIds);
        }
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        SelectHelper.setForwardMode(intent);
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
                final Activity activity = SelectHelper.getTopActivity(activities);

                if (activity != null) {
                    StringBuilder name = new StringBuilder();
                    for (int i = 0; i < selected.size(); i++) {
                        SelectBaseVO vo = selected.get(i);
                        if (i > 0 && i < selected.size()) {
                            name.append("，" + vo.getTargetName());
                        } else {
                            name.append(vo.getTargetName());
                        }
                    }
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setTitle("发送给：");
                    confirmDialog.setMessage(name);
                    confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivities(activities);
                            if (msg != null)
                                ImMessageHelper.getInstance().shareMessage(selected, msg);
                        }
                    });
                    confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    if (activity != null) {
                        confirmDialog.show();
                    }
                }
            }
        });
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the picker to add people to args.groupId. The exclude list is a fresh copy, so
     * args.excludeUserIds is not changed, and the signed-in user is added once if not already
     * there. SelectHelper gets an AddMemberCallback for the group, plus the group id as its
     * current tag; AddMemberResultCallback clears that tag when the invite ends.
     */
    public static void startAddMemberSelect(final Context context, final SelectArgs args) {
        final String groupId = args.groupId;
        Intent intent = new Intent();
        intent.putExtra("myTitle", context.getString(R.string.title_add_group_member));

        ArrayList<String> exclude = new ArrayList<String>();
        if (args.excludeUserIds != null) {
            exclude.addAll(args.excludeUserIds);
        }

        if (!exclude.contains(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            exclude.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        }

        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        SelectHelper.setListener(new AddMemberCallback(groupId));
        SelectHelper.setCurrentTag(groupId);
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }


    /**
     * Opens a single-choice picker, with myMaxSelectMembers set to 1. On selection, it starts
     * SecurityChatActivity from the top picker screen for the first pick, with from 4 and tag
     * private, and then finishes the picker screens.
     */
    public static void startSecurityChatSelect(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SelectMembersActivity.class);
        intent.putExtra("myTitle", context.getString(R.string.title_select_security_chat_member));
        ArrayList<String> exclude = new ArrayList<String>();
        if (!exclude.contains(UserConfigManager.getInstance().getCurrentUser().getUserId())) {
            exclude.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        }
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        intent.putExtra("myMaxSelectMembers", 1);
        SelectHelper.setListener(new ImSelectCallback() {
            @Override
            public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
                // The selection must be non-empty and hold ContactsInfoVO items, and a top
                // activity must exist; none of these is checked before use.
                Activity activity = getTopActivity(activities);
                ContactsInfoVO contactsInfoVO = (ContactsInfoVO) selected.get(0);
                String targetUserId = contactsInfoVO.getUserId();
                String targetUserName = contactsInfoVO.getUserName();
                Intent intent = new Intent();
                intent.setClass(activity, SecurityChatActivity.class);
                intent.putExtra("userId", targetUserId);
                intent.putExtra("name", targetUserName);
                intent.putExtra("from", 4);
                intent.putExtra("tag", "private");
                activity.startActivity(intent);
                finishActivities(activities);
            }
        });
        context.startActivity(intent);
    }


    /**
     * Sets add-friend mode, the title and the signed-in user as the only exclusion. No listener is
     * registered here.
     */
    public static void startAddFriendSelect(Context context) {
        Intent intent = new Intent();
        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        intent.putExtra("myTitle", context.getString(R.string.title_add_friend));
        intent.putExtra("SCAN_BUNDLE_KEY", true);
        SelectHelper.setAddFriendMode(intent);
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens CreateGroupActivity directly. Non-null lists are changed in place: the signed-in
     * user's id is appended to both. The caller therefore sees that id afterwards, and a repeat
     * call appends it again.
     */
    public static void startCreateGroup(Context context, ArrayList<String> defaultIds, ArrayList<String> excludeIds) {
        Intent intent = new Intent();
        if (excludeIds != null) {
            excludeIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
            intent.putStringArrayListExtra("myExcludeUserIds", excludeIds);
        }
        if (defaultIds != null) {
            defaultIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }
        intent.setClass(context, CreateGroupActivity.class);
        context.startActivity(intent);
    }

    /**
     * 创建团队群
     *
     * @param context
     * @param defaultIds
     * @param excludeIds
     * @param avatarUrl
     */
    public static void createTeamGroup(final Context context, final ArrayList<String> defaultIds, ArrayList<String> excludeIds,
                                       final String avatarUrl, final String teamName, final String groupIntroduce) {
        // Opens the picker for a new team group. On selection, it creates the group through
        // TalkGroupManager.createTeam with defaultIds plus the picked ids. Loading is hidden on
        // context, the screen that started the flow, not on a picker screen.
        Intent intent = new Intent();
        if (defaultIds != null) {
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }

        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(UserConfigManager.getInstance().getUserId4());
        if (excludeIds != null) {
            exclude.addAll(excludeIds);
        }
        // Both getUserId4 and getCurrentUser().getUserId() go into the exclude list.
        exclude.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);
        intent.putExtra("myTitle", context.getString(R.string.txt_create_group) + "(团队群)");
        SelectHelper.setListener(new ImSelectCallback() {

            @Override
            public void onSelected(final List<SelectBaseVO> selected, final List<Activity> activities) {
                // defaultIds come first, as bare SelectBaseVO objects that carry only a target id,
                // then the picked items. Example: defaults u1 with picks u2 and u3 give the id
                // string "u1,u2,u3".
                final List<SelectBaseVO> allSelected = new ArrayList<SelectBaseVO>();
                if (defaultIds != null) {
                    for (String userId : defaultIds) {
                        SelectBaseVO selectBaseVO = new SelectBaseVO();
                        selectBaseVO.setTargetId(userId);
                        allSelected.add(selectBaseVO);
                    }
                }
                for (SelectBaseVO vo : selected) {
                    allSelected.add(vo);
                }

                TalkGroupManager.getInstance().createTeam(avatarUrl, teamName, joinTargetIds(allSelected),
                        groupIntroduce, new ImCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                SelectMembersActivity.savingInProgress = false;
                                if (context instanceof NmafFragmentActivity) {
                                    ((NmafFragmentActivity) context).hideLoading();
                                }
                                if (context instanceof SnapBaseActivity) {
                                    ((SnapBaseActivity) context).hideLoading();
                                }
                                // All picker screens are closed through SelectHelper.finishAll
                                // before the new chat opens. The result must be a Map; a missing
                                // groupId, groupName or creatorId reaches the chat as the text
                                // null.
                                SelectHelper.finishAll();
                                Map<String, Object> map = (Map<String, Object>) result;
                                String groupId = map.get("groupId") + "";
                                Intent intent = new Intent();
                                intent.setClass(context, TalkGroupChatActivity.class);
                                intent.putExtra("team_group_flag", true);
                                intent.putExtra("team_group_avatar", avatarUrl);
                                intent.putExtra("discussionGroupId", groupId);
                                intent.putExtra("name", map.get("groupName") + "");
                                intent.putExtra("creatorId", map.get("creatorId") + "");
                                ImHelper.chatId = groupId;
                                ImHelper.chatType = "teamGroup";
                                context.startActivity(intent);

                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                SelectMembersActivity.savingInProgress = false;
                                if (context instanceof NmafFragmentActivity) {
                                    ((NmafFragmentActivity) context).hideLoading();
                                }
                                if (context instanceof SnapBaseActivity) {
                                    ((SnapBaseActivity) context).hideLoading();
                                }

                                // On failure the picker screens are not finished, and the message
                                // is shown on context.
                                ToastUtils.showToast(context, message);
                            }
                        });


            }

        });
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }


    /**
     * Joins target ids with commas, appending one after each id and then cutting the last: [a, b]
     * gives "a,b". A null or empty list gives "", and a null id appears as the text null.
     */
    private static String joinTargetIds(List<SelectBaseVO> allSelected) {
        StringBuilder idsString = new StringBuilder();
        if (allSelected != null && !allSelected.isEmpty()) {
            for (SelectBaseVO selectBaseVO : allSelected) {
                idsString.append(selectBaseVO.getTargetId()).append(",");
            }
        }
        String res = idsString.toString();
        if (!TextUtils.isEmpty(res)) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }


    /**
     * type "1" titles the picker as an ordinary group, and any other value as an enterprise group;
     * type must be non-null. defaultIds are shown preselected and handed to
     * CreateGroupOfTypeCallback, which invites them together with the picks. They are not added to
     * the exclude list.
     */
    public static void startCreateGroupOfType(final Context context, final ArrayList<String> defaultIds, ArrayList<String> excludeIds, final String type) {
        Intent intent = new Intent();
        if (defaultIds != null) {
            intent.putStringArrayListExtra("mySelectUserIds", defaultIds);
        }

        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
        if (excludeIds != null) {
            exclude.addAll(excludeIds);
        }
        intent.putStringArrayListExtra("myExcludeUserIds", exclude);

        if (type.equals("1")) {
            intent.putExtra("myTitle", context.getString(R.string.txt_create_group) + "(普通群)");
        } else {
            intent.putExtra("myTitle", context.getString(R.string.txt_create_group) + "(企业群)");
        }
        SelectHelper.setListener(new CreateGroupOfTypeCallback(defaultIds, type));
        intent.setClass(context, SelectMembersActivity.class);
        context.startActivity(intent);
    }

    /**
     * A null id gives false without reading UserConfigManager.
     */
    public static boolean isSelfId(String userId) {
        return userId != null && userId.equals(UserConfigManager.getInstance().getCurrentUser().getUserId());
    }

    public static void openMainTab(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, MainTabActivity.class);
        context.startActivity(intent);
    }

    /**
     * All extras of data are copied onto a new Intent for H5AppActivity. A null data opens it
     * without extras.
     */
    public static void openH5App(Context context, Intent data) {
        Intent intent = new Intent(context, H5AppActivity.class);
        if (data != null) {
            intent.putExtras(data);
        }
        context.startActivity(intent);
    }

    public static void openFragmentPage(Context context, Class<? extends Fragment> fragment, Intent data) {
        Intent intent = new Intent(context, CommonFragmentActivity.class);
        // The screen receives the fragment's fully qualified class name. Extras from data are
        // copied after it, so a key with the same name in data wins.
        intent.putExtra("fragmentClassFullName", fragment.getName());
        if (data != null) {
            intent.putExtras(data);
        }
        context.startActivity(intent);
    }

    /**
     * 判断userId是否是好友关系
     *
     * @param userId
     * @return
     */
    public static boolean isFriendRelation(String userId) {
        // Looks the user up only in the local database. A missing contact gives false, and "2" is
        // the only relation value treated as a friend.
        boolean ret = false;
        ContactsInfoVO contactsInfoVO = SnapDBManager.getInstance(SnapApplication.getInstance()).getContact(userId);
        if (contactsInfoVO != null) {
            String relation = contactsInfoVO.getRelation();
            ret = StringUtils.isEqual("2", relation);
        }
        return ret;
    }

    /**
     * Applies the same "2" test to a relation string. null or empty gives false.
     */
    public static boolean isPrivateRelation(String relation) {
        if (relation == null || relation.equals("")) {
            return false;
        }
        return relation.equals("2");
    }

    /**
     * Does nothing offline. When code is "0", it parses data as JSON and handles three separate
     * notices. A non-empty screenshot message is broadcast as SrceenShotMsg. A logon request
     * starts QrcodeLoginResultActivity with its uids and stores them through setWebLoginValue. A
     * refresh_microblog_publish above 0 broadcasts RefreshMicroBlog.
     */
    public static void checkServerNotifications() {
        String url = ApiUrls.getRefreshAllUrl();
        if (NetworkUtils.isNetworkAvailable()) {
            ApiClient.getWithTenant(url, null, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    int microblogPublish = 0;
                    if (TextUtils.equals("0", JsonUtils.getString(response, "code"))) {
                        String data = JsonUtils.getString(response, "data");
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // The microblog flag is read first. A JSONException in a later block,
                            // such as a logon request without uids, is caught, and the
                            // RefreshMicroBlog broadcast below still happens.
                            microblogPublish = JsonUtils.getIntOrDefault(jsonObject, "refresh_microblog_publish", 0);

                            if (jsonObject.has("notification_screenshot")) {
                                JSONObject notification_screenshot = JsonUtils.getJSONObject(jsonObject, "notification_screenshot");
                                String message = "";
                                if (notification_screenshot != null) {
                                    message = JsonUtils.getString(notification_screenshot, "msg");
                                }
                                if (!TextUtils.isEmpty(message)) {
                                    UIEvent event = new UIEvent();
                                    event.setType(UIEventType.SrceenShotMsg);
                                    event.putData("message", message);
                                    UIEventManager.getInstance().broadcast(event);
                                }
                            }

                            if (jsonObject.has("notification_logon_request")) {
                                JSONObject logon_request = JsonUtils.getJSONObject(jsonObject, "notification_logon_request");
                                if (logon_request != null) {
                                    String uids = logon_request.getString("uids");
                                    QrcodeLoginResultActivity.start2(SnapApplication.getInstance(), uids, "pc");
                                    AppPreferences.getInstance().setWebLoginValue(uids);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (microblogPublish > 0) {
                            UIEvent event = new UIEvent();
                            event.setType(UIEventType.RefreshMicroBlog);
                            UIEventManager.getInstance().broadcast(event);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike openTalkGroupChat, there is no empty check here, and chatType is stored exactly as
     * given.
     */
    public static void openTalkGroupChatById(Context context, String creatorId, String groupId, String chatName, String chatType) {
        Intent intent = new Intent();
        intent.putExtra("discussionGroupId", groupId);
        intent.putExtra("creatorId", creatorId);
        intent.putExtra("name", chatName);
        intent.setClass(context, TalkGroupChatActivity.class);
        ImHelper.chatId = groupId;
        ImHelper.chatType = chatType;
        context.startActivity(intent);
    }

    /**
     * 跳转主页并携带额外参数
     *
     * @param context
     * @param bundle
     */
    public static void openMainTabWithExtras(Context context, Bundle bundle) {
        // The bundle extras go in first and wake_up_main_activity after, so the flag ends up true
        // even if the bundle holds that key. This is the reverse of the order in
        // logoutToLoginWithExtras.
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("wake_up_main_activity", true);
        intent.setClass(context, MainTabActivity.class);
        context.startActivity(intent);
    }
}
