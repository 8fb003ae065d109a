/*
 * Shows a screen of micro apps grouped by department and type, with a banner of slide pictures
 * above them and a pull-to-refresh list. loadMicroApps fetches the full department and app list
 * and rebuilds depts, types and microAppsByDept. It then picks currentDept, and showDept passes
 * that department's apps to groupMicroApps, which fills gridItemsByType. refreshOrgViews or
 * refreshTypeViewsOnUi then redraws one section per entry in types on the UI thread. Choosing a
 * department in the popup, a pull refresh and a return from the H5 app center each run that chain
 * again.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.OnlineDiskUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.adapter.DeptAdapter;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.teleconfrence.TeleconfrenceActivity;
import com.neusoft.snap.activities.webView.CommunityActivity;
import com.neusoft.snap.activities.webView.FeedbackActivity;
import com.neusoft.snap.pingan.activity.ExpertActivity;
import com.neusoft.snap.pingan.activity.InviteCalenderActivity;
import com.neusoft.snap.pingan.activity.InviteListActivity;
import com.neusoft.snap.pingan.activity.PrefessionalBranchListActivity;
import com.neusoft.snap.pingan.activity.ProductListActivity;
import com.neusoft.snap.pingan.activity.ProjectListActivity;
import com.neusoft.snap.pingan.mail.activities.MailMainActivity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.dialog.ConfirmDialog;
import com.neusoft.snap.views.RecyclerPopupWindow;
import com.neusoft.snap.views.bannerview.ImageCycleView;
import com.neusoft.snap.views.bannerview.ImageItem;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrContentChecker;
import com.neusoft.snap.views.ptr.PtrHandler2;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.vo.DeptVO;
import com.neusoft.snap.vo.MicroAppVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the organization row; other controls use anonymous
 * listeners.
 */
public class LiteraryFederationFragment extends BaseFragment implements View.OnClickListener {

    private SnapTitleBar titleBar;

    private PtrFrameLayout ptrLayout;

    private ImageCycleView bannerView;

    private LinearLayout taskLayout;

    private TextView noDataText;

    private TextView orgNameText;

    private ImageView orgDropImage;

    private RelativeLayout orgLayout;

    private View addLayout;

    private ImageView manageLayout;

    private DeptAdapter deptAdapter;

    /**
     * Built anew on each tap of the organization row; the department click listener dismisses
     * whichever instance is current.
     */
    private RecyclerPopupWindow orgPopup;

    /**
     * Written when a department is picked in the popup; the shown code reads it only for a log
     * line during reloads.
     */
    private String selectedDeptId;

    /**
     * 微应用中部门列表
     */
    private ArrayList<DeptVO> depts = new ArrayList<>();

    /**
     * 保存各部门的微应用
     */
    private Map<String, ArrayList<MicroAppVO>> microAppsByDept = new HashMap<>();

    /**
     * Starts as an empty DeptVO so the add and manage listeners can test getDeptId() for null and
     * open nothing before the first load.
     */
    private DeptVO currentDept = new DeptVO();

