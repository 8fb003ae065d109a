/*
 * Shows a grid of service entries. On creation it fills the grid with a fixed default list, and if
 * the user is logged in it checks membership authentication with the server and may rename the
 * fourth entry to a member-service name. Pulling the refresh layout replaces the grid with the
 * micro apps returned by the list API. Every cell click comes back through onSelected, which maps
 * the entry's redirect value to a tab screen with a tab type, the community or login screen, or a
 * web page. A login-success event reruns the membership check.
 */
package com.neusoft.snap.nanjingwenlian.commontab.wisdomart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.UnScrollGridView;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.LoginState;
import com.neusoft.nmaf.im.UserSession;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.webView.CommunityActivity;
import com.neusoft.snap.activities.webView.H5AppActivity;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyResponse;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyStateResponse;
import com.neusoft.snap.fragments.MineFragment;
import com.neusoft.snap.nanjingwenlian.commontab.CommonTabActivity;
import com.neusoft.snap.nanjingwenlian.commontab.OnTabSelectedListener;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.vo.MicroAppVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智慧服务曹实现页面
 */

public class WisdomArtFragment extends BaseFragment implements OnTabSelectedListener<MicroAppVO> {
    private SnapTitleBar titleBar;
    private PtrFrameLayout refreshLayout;
    private UnScrollGridView gridView;
    private WisdomArtAdapter adapter;

    private Button tabOrganization;
    private Button tabRedArt;
    private Button tabCultureCitizen;
    private Button tabVipManagement;
    private Button tabArtSociety;
    private Button tabProjectApply;
    private Button tabWorksSign;
    private Button tabTalentHelp;
    private Button tabThemeWork;
    private Button tabArtAward;
    private Button tabArtResourcesLib;
    private Button tabMore;

    /**
     * Holds the default entries built by loadDefaultApps. The membership check edits the element
     * at index 3 by position, so the order of adds matters.
     */
    private List<MicroAppVO> appList;
    private Map<String, ArrayList<MicroAppVO>> appCache = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run first, because initListeners and initData both use the views it looks
        // up and the adapter needs the grid.
        View view = inflater.inflate(R.layout.fragment_wisdom_art_layout, container, false);

