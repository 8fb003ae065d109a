/*
 * Keeps the signed-in user's profile, personal settings and the tenant's system-config flags for
 * one app-wide instance, persisting them in a KeyValueStore named "UserProfile", with settings in
 * a separate "usetting" store. fetchConfigInfo downloads the sysconfig list, stores it as JSON
 * under "config_info" and the USE_HTTPS value under "config_https", then reports success and
 * broadcasts GetConfigInfoSuccess. Most flag getters re-parse that stored JSON on each call,
 * update their cached field when the matching key has a recognised value, and otherwise return the
 * last cached value or the field's initial default. The current user is loaded lazily from
 * "CurrentUser", replaced by saveCurrentUser or updateUserInfo, and getCurrentUser never returns
 * null. Public methods lock on the instance, but the network and AsyncTask callbacks run later,
 * outside that lock.
 */
package com.neusoft.nmaf.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.KeyValueStore;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.reponse.PersonalInfoResponse;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.LastLoginInfo;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.neusoft.snap.vo.SysConfigInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前用户信息与系统配置管理
 */
public class UserConfigManager {

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static UserConfigManager instance;

    /**
     * In-memory copy of the user; filled on the first getCurrentUser call or by
     * saveCurrentUser/updateUserInfo.
     */
    private PersonalInfoVO currentUser = null;

    /**
     * The flag fields below keep the last value read from the stored config; their initialisers
     * are the answers given before any config has been saved.
     */
    private boolean displayOrganization = true;

    private boolean friendChatOnly = false;

    private boolean needChangePassword = false;

    private boolean registerable = false;

    private boolean showAbout = true;

    private boolean defaultVisible = true;

    /**
     * 是否启用好友
     */
    private boolean enableFriend = true;

    /**
     * 是否启用 Pan
     */
    private boolean enablePan = true;

    private boolean asSnapEnabled = false;

    /**
     * Empty until a SLIDE_PICTURES entry is found; keeps the previous result when later configs
     * lack that key.
     */
    private String[] slidePictures = new String[0];

    private String defaultText = "";
    private PersonalSettingVO personalSetting = null;

    /**
     * Backing store for the user JSON, the config JSON, the login data and the update flag.
     */
    private KeyValueStore preferences = new KeyValueStore("UserProfile");

    /**
     * Static synchronized, so the null check and creation happen under the class lock and only one
     * instance is made.
     */
    public static synchronized UserConfigManager getInstance() {

        if (instance == null) {
            instance = new UserConfigManager();
        }

        return instance;
    }

    private UserConfigManager() {

    }

    /**
     * @return 当前登录用户
     */
    public synchronized PersonalInfoVO getCurrentUser() {

        // Storage is read only while nothing is cached; a user loaded here also sets
        // SnapApplication.density from PersonalInfoResponse.getCompletion.
        if (currentUser == null) {
            // 获取SP中保存的当前用戶信息
            String userJson = preferences.getString("CurrentUser", "");
            if (StringUtils.isNotBlank(userJson)) {
                currentUser = JsonUtils.fromJson(userJson, PersonalInfoVO.class);
            }


            if (currentUser != null) {
                SnapApplication.density = PersonalInfoResponse.getCompletion(currentUser);
            }
        }

        // Caches an empty PersonalInfoVO when nothing is stored, so later calls do not read
        // storage again until saveCurrentUser or updateUserInfo replaces it.
        if (currentUser == null) {

            // 创建一个新的当前用户
            currentUser = new PersonalInfoVO();
        }
        return currentUser;
    }

    /**
     * 写入是否在更新的标记
     */
    public synchronized void setUpdateLoading(boolean flag) {
        // commit writes synchronously, so isUpdateLoading sees the new value right away.
        preferences.edit().putBoolean("UpdateLoadingFlag", flag).commit();
    }

    /**
     * 取得是否在更新的标记
     */
    public synchronized boolean isUpdateLoading() {
        return preferences.getBoolean("UpdateLoadingFlag", false);
    }