    /**
     * Chooses how a pull refresh behaves: after a good load the selected department is kept,
     * otherwise the first department is forced.
     */
    private boolean loadSucceeded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initViews must assign the widgets before initListeners attaches to
        // them, and initBanner starts the first load, which needs both.
        View view = inflater.inflate(R.layout.fragment_literary_federation, container, false);
        initViews(view);
        initListeners();
        initBanner();
        return view;
    }

    /**
     * 初始化各个控件的监听器
     */
    private void initListeners() {
        // The title bar's left area closes the host activity.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ptrLayout.setPtrHandler(new PtrHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // After a successful load the refresh keeps the current department (assignFirst
                // false); after a failure or before any success it selects the first one. Both
                // pass isOnlyDropdown true so the pull header, not the loading dialog, shows
                // progress.
                if (loadSucceeded) {
                    loadMicroApps(false, true);
                } else {
                    loadMicroApps(true, true);
                }

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                // Refresh is allowed only when the content cannot scroll further up, as decided by
                // PtrContentChecker.
                return PtrContentChecker.checkContentCanBePulledDown(ptrFrameLayout, content, header);
            }
        });

        orgLayout.setOnClickListener(this);
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the personal app center H5 page for the current department, passing the
                // user id and the department id as rootid; nothing happens until a load has
                // supplied a department with an id.
                if (currentDept != null && currentDept.getDeptId() != null) {
                    String url = ApiUrls.getImUrl() + "webim/mobile/personal/appcenter?username=" + UserConfigManager.getInstance().getUserId4() + "&rootid=" + currentDept.getDeptId().toString();
                    Intent intent = new Intent();
                    intent.putExtra("H5_URL", url);
                    intent.putExtra("H5_TITLE", "应用中心");
                    intent.putExtra("H5_TITLE_FIX_FLAG", true);
                    intent.putExtra("H5_RETURN_REFRESH_FLAG", true);
                    intent.putExtra("H5_COOKIEIM_FLAG", true);
                    ContactHelper.openH5App(getActivity(), intent);
                }

            }
        });

        manageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDept != null && currentDept.getDeptId() != null) {
                    // Same as the add button but opens the administrator app center; this button
                    // is visible only for departments flagged admin in showDept.
                    String url = ApiUrls.getImUrl() + "webim/mobile/appcenter?username=" + UserConfigManager.getInstance().getUserId4() + "&rootid=" + currentDept.getDeptId();
                    Intent intent = new Intent();
                    intent.putExtra("H5_URL", url);
                    intent.putExtra("H5_TITLE", "应用中心(管理员)");
                    intent.putExtra("H5_TITLE_FIX_FLAG", true);
                    intent.putExtra("H5_RETURN_REFRESH_FLAG", true);
                    intent.putExtra("H5_COOKIEIM_FLAG", true);
                    ContactHelper.openH5App(getActivity(), intent);
                }

            }
        });
    }

    /**
     * 初始化界面控件
     *
     * @param view
     */
    private void initViews(View view) {

        titleBar = (SnapTitleBar) view.findViewById(R.id.task_fragment_title_bar);
        // The title text comes from a string resource read through the host activity.
        titleBar.setTitle(getActivity().getResources().getString(R.string.tab_network_wenlian));

        taskLayout = (LinearLayout) view.findViewById(R.id.layout_task);
        noDataText = (TextView) view.findViewById(R.id.no_data_text);
        bannerView = (ImageCycleView) view.findViewById(R.id.banner_view);

        // 当前组织
        orgNameText = (TextView) view.findViewById(R.id.orgNameTextView);
        orgDropImage = (ImageView) view.findViewById(R.id.orgDropImageView);
        orgLayout = (RelativeLayout) view.findViewById(R.id.layoutOrg);

        ptrLayout = (PtrFrameLayout) view.findViewById(R.id.fragment_rotate_header_with_text_view_frame);
        // The header is registered both as the header view and as a UI handler so it follows the
        // pull state; setupHeader is called after both.
        LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        ptrLayout.setHeaderView(headerView);
        ptrLayout.addPtrUIHandler(headerView);
        ptrLayout.setupHeader();

        addLayout = view.findViewById(R.id.task_add_layout);
        manageLayout = (ImageView) view.findViewById(R.id.task_manage_layout);
        // The adapter shows the depts list that loadMicroApps fills, so the popup lists the
        // departments of the latest successful load.
        deptAdapter = new DeptAdapter(getActivity(), depts);
        deptAdapter.setOnDeptClickListener(new DeptAdapter.OnDeptClickListener() {
            @Override
            public void onDeptClick(DeptVO deptVO) {
                // 组织部门点击
                orgPopup.dismissPopup();
                // Picking a department updates the label and the selection, regroups its apps in
                // showDept, and redraws with refreshOrgViews(false) so the picked name is not
                // replaced by the first department's.
                orgNameText.setText(deptVO.getDeptName());
                selectedDeptId = deptVO.getDeptId();
                currentDept = deptVO;
                showDept(currentDept);
                refreshOrgViews(false);
            }
        });
    }

    // bannerView 相关开始
    private ArrayList<ImageItem> bannerItems = new ArrayList<ImageItem>();

    /**
     * These defaults are replaced in initBanner by the slide pictures from UserConfigManager; the
     * lifecycle methods check this array's length to decide whether the banner was populated and
     * should be paused or resumed.
     */
    private String[] bannerUrls = {
            "http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp0.png",
            "http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp1.png",
            "http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp21.png"
    };

    /**
     * Banner taps do nothing; each image is loaded through the shared ImageLoader instance with
     * the options the banner supplies.
     */
    private ImageCycleView.ImageCycleListener bannerListener = new ImageCycleView.ImageCycleListener() {
        @Override
        public void onImageClick(ImageItem imageItem, int position, View imageView) {
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView, DisplayImageOptions options) {
            ImageLoader.getInstance().displayImage(imageURL, imageView, options);
        }
    };

    /**
     * Each slide URL becomes an ImageItem titled by index, for example "top-->0" and "top-->1" for
     * two pictures. The banner gets data only when there is at least one picture. The first load
     * then runs with assignFirst true and the loading indicator shown.
     */
    private void initBanner() {
        bannerUrls = UserConfigManager.getInstance().getSlidePictures();
        if (bannerUrls.length > 0) {
            for (int i = 0; i < bannerUrls.length; i++) {
                ImageItem imageItem = new ImageItem();
                imageItem.setTitle("top-->" + i);
                imageItem.setImageUrl(bannerUrls[i]);
                bannerItems.add(imageItem);
            }
            bannerView.setData(bannerItems, bannerListener);
        }
        loadMicroApps(true, false);
    }

    /**
     * 微应用类型，与列表对应，主要是因为HashMap无序，增加列表保证位置相对固定
     */
    private List<String> types = new ArrayList<>();

    /**
     * 保存不同类型数据图标的列表 MAP <类型 , 列表>，左侧为微应用类型，右侧为此类型的微应用列表，如有10个类型、20个微应用，则MAP元素为10，列表总元素为20
     */
    private Map<String, List<SnapIconTextGridView.GridItem>> gridItemsByType = new HashMap<>();

    /**
     * Rebuilds gridItemsByType from scratch for one department and expects a non-null list, which
     * showDept supplies from microAppsByDept. Apps sharing a typeName go into one list in response
     * order. For example apps X and Y of type "Office" and Z of type "Media" give {"Office":[X,Y],
     * "Media":[Z]}.
     */
    private void groupMicroApps(ArrayList<MicroAppVO> microAppVOS) {
        gridItemsByType = new HashMap<>();
        for (final MicroAppVO microAppVO : microAppVOS) {
            String typeName = microAppVO.getTypeName();
            List<SnapIconTextGridView.GridItem> gridItems;
            if (gridItemsByType.get(typeName) == null) {
                gridItems = new ArrayList<>();
            } else {
                gridItems = gridItemsByType.get(typeName);
            }

            SnapIconTextGridView.GridItem gridItem = new SnapIconTextGridView.GridItem();
            // Every item is marked selected and clickable and uses view type 0 so the grid draws
            // it as a plain icon with text.
            gridItem.setSelected(true);
            gridItem.setText(microAppVO.getName());
            gridItem.setIcon(microAppVO.getLogoUrl());
            gridItem.setViewTypeOverride(Integer.valueOf(0));
            gridItem.setClickable(true);
            // The listener captures this loop's MicroAppVO, so each grid item opens its own app.
            gridItem.setClickListener(new SnapIconTextGridView.GridItem.ItemClickListener() {
                @Override
                public void onItemClick(View view, SnapIconTextGridView.GridItem item) {
                    String redirectUri = microAppVO.getRedirectUri();
                    // redirectUri holds the value already resolved in loadMicroApps. A fixed set
                    // of keywords opens native screens, and any other value is opened as an H5
                    // page with that URI as H5_URL.
                    if (redirectUri.equals("shequ")) {
                        // 社区
                        Intent intent = new Intent(getActivity(), CommunityActivity.class);
                        startActivity(intent);
                    } else if (redirectUri.equals("pan")) {
                        // 网盘
                        Intent intent = new Intent();
                        // The online disk starts at path id "0" with the app name from resources
                        // as the path name.
                        intent.putExtra(OnlineDiskUtils.currentPathId, "0");
                        intent.putExtra(OnlineDiskUtils.currentPathName, getString(R.string.appname_pan));
                        intent.setClass(getActivity(), OnlineDiskActivity.class);
                        startActivity(intent);
                    } else if (redirectUri.equals("mail")) {
                        // 邮件
                        startActivity(new Intent(getActivity(), MailMainActivity.class));
                    } else if (redirectUri.equals("audio-conference")) {//语音会议
                        Intent intent = new Intent();
                        // Voice and video conferences open the same activity and differ only in
                        // the "type" extra, "voice" or "video".
                        intent.putExtra("type", "voice");
                        intent.setClass(getActivity(), TeleconfrenceActivity.class);
                        startActivity(intent);
                    } else if (redirectUri.equals("video-conference")) {//视频会议
                        Intent intent = new Intent();
                        intent.putExtra("type", "video");
                        intent.setClass(getActivity(), TeleconfrenceActivity.class);
                        startActivity(intent);
                    } else if (redirectUri.equals("creategroup")) {//建群
                        // Group creation is started with both optional arguments null.
                        ContactHelper.startCreateGroup(getActivity(), null, null);
                    } else if (redirectUri.equals("feedback")) {//意见反馈
                        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                        startActivity(intent);
                    } else if (redirectUri.equals("invite")) {//意见邀约
                        startActivity(new Intent(getActivity(), InviteListActivity.class));
                    } else if (redirectUri.equals("project")) {//项目管理
                        startActivity(new Intent(getActivity(), ProjectListActivity.class));
                    } else if (redirectUri.equals("calendar")) {//备忘录
                        startActivity(new Intent(getActivity(), InviteCalenderActivity.class));
                    } else if (redirectUri.equals("profession_team")) {//专业分会
                        startActivity(new Intent(getActivity(), PrefessionalBranchListActivity.class));
                    } else if (redirectUri.equals("product")) {//产品咨询
                        startActivity(new Intent(getActivity(), ProductListActivity.class));
                    } else if (redirectUri.equals("quickQA")) {//快速问答
                        startActivity(new Intent(getActivity(), ExpertActivity.class));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("H5_URL", microAppVO.getRedirectUri());
                        ContactHelper.openH5App(getActivity(), intent);
                    }

                }
            });
            gridItems.add(gridItem);
            // Putting the list back on every pass is harmless: after the first app of a type it is
            // the same list object already in the map.
            gridItemsByType.put(typeName, gridItems);
        }

        // 确保types和栏目集合项是一一对应的且相同
        for (String type : types) {
            // types covers every department, while this map covers only the current one. Filling
            // missing types with empty lists lets refreshTypeViews call size() on every entry;
            // with the example above and types ["Office","Media","Tools"], "Tools" maps to an
            // empty list.
            List<SnapIconTextGridView.GridItem> gridItems = gridItemsByType.get(type) == null ? new ArrayList<SnapIconTextGridView.GridItem>() : gridItemsByType.get(type);
            gridItemsByType.put(type, gridItems);
        }
    }

    /**
     * 向任务界面添加分类和微应用
     */
    private void refreshTypeViews() {
        // Only the removal is guarded; the rest of the method expects taskLayout and noDataText to
        // have been set by initViews.
        if (taskLayout != null)
            taskLayout.removeAllViews();
        // No registered types, as after a failed or empty load, shows only the no-data text.
        if (types.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            for (String type : types) {
                // Each type gets its own inflated section, in the order of types, so the section
                // order stays fixed even though gridItemsByType is a HashMap.
                View view_task_list = getActivity().getLayoutInflater().inflate(R.layout.item_task_list, null);
                TextView tv_item_task_list_title = (TextView) view_task_list.findViewById(R.id.tv_item_task_list_title);
                SnapIconTextGridView sitgv_item_task_list = (SnapIconTextGridView) view_task_list.findViewById(R.id.sitgv_item_task_list);
                // loadImageUrl shows an icon through the shared ImageLoader, and loadImage cancels
                // any pending load for a view so it does not receive another item's image.
                sitgv_item_task_list.setImageLoader(new SnapIconTextGridView.ImageLoader() {
                    @Override
                    public void loadImageUrl(String imageUrl, ImageView targetView) {
                        ImageLoader.getInstance().displayImage(imageUrl, targetView);
                    }

                    @Override
                    public void loadImage(ImageView targetView) {
                        ImageLoader.getInstance().cancelDisplayTask(targetView);
                    }
                });
                tv_item_task_list_title.setText(type);
                sitgv_item_task_list.clearItems();
                // A type that the current department has no apps for keeps its section but hides
                // the title, so only the empty grid remains.
                if (gridItemsByType.get(type).size() == 0) {
                    tv_item_task_list_title.setVisibility(View.GONE);
                }
                // Items of app types that never entered types are never drawn, because sections
                // are built only from types.
                sitgv_item_task_list.addItems(gridItemsByType.get(type));
                sitgv_item_task_list.notifyDataChanged();

                // 添加间隔
                LinearLayout space = new LinearLayout(getActivity());
                // The spacer is 5 high with margins of 10 above and below, values given to
                // LayoutParams in pixels; it is added after each section.
                LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 5);
                spaceParam.setMargins(0, 10, 0, 10);
                space.setLayoutParams(spaceParam);
                space.setBackgroundColor(Color.TRANSPARENT);

                taskLayout.addView(view_task_list);
                taskLayout.addView(space);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner cycle is resumed only when there were slide pictures, matching the check in
        // initBanner.
        if (bannerUrls.length > 0) {
            bannerView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerUrls.length > 0) {
            bannerView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same length check as in onPause decides whether to stop the banner here.
        if (bannerUrls.length > 0) {
            bannerView.pause();
        }
    }

    /**
     * 显示当前组织微应用
     *
     * @param deptVO
     */
    private void showDept(DeptVO deptVO) {
        // Sets the add button from the department's personal flag and the manage button from its
        // admin flag, then regroups its apps. It does not redraw the sections; callers follow it
        // with refreshOrgViews.
        if (deptVO != null) {
            String deptId = deptVO.getDeptId();
            boolean isAdmin = deptVO.isAdmin();
            int addLayoutVisible = deptVO.isPersonalMicroApp() ? View.VISIBLE : View.GONE;
            int manageLayoutVisible = isAdmin ? View.VISIBLE : View.GONE;
            addLayout.setVisibility(addLayoutVisible);
            manageLayout.setVisibility(manageLayoutVisible);
            groupMicroApps(microAppsByDept.get(deptId));
        }
    }

    /**
     * 加载微应用
     *
     * @param assignFirst    是否指定选择第一项
     * @param isOnlyDropdown 为true时（下拉刷新）不显示加载提示
     */
    private void loadMicroApps(final boolean assignFirst, final boolean isOnlyDropdown) {
        // assignFirst forces the first department after parsing; isOnlyDropdown skips the loading
        // dialog for pull refreshes. Results are handled entirely in the callbacks.
        try {
            String microAppUrl = ApiUrls.getMobileUrl() + "microapp/list";
            if (!isOnlyDropdown)
                showLoading();
            try {
                // Callbacks update the views through runOnUiThread, so the redraw does not depend
                // on which thread calls them.
                ApiClient.getClient().request(getContext(), microAppUrl, null, new JsonResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        super.onFailure(e, errorResponse);

                        // Clearing loadSucceeded makes the next pull refresh select the first
                        // department again; existing lists are kept and redrawn as they are.
                        loadSucceeded = false;
                        refreshTypeViewsOnUi();
                        if (getActivity() != null)
                            ToastUtils.showToast(getActivity(), R.string.getdataunsuccess);
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        Log.e("snap_im_test", "" + response);

                        try {
                            // Only a "code" of "0" counts as success; any other code shows a toast
                            // and leaves the previous data and loadSucceeded unchanged.
                            if (StringUtils.isEqual(JsonUtils.getString(response, "code"), "0")) {
                                // These lists are cleared before parsing. An exception partway
                                // through makes the catch below clear them again and report the
                                // failure. depts is the list handed to
                                // deptAdapter.
                                depts.clear();
                                types.clear();
                                microAppsByDept.clear();
                                String userId = UserConfigManager.getInstance().getUserId4();
                                // A missing "result" array throws here and is handled by the catch
                                // below like any other parse error.
                                JSONArray result = response.getJSONArray("result");
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject department = result.getJSONObject(i);
                                    String deptId = JsonUtils.getString(department, "orgId");
                                    String deptName = JsonUtils.getString(department, "orgName");
                                    boolean isAdmin = JsonUtils.getBooleanOrDefault(department, "admin", false);
                                    boolean isPersonal = JsonUtils.getBooleanOrDefault(department, "personal", false);
                                    DeptVO deptVO = new DeptVO(deptId, deptName);
                                    deptVO.setIsAdmin(isAdmin);
                                    deptVO.setIsPersonalMicroApp(isPersonal);
                                    // Matching by id replaces the old selection with the freshly
                                    // parsed object, so admin and personal flags stay current
                                    // across reloads while the same department remains selected.
                                    if (StringUtils.isEqual(currentDept.getDeptId(), deptId)) {
                                        currentDept = deptVO;
                                    }
                                    depts.add(deptVO);
                                    JSONArray appList = JsonUtils.getJSONArray(department, "appList");

                                    ArrayList<MicroAppVO> microAppVOS = new ArrayList<>();
                                    if (appList != null) {
                                        for (int j = 0; j < appList.length(); j++) {
                                            JSONObject microApp = appList.getJSONObject(j);
                                            String appId = JsonUtils.getString(microApp, "appId");
                                            String name = JsonUtils.getString(microApp, "name");
                                            String introduction = JsonUtils.getString(microApp, "introduction");
                                            String redirectUri = JsonUtils.getString(microApp, "redirectUri");
                                            String typePriority = JsonUtils.getString(microApp, "typePriority");
                                            String typeName = JsonUtils.getString(microApp, "typeName");
                                            String ownState = JsonUtils.getString(microApp, "ownState");
                                            // The icon URL is built from the file server base and
                                            // the appId, not read from the response.
                                            String avatarUrl = ApiUrls.getFileServerUrl() + "avatar/user/" + appId + "/middle";
                                            // Placeholders in the redirect are filled in: with
                                            // user id "u1" and appId "42",
                                            // "page?u={USERID}&t={TOKEN}" becomes
                                            // "page?u=u1&t=42".
                                            String realRedirectUri = redirectUri.replace("{USERID}", userId).replace("{TOKEN}", appId);
                                            microAppVOS.add(new MicroAppVO(appId, name, introduction, avatarUrl, realRedirectUri, typePriority, typeName, ownState));
                                            // Only apps with a non-empty typePriority register
                                            // their typeName. types keeps first-seen order across
                                            // all departments and holds no duplicates.
                                            if (!TextUtils.isEmpty(typePriority)) {
                                                if (!types.contains(typeName)) {
                                                    types.add(typeName);
                                                }
                                            }
                                        }
                                    }
                                    // A department without an appList still gets an entry with an
                                    // empty list, so showDept and groupMicroApps find a list for
                                    // every listed department.
                                    microAppsByDept.put(deptId, microAppVOS);
                                }

                                if (depts.size() > 0) {
                                    // Shows the previously selected department's name. With
                                    // assignFirst, refreshOrgViews(true) replaces it with
                                    // the first department's name.
                                    orgNameText.setText(currentDept.getDeptName());

                                    // The first department is chosen when asked for or when the
                                    // previous selection is no longer in the response. For
                                    // example, a selected id "A" that is missing from a response
                                    // listing "B" and "C" falls back to "B".
                                    if (assignFirst || !microAppsByDept.containsKey(currentDept.getDeptId())) {
                                        currentDept = depts.get(0);
                                        showDept(currentDept);
                                        refreshOrgViews(true);
                                    } else {
                                        // The branch keeps the current department and redraws
                                        // without replacing its name on the label.
                                        Log.e("wm_task", "" + selectedDeptId);
                                        showDept(currentDept);
                                        refreshOrgViews(false);
                                    }
                                }
                                // Set only after parsing and selection completed without error.
                                loadSucceeded = true;
                            } else {
                                // A non-zero code only shows a toast; the views are not redrawn.
                                ToastUtils.showToast(getActivity(), R.string.getdataunsuccess);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure empties all three collections and redraws, leaving
                            // only the no-data text; loadSucceeded stays as it was.
                            depts.clear();
                            types.clear();
                            microAppsByDept.clear();
                            refreshTypeViewsOnUi();
                            if (getActivity() != null)
                                ToastUtils.showToast(getActivity(), R.string.getdataunsuccess);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The loading dialog is hidden only when this load showed it.
                        if (!isOnlyDropdown)
                            LiteraryFederationFragment.this.hideLoading();
                        // The pull header is always completed, whether or not the refresh started
                        // with a pull.
                        ptrLayout.refreshComplete();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Exceptions from the request call itself are caught and printed above, so this outer
            // handler only rethrows failures from building the URL or showing the loading dialog,
            // wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 在UI线程刷新分类视图
     */
    private void refreshTypeViewsOnUi() {
        // Skipped when the fragment is no longer attached, since there is no activity to post to.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTypeViews();
                }
            });
    }

    /**
     * 刷新当前组织微应用，isVisible为true时显示第一个组织的名称
     *
     * @param showFirstDept
     */
    private void refreshOrgViews(final boolean showFirstDept) {
        // With showFirstDept the label shows the first department's name and the drop arrow
        // appears; in both cases the type sections are rebuilt.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showFirstDept && depts != null && depts.size() > 0) {
                    orgNameText.setText(depts.get(0).getDeptName());
                    orgDropImage.setVisibility(View.VISIBLE);
                }

                refreshTypeViews();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutOrg:
                // The popup is 242 high for two or more departments, room for two rows, and 121
                // for one, so longer lists scroll inside it.
                int height = 242; // 两个条目的高度
                if (depts.size() <= 1) {
                    height = 121;
                }
                // The popup is 80 narrower than the organization row, dismisses on outside touch,
                // and gets a background drawable so that outside touch works.
                orgPopup = new RecyclerPopupWindow.Builder(getActivity())
                        .setLayoutManager((RecyclerView.LayoutManager) null)
                        .setAdapter(deptAdapter)
                        .setHeight(height)
                        .setWidth(orgLayout.getWidth() - 80)
                        .setOutsideTouchable(true)
                        .setBackground(new BitmapDrawable())
                        .setFocusable(true)
                        .build();

                // With no departments loaded the popup is built but never shown.
                if (depts != null && depts.size() > 0) {
                    orgPopup.showAtAnchor(orgLayout);
                }
                break;
            default:
                // Clicks from any other view that uses this listener show a placeholder dialog.
                ConfirmDialog.show(getActivity(), "任务模块正在努力开发中。。。");
                break;

        }

    }

    /**
     * The add and manage pages are opened with H5_RETURN_REFRESH_FLAG set; on this event the list
     * reloads with the loading dialog and keeps the current department if it is still listed.
     */
    @UIEventHandler(UIEventType.ReturnFromH5Center)
    public void eventOnReturnFromH5CenterMsg(UIEvent uiEvent) {
        loadMicroApps(false, false);
    }
}