        initViews(view);
        initListeners();
        initData();
        return view;
    }

    private void initViews(View contentView) {
        titleBar = (SnapTitleBar) contentView.findViewById(R.id.wisdom_art_title_bar);
        refreshLayout = (PtrFrameLayout) contentView.findViewById(R.id.wisdom_art_refresh_layout);
        gridView = (UnScrollGridView) contentView.findViewById(R.id.wisdom_art_gridview);

        // The loading header is set as both the visible header and a UI handler, so it follows the
        // pull progress and the refresh state.
        LoadingHeaderView header = new LoadingHeaderView(getActivity());
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        // A resistance of 1.7 makes the header move less than the finger, and a refresh starts at
        // 1.2 times the header height. With pull-to-refresh off, the refresh begins on release
        // rather than as soon as that distance is reached. The header stays shown until
        // refreshComplete is called.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setPullToRefresh(false);

        tabOrganization = (Button) contentView.findViewById(R.id.tab_organization);
        tabRedArt = (Button) contentView.findViewById(R.id.tab_red_art);
        tabCultureCitizen = (Button) contentView.findViewById(R.id.tab_culture_citizen);
        tabVipManagement = (Button) contentView.findViewById(R.id.tab_vip_mamagement);
        tabArtSociety = (Button) contentView.findViewById(R.id.tab_art_soceity);
        tabProjectApply = (Button) contentView.findViewById(R.id.tab_project_apply);
        tabWorksSign = (Button) contentView.findViewById(R.id.tab_works_sign);
        tabTalentHelp = (Button) contentView.findViewById(R.id.tab_talent_help);
        tabThemeWork = (Button) contentView.findViewById(R.id.tab_theme_work);
        tabArtAward = (Button) contentView.findViewById(R.id.tab_art_award);
        tabArtResourcesLib = (Button) contentView.findViewById(R.id.tab_art_resources_lib);
        tabMore = (Button) contentView.findViewById(R.id.tab_more);

    } // initViews

    private void initListeners() {
        // The left title button opens the mine page for a logged-in user and the login screen for
        // everyone else.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginState.isLoggedIn()) {
                    ContactHelper.openFragmentPage(getActivity(), MineFragment.class, null);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });

        refreshLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh started by a pull passes true, so no loading dialog covers the pull
                // header.
                loadMicroApps(true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start a refresh only when the content cannot scroll further up.
                return PtrContentChecker.checkContentCanBePulledDown(frame, content, header);
            }
        });
    } // initListeners

    private void initData() {
        loadDefaultApps();
    }

    /**
     * Creates a new list and adapter on every call. The fragment passes itself as the listener, so
     * cell clicks arrive in onSelected.
     */
    private void loadDefaultApps() {
        appList = new ArrayList<>();
        adapter = new WisdomArtAdapter(getActivity(), this);
        gridView.setAdapter(adapter);

        // Each entry pairs a title, a local icon and a redirect value. A plain key such as red_art
        // is matched in onSelected to pick a native screen, while a URL is opened in the web page.
        MicroAppVO tabOrganizationA = new MicroAppVO(StringResources.getString(R.string.tab_organization),
                R.drawable.tab_art_org_normal,
                "http://portal.example/mobileapp/module/orgTree.html");
        MicroAppVO tabRedArtA = new MicroAppVO(StringResources.getString(R.string.tab_red_art),
                R.drawable.tab_red_art_normal,
                "red_art");
        MicroAppVO tabCultureCitizenA = new MicroAppVO(StringResources.getString(R.string.tab_culture_citizen),
                R.drawable.tab_culture_citizen_normal,
                "culture_citzen");
        MicroAppVO tabVipManagementA = new MicroAppVO(StringResources.getString(R.string.tab_vip_mamagement),
                R.drawable.tab_vip_management_normal,
                "http://portal.example/mobileapp/module/memberMgr.html");
        MicroAppVO tabArtSocietyA = new MicroAppVO(StringResources.getString(R.string.tab_art_soceity),
                R.drawable.tab_art_society_normal,
                "shequ");
        MicroAppVO tabTalentHelpA = new MicroAppVO(StringResources.getString(R.string.tab_talent_help),
                R.drawable.tab_talent_help_normal,
                "talent_help");
        MicroAppVO tabThemeWorkA = new MicroAppVO(StringResources.getString(R.string.tab_theme_work),
                R.drawable.tab_theme_work_normal,
                "theme_work");
        MicroAppVO tabArtAwardA = new MicroAppVO(StringResources.getString(R.string.tab_art_award),
                R.drawable.tab_art_award_normal,
                "art_awrad");
        MicroAppVO tabArtResourcesLibA = new MicroAppVO(StringResources.getString(R.string.tab_art_resources_lib),
                R.drawable.tab_art_rs_lib_normal,
                "http://portal.example/mobileapp/module/artSrc.html");
        MicroAppVO digitalArt = new MicroAppVO(StringResources.getString(R.string.tab_art_digital_art),
                R.drawable.tab_art_digital_art,
                "http://gallery.example/uniamms-search/artGalleryList/list.html");

        // The order of adds sets grid position. The membership entry is added fourth, at index 3,
        // which checkMemberAuth relies on.
        appList.add(tabOrganizationA);
        appList.add(tabRedArtA);
        appList.add(tabCultureCitizenA);
        appList.add(tabVipManagementA);
        appList.add(tabArtSocietyA);
        appList.add(tabTalentHelpA);
        appList.add(tabThemeWorkA);
        appList.add(tabArtAwardA);
        appList.add(tabArtResourcesLibA);
        appList.add(digitalArt);

        adapter.setItems(appList);

        // The authentication check sends the session user id, so it runs only when logged in. A
        // later login is handled by onLoginSuccess.
        if (LoginState.isLoggedIn()) {
            checkMemberAuth();
        }
    }

    /**
     * Posts the user id to the authentication endpoint. If the reply code is 0 and authentication
     * is 1, entry 3 is renamed at once. For any other authentication value, the user's
     * certification info is fetched and the entry is renamed only if some record has status 1. A
     * code other than 0 leaves the grid unchanged.
     */
    private void checkMemberAuth() {
        RequestParams params = new RequestParams();
        params.put("userId", UserSession.getInstance().getUserId());
        ApiClient.postWithTenant(ApiUrls.getAuthObtainUrl(), params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (TextUtils.equals("0", response.getString("code"))) {
                        // authentication is read as an int and compared as text, so 1 becomes "1"
                        // and matches. A missing or non-numeric field throws JSONException, which
                        // is caught below, and nothing changes.
                        String authentication = String.valueOf(response.getInt("authentication"));
                        if (TextUtils.equals(authentication, "1")) {
                            if (appList != null) {
                                appList.get(3).setName("会员服务");
                                // setName already changed the object the adapter's list shares, so
                                // this call mainly forces a redraw, 200 ms later on a Handler
                                // created on the callback's thread. Because it passes appList, it
                                // also puts the default list back over any server list loaded by a
                                // refresh.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setItems(appList);
                                    }
                                }, 200);
                            }
                        } else {
                            ApiClient.postWithTenant(ApiUrls.getAuthUserInfoUrl(), null, new JsonResponseHandler() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // A null parse result, or a code other than 0, keeps the
                                    // default name.
                                    MemCertifyResponse responseResult = JsonUtils.fromJson(response.toString(), MemCertifyResponse.class);
                                    if (responseResult != null) {
                                        if (TextUtils.equals(responseResult.getCode(), "0")) {
                                            List<MemCertifyStateResponse> authc = responseResult.getWenlianAuthc();
                                            //没有文联认证信息
                                            if (authc == null || authc.isEmpty()) {
                                                return;
                                            } else {//有文联认证信息，判断是否认证通过
                                                boolean isAddMemberService = false;
                                                // One certification record with status 1 is enough,
                                                // so the loop stops at the first one.
                                                for (MemCertifyStateResponse item: authc) {
                                                    if (item.getStatus() == 1) {
                                                        isAddMemberService = true;
                                                        break;
                                                    }
                                                }
                                                if (isAddMemberService && appList != null) {
                                                    appList.get(3).setName("会员服务");
                                                    // Unlike the branch above, the redraw happens at
                                                    // once. It likewise puts the default list back into
                                                    // the grid.
                                                    adapter.setItems(appList);
                                                }
                                            } // 判断authc是否存在
                                        } // 返回码 = "0"
                                    } // responseResult != null
                                }
                            });
                        }
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            }
        });
    }

    /**
     * 网络获取数据填写
     *
     * @param isAutoRefresh 为 true 时不显示加载框
     */
    private void loadMicroApps(final boolean isAutoRefresh) {
        try {
            // The list URL is the mobile base URL followed by microapp/list, and the tenant id is
            // sent as a parameter.
            String url = ApiUrls.getMobileUrl() + "microapp/list";

            RequestParams params = new RequestParams();
            params.put("tenantId", AppPreferences.getInstance().getTenantId());

            // Only manual loads show a loading dialog. onFinish hides it under the same condition,
            // so each show is paired with a hide.
            if (!isAutoRefresh) {
                showLoading();
            }
            try {
                ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        // getActivity is checked because the reply may arrive after the fragment
                        // has been detached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "网络获取失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(int code, JSONObject dataSource) {
                        try {
                            // Only a code of 0 is processed. Any other reply leaves the grid as it
                            // was, while onFinish still ends the refresh.
                            boolean isSuccess = StringUtils.isEqual(JsonUtils.getString(dataSource, "code"), "0");
                            if (isSuccess) {
                                ArrayList<MicroAppVO> microApplicationData = new ArrayList<>();
                                String userId = UserSession.getInstance().getUserId();
                                // result is an array of groups, each holding an appList. The apps
                                // of all groups are flattened into one list in reply order, and a
                                // group without appList is skipped.
                                JSONArray resultArray = dataSource.getJSONArray("result");
                                for (int i = 0; i < resultArray.length(); i++) {
                                    JSONObject result = resultArray.getJSONObject(i);
                                    JSONArray appArray = JsonUtils.getJSONArray(result, "appList");
                                    if (appArray != null) {
                                        for (int j = 0; j < appArray.length(); j++) {
                                            JSONObject app = appArray.getJSONObject(j);
                                            String appId = JsonUtils.getString(app, "appId");
                                            String name = JsonUtils.getString(app, "name");
                                            String introduction = JsonUtils.getString(app, "introduction");
                                            String logo = JsonUtils.getString(app, "logo");
                                            // The logo shown is built from the file server URL and
                                            // the appId. For example, appId a1 gives the file
                                            // server URL followed by avatar/user/a1/middle.
                                            logo = ApiUrls.getFileServerUrl() + "avatar/user/" + appId + "/" + "middle";

                                            String redirectUrl = JsonUtils.getString(app, "redirectUri");
                                            // fill in the placeholders of the redirect url
                                            redirectUrl = redirectUrl.replace("{USERID}", userId);
                                            // String.replace swaps every occurrence, so a URL that
                                            // contains {USERID} twice gets the user id in both
                                            // places. {TOKEN} is filled with the appId.
                                            redirectUrl = redirectUrl.replace("{TOKEN}", appId);
                                            MicroAppVO microApplication = new MicroAppVO(appId,
                                                    name,
                                                    introduction,
                                                    logo,
                                                    redirectUrl);
                                            microApplicationData.add(microApplication);
                                        } // for app
                                    }
                                }

                                // An empty reply keeps the current grid instead of clearing it.
                                if (microApplicationData.size() > 0) {
                                    adapter.setItems(microApplicationData);
                                }
                            } // if isSuccess

                        } catch (Exception e) {
                            // Any error while parsing drops the whole reply, so no partial list is
                            // shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (!isAutoRefresh) {
                            hideLoading();
                        }
                        // Closes the header that setKeepHeaderWhenRefresh holds open during a
                        // refresh.
                        refreshLayout.refreshComplete();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    } // loadMicroApps

    /**
     * 跳转点击模块
     *
     * @param item 被点击的模块
     */
    @Override
    public void onSelected(MicroAppVO item) {
        // Without a network it shows a toast and opens nothing.
        if(!NetworkUtils.isNetworkAvailable()){
            ToastUtils.showToast(SnapApplication.appContext, R.string.network_error);
        } else {
            // The redirect value chooses the target. red_art, talent_help, theme_work and
            // art_awrad open the tab screen with tab types 1, 2, 4 and 5 and a matching title; for
            // example, talent_help gives tab_type 2.
            String url = item.getRedirectUri();
            Intent desIntent = new Intent(context, CommonTabActivity.class);
            if (TextUtils.equals("red_art", url)) {
                desIntent.putExtra("tab_type", 1);
                desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_red_art));
            } else if (TextUtils.equals("shequ", url)) {
                // The community screen requires a login. Without one, the login screen opens
                // instead.
                if (LoginState.isLoggedIn()) {
                    desIntent = new Intent(context, CommunityActivity.class);
                } else {
                    desIntent = new Intent(context, LoginActivity.class);
                }
            } else if (TextUtils.equals("works_sign", url)) {
                desIntent.putExtra("tab_type", 3);
                desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_works_sign));
            } else if (TextUtils.equals("talent_help", url)) {
                desIntent.putExtra("tab_type", 2);
                desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_talent_help));
            } else if (TextUtils.equals("theme_work", url)) {
                desIntent.putExtra("tab_type", 4);
                desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_theme_work));
            } else if (TextUtils.equals("art_awrad", url)) {
                desIntent.putExtra("tab_type", 5);
                desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_art_award));
            } else if (TextUtils.equals("culture_citzen", url)) {
                // culture_citzen opens the tab screen with tab type 6, but only for a logged-in
                // user.
                if (LoginState.isLoggedIn()) {
                    desIntent = new Intent(context, CommonTabActivity.class);
                    desIntent.putExtra("tab_type", 6);
                    desIntent.putExtra("tab_title", StringResources.getString(R.string.tab_culture_citizen));
                } else {
                    desIntent = new Intent(context, LoginActivity.class);
                }
            } else if (TextUtils.equals("http://portal.example/mobileapp/module/orgTree.html", url) ||
                    TextUtils.equals("http://portal.example/mobileapp/module/memberMgr.html", url)) {
                // The organization tree and member management pages require a login. Other URLs
                // open without one.
                if (LoginState.isLoggedIn()) {
                    desIntent = new Intent(getActivity(), H5AppActivity.class);
                    desIntent.putExtra("H5_URL", url);
                } else {
                    desIntent = new Intent(context, LoginActivity.class);
                }
            } else {
                // Any other value, including the redirect URLs from the server list, opens in the
                // web page. A non-empty name is passed as the title, with a flag that keeps it
                // fixed.
                desIntent = new Intent(getActivity(), H5AppActivity.class);
                desIntent.putExtra("H5_URL", url);
                if (!TextUtils.isEmpty(item.getName())) {
                    desIntent.putExtra("H5_TITLE", item.getName());
                    desIntent.putExtra("H5_TITLE_FIX_FLAG", true);
                }
            }
            startActivity(desIntent);
        }
    }

    @UIEventHandler(UIEventType.LoginSuccess)
    public void onLoginSuccess(UIEvent event) {
        checkMemberAuth();
    }
}