    /**
     * 获取滚动图片的路径
     */
    public synchronized String[] getSlidePictures() {

        // A blank or absent "config_info" skips parsing and returns the cached array.
        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(), "SLIDE_PICTURES")) {
                        String imageUrl = configInfo.getParamValue();
                        // The first SLIDE_PICTURES entry wins; its comma-separated value, e.g.
                        // "a.png,b.png", is split into the returned array entries.
                        slidePictures = StringUtils.splitString(imageUrl, ",");
                        break;
                    }
                }
            }
        }
        return slidePictures;
    }

    /**
     * 是否只能与好友聊天
     */
    public synchronized boolean isFriendChatOnly() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(), "FRIEND_CHAT_ONLY")) {
                        String enableString = configInfo.getParamValue();
                        // For this key "1" means true and "2" means false; any other value keeps
                        // the cached answer.
                        if (StringUtils.isEqual(enableString, "1")) {
                            friendChatOnly = true;
                        } else if (StringUtils.isEqual(enableString, "2")) {
                            friendChatOnly = false;
                        }
                        break;
                    }
                }
            }
        }

        return friendChatOnly;
    }

    /**
     * 是否显示“关于”
     */
    public synchronized boolean isShowAbout() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(), "SHOW_ABOUT")) {
                        String enableString = configInfo.getParamValue();
                        // Only "1" and "0" change the cached flag; other values and a missing key
                        // keep the current value, which starts as true.
                        if (StringUtils.isEqual(enableString, "1")) {
                            showAbout = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            showAbout = false;
                        }
                        break;
                    }
                }
            }
        }

        return showAbout;
    }

    /**
     * 是否禁用注册，固定返回false
     */
    public synchronized boolean isRegisterableDisabled() {
        return false;
    }

    /**
     * 获取朋友圈的名称，未配置时使用资源中的默认名称
     */
    public synchronized String getFriendCircleName(Context mContext) {
        // The resource string is the fallback both when the key is absent and when its value is
        // empty.
        String name = mContext.getResources().getString(R.string.friend_circle_name);
        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                    "CYCLE_OF_FRIENDS_NAME")) {
                        // The first CYCLE_OF_FRIENDS_NAME entry decides; an empty value returns
                        // the resource default instead, and nothing is cached.
                        name = configInfo.getParamValue();
                        if (!TextUtils.isEmpty(name)) {
                            return name;
                        } else {
                            return mContext.getResources().getString(
                                            R.string.friend_circle_name);
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * 获取是否需要修改默认密码
     */
    public synchronized boolean isNeedChangePassword() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "NEED_CHANGE_PASSWORD")) {
                        String enableString = configInfo.getParamValue();
                        // "1" sets and "0" clears the flag; starts false, so no password change is
                        // asked for until the config says so.
                        if (StringUtils.isEqual(enableString, "1")) {
                            needChangePassword = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            needChangePassword = false;
                        }
                        break;
                    }
                }
            }
        }

        return needChangePassword;
    }

    /**
     * 获取是否显示组织架构
     */
    public synchronized boolean isDisplayOrganization() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "DISPLAY_ORGANIZATION")) {
                        String enableString = configInfo.getParamValue();
                        // "1" shows and "0" hides the organization view; the default is to show
                        // it.
                        if (StringUtils.isEqual(enableString, "1")) {
                            displayOrganization = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            displayOrganization = false;
                        }
                        break;
                    }
                }
            }
        }

        return displayOrganization;
    }

    /**
     * 是否启用 Friend
     */
    public synchronized boolean isEnableFriend() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "ENABLE_FRIEND")) {
                        String enableString = configInfo.getParamValue();
                        // Same "1"/"0" rule; friends stay enabled unless the config sends "0".
                        if (StringUtils.isEqual(enableString, "1")) {
                            enableFriend = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            enableFriend = false;
                        }
                        break;
                    }
                }
            }
        }
        return enableFriend;

    }

    /**
     * 是否启用 Pan
     */
    public synchronized boolean isEnablePan() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "ENABLE_PAN")) {
                        String enableString = configInfo.getParamValue();
                        // Same "1"/"0" rule; Pan stays enabled unless the config sends "0".
                        if (StringUtils.isEqual(enableString, "1")) {
                            enablePan = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            enablePan = false;
                        }
                        break;
                    }
                }
            }
        }
        return enablePan;

    }

    /**
     * Whether the tenant shows the "as snap" page (ApiUrls.getAsSnapUrl) on the mine tab: sysconfig
     * ENABLE_AS_SNAP "1" turns it on, "0" off; off until the server says so.
     */
    public synchronized boolean isAsSnapEnabled() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "ENABLE_AS_SNAP")) {
                        String enableString = configInfo.getParamValue();
                        // The same "1"/"0" rule as the other flags; the cached value starts false.
                        if (StringUtils.isEqual(enableString, "1")) {
                            asSnapEnabled = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            asSnapEnabled = false;
                        }
                        break;
                    }
                }
            }
        }
        return asSnapEnabled;
    }

    /**
     * 是否允许注册
     */
    public synchronized boolean isRegisterable() {

        String configJson = preferences.getString("config_info", "");
        List<SysConfigInfo> sysList = null;
        if (StringUtils.isNotBlank(configJson)) {
            sysList = JsonUtils.fromJsonList(configJson, SysConfigInfo.class);
            if (null != sysList) {
                for (SysConfigInfo configInfo : sysList) {
                    if (null != configInfo && StringUtils.isEqual(configInfo.getParamKey(),
                                                                         "REGIESTERABLE")) {
                        String enableString = configInfo.getParamValue();
                        // Registration stays off unless the stored entry carries "1".
                        if (StringUtils.isEqual(enableString, "1")) {
                            registerable = true;
                        } else if (StringUtils.isEqual(enableString, "0")) {
                            registerable = false;
                        }
                        break;
                    }
                }
            }
        }
        return registerable;
    }

    public synchronized String getUserId4() {
        return getCurrentUser() != null ? getCurrentUser().getUserId() : "";
    }

    /**
     * 保存用户信息
     */
    public synchronized void saveCurrentUser(String userInfo) {
        if (StringUtils.isNotBlank(userInfo)) {
            // Replaces the cached user with the parsed one; blank input leaves both memory and
            // storage unchanged.
            currentUser = JsonUtils.fromJson(userInfo, PersonalInfoVO.class);

            // Avatar URLs are built from the user id in large, middle, small order and saved
            // together with the user.
            List<String> avatars = new ArrayList<String>();
            avatars.add(ApiUrls.getLargeAvatarUrl(currentUser.getUserId()));
            avatars.add(ApiUrls.getMiddleAvatarUrl(currentUser.getUserId()));
            avatars.add(ApiUrls.getSmallAvatarUrl(currentUser.getUserId()));
            currentUser.setAvatars(avatars);

            String userJson = JsonUtils.toJson(currentUser);
            // The user JSON, avatars included, is what getCurrentUser reads back after a restart.
            preferences.edit().putString("CurrentUser", userJson).commit();
        }

    }

    /**
     * 请求网络，获取所有的配置信息
     */
    public synchronized void fetchConfigInfo(final ImCallback callback) {

        RequestParams params = new RequestParams();
        // The query is scoped to the tenant id held in AppPreferences.
        params.put("tenantId", AppPreferences.getInstance().getTenantId());

        ApiClient.getClient().post(ApiUrls.getUserUrl() + "sysconfig/queryall", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, final JSONArray response) {
                try {

                    // Parsing and both writes run on a background thread; onPostExecute then
                    // reports success on the UI thread once the config is stored.
                    new AsyncTask<JSONArray, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {

                            super.onPreExecute();
                        };

                        @Override
                        protected Boolean doInBackground(JSONArray... params) {

                            // Parses the captured response rather than the varargs passed to
                            // execute; both refer to the same array.
                            List<SysConfigInfo> sysList = JsonUtils.fromJsonList(response.toString(),
                                                                                        SysConfigInfo.class);

                            // USE_HTTPS is saved before the full list, and only the first entry
                            // with that key counts.
                            saveHttpsFlag(sysList);

                            String configJson = JsonUtils.toJson(sysList);
                            preferences.edit().putString("config_info", configJson).commit();

                            return true;

                        }

                        @Override
                        protected void onPostExecute(Boolean result) {

                            super.onPostExecute(result);

                            // 广播成功
                            UIEventManager.getInstance().sendSuccessCallBack(callback, null);
                            // 发送配置信息获取成功的UIEvent事件
                            UIEvent event = new UIEvent();
                            // Listeners of GetConfigInfoSuccess can read the new flags, since the
                            // config was committed before this broadcast.
                            event.setType(UIEventType.GetConfigInfoSuccess);
                            UIEventManager.getInstance().broadcast(event);

                        };

                    }.execute(response);

                } catch (Exception e) {

                    e.printStackTrace();
                    // Every failure path reports code -2 with the same fixed message.
                    UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                                                                          "获取配置信息失败");
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {

                arg0.printStackTrace();
                UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                                                                      "获取配置信息失败");
            }
        });
    }

    /**
     * 保存是否使用https协议的配置
     */
    private void saveHttpsFlag(List<SysConfigInfo> sysList) {
        if (sysList != null) {
            for (SysConfigInfo info : sysList) {
                if (info != null) {
                    if (StringUtils.isEqual(info.getParamKey(), "USE_HTTPS")) {
                        preferences.edit().putString("config_https", info.getParamValue()).commit();
                        Log.d("HTTPS =", info.getParamValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 更新用户信息
     */
    public synchronized void updateUserInfo(final ImCallback callback) {

        // Uses the cached or freshly created empty user, so the request may carry a null or empty
        // id.
        String UserId = getCurrentUser().getUserId();
        RequestParams params = new RequestParams();
        params.put("userId", UserId);

        ApiClient.getApi("user/obtain", params, new JsonResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, final JSONObject response) {
                try {

                    // A missing "code" defaults to 0, which counts as success; any other value
                    // reports failure without touching the cached user.
                    int code = JsonUtils.getIntOrDefault(response, "code", 0);
                    String msg = JsonUtils.getString(response, "msg");

                    if (code != 0) {
                        // 广播失败
                        UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                                                                              "更新用户信息失败");
                    } else {
                        // getJSONObject throws if "result" is missing, which lands in the catch
                        // below and reports failure.
                        JSONObject jsonResult = response.getJSONObject("result");
                        currentUser = JsonUtils.fromJson(jsonResult.toString(),
                                                                PersonalInfoVO.class);

                        // 刷新头像
                        List<String> avatars = new ArrayList<String>();
                        // Only middle and large avatar URLs are set here, in that order. Unlike
                        // saveCurrentUser, the refreshed user is kept only in memory, not written
                        // to "CurrentUser".
                        avatars.add(ApiUrls.getMiddleAvatarUrl(currentUser.getUserId()));
                        avatars.add(ApiUrls.getLargeAvatarUrl(currentUser.getUserId()));
                        currentUser.setAvatars(avatars);

                        UIEventManager.getInstance().sendSuccessCallBack(callback, null);

                        // 发送用户信息已更新的UIEvent事件
                        UIEvent event = new UIEvent(UIEventType.UpdateUserInfoMsg);
                        UIEventManager.getInstance().broadcast(event);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                                                                          "更新用户信息失败");
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {

                arg0.printStackTrace();
                UIEventManager.getInstance().sendErrorCallBack(callback, -2,
                                                                      "更新用户信息失败");
            }
        });
    }

    public synchronized LastLoginInfo getLastLoginInfo() {
        LastLoginInfo info = new LastLoginInfo();
        // Auto login is reported only when the stored flag is on, a user is available and a
        // non-blank password is stored; any missing part forces it off.
        boolean isAutoLogin = preferences.getBoolean("AutoLogin", false);
        info.setAutoLogin(isAutoLogin);

        PersonalInfoVO personalInfoVO = getCurrentUser();
        if (personalInfoVO != null) {
            info.setUsername(personalInfoVO.getUserId());
        } else {
            info.setAutoLogin(false);
        }

        String password = preferences.getString("LastPassword", "");
        if (StringUtils.isNotBlank(password)) {
            info.setPassword(password);
        } else {
            info.setAutoLogin(false);
        }
        return info;
    }

    public synchronized void setLastPassword(String password) {
        preferences.edit().putString("LastPassword", password).commit();
    }

    public synchronized void setAutoLogin(boolean isAutoLogin) {
        preferences.edit().putBoolean("AutoLogin", isAutoLogin).commit();
    }

    public synchronized PersonalSettingVO getPersonalSetting() {
        // Loads once from the "usetting" store, which getPreferences opens only for a user with a
        // non-blank id.
        if (personalSetting == null) {

            KeyValueStore setting = getPreferences();
            if (setting != null) {
                String settingJson = setting.getString("usetting", "");
                if (StringUtils.isNotBlank(settingJson)) {
                    personalSetting = JsonUtils.fromJson(settingJson, PersonalSettingVO.class);
                }
            }
        }

        // An empty PersonalSettingVO is cached when nothing could be loaded, so the store is not
        // read again until savePersonalSetting replaces it.
        if (personalSetting == null) {
            personalSetting = new PersonalSettingVO();
        }

        return personalSetting;
    }

    private KeyValueStore getPreferences() {
        PersonalInfoVO personalInfoVO = getCurrentUser();
        // Returns null when the current user has no id, and callers then skip reading or writing
        // settings.
        KeyValueStore setting = (personalInfoVO != null && StringUtils.isNotBlank(personalInfoVO.getUserId()))
                                        ? new KeyValueStore("usetting", true) : null;
        return setting;
    }

    /**
     * 在后台线程中保存个人设置
     */
    public synchronized void savePersonalSetting(final PersonalSettingVO setting) {
        // The in-memory setting changes at once while the write happens later on a new thread; a
        // null setting is stored as the empty string.
        personalSetting = setting;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String value = "";
                if (setting != null) {
                    value = JsonUtils.toJson(setting);
                }
                // getPreferences calls the synchronized getCurrentUser, so this thread waits for
                // the instance lock before writing.
                KeyValueStore prefs = getPreferences();
                if (prefs != null) {
                    prefs.edit().putString("usetting", value).commit();
                }
            }
        }).start();
    }

}
