/*
 * Lets the user pick contacts, groups or recent chats and hands the picks to SelectHelper. Intent
 * flags set the mode. The forward flag, stored as multiSelectMode, lists recent chats and searches
 * contacts and groups on the server. The add-friend flag, stored as forwardMode, starts with no
 * list and turns contact rows into links to contact details. Other intents load friends from the
 * local database and the server into a letter-sectioned list. Single picks go straight to
 * SelectHelper.selectOne; multi-picks collect in the shared selectedItems list, drawn by the
 * bottom view, while selectedStateMap tracks checked contacts by user id.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.adapter.ContactSearchAdapter;
import com.neusoft.snap.adapter.RecentContactAdapter;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.department.MyDeptListActivity;
import com.neusoft.snap.activities.department.NewOrgMemberListActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.qrcode.QrcodeCaptureActivity;
import com.neusoft.snap.activities.search.SearchContactActivity;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyResponse;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyStateResponse;
import com.neusoft.snap.certify.WenLianCertifyActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.search.group.GroupSearchApi;
import com.neusoft.snap.search.group.GroupSearcher;
import com.neusoft.snap.search.group.SearchGroupActivity;
import com.neusoft.snap.search.group.SearchGroupAdapter;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ContactsComparator;
import com.neusoft.snap.utils.IntentHelper;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.permission.lib.core.PermissionHandler;
import com.permission.lib.core.Permissions;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * add choose or search members into group,dept etc.
 * 多人选择-从该界面打开部门和群组等集合的界面
 */
public class SelectMembersActivity extends NmafFragmentActivity implements View.OnClickListener, ContactSearchAdapter.SelectListener, RecentContactAdapter.OnItemActionListener, SearchGroupAdapter.GroupSelectListener {
  /**
   * Message code for "recent chats loaded" in MessageHandler; code 1 means "contacts loaded", so
   * the two values must stay distinct.
   */
  private static int RECENT_MSG_WHAT = 2;
  /**
   * Static flag shared by every instance: the save button does nothing while it is true, and
   * onCreate resets it to false so a flag left by an earlier instance does not block a new one.
   */
  public static boolean savingInProgress = false;
  /**
   * Id of the group being edited, taken from SelectHelper's current tag; group exit and
   * member-change events for any other group are ignored.
   */
  private String groupId;
  private boolean showScan;
  /**
   * When true, the department and group header entries open their lists without the certification
   * check, and message 1 no longer binds the loaded friend list.
   */
  private boolean selectDeptMode;
  private SnapTitleBar titleBar;
  private PtrClassicFrameLayout pullRefreshLayout;
  private PinnedHeaderListView contactsListView;
  private ContactsComparator contactComparator;
  private SideBar sideBar;
  private MemberListAdapter memberAdapter;
  /**
   * Grid indexed [section][offset within section]; a true cell draws the row as an excluded
   * member, greyed and without click handlers. Each new MemberListAdapter reallocates it as
   * sections × total contacts, so any offset within a section fits.
   */
  private boolean[][] checkedMatrix;
  private SearchEditText searchEditText;
  private TextView noMemberView;
  private ListView recentListView;
  private RecentContactAdapter recentAdapter;
  private SearchGroupAdapter groupSearchAdapter;
  private ContactSearchAdapter contactSearchAdapter;
  private View headerView;
  private View scanView;
  /**
   * Full friend list for the sectioned view, filled by the database load or the server load and
   * sorted with contactComparator.
   */
  private List<ContactsInfoVO> allContacts = new ArrayList<>();
  /**
   * Section headers in display order: sorted letters followed by "#" as the last entry; rebuilt by
   * buildSectionLetters whenever an adapter is built or the side bar is touched.
   */
  private String[] sectionLetters = new String[0];
  /**
   * Current multi-pick selection; passed to child screens as "mySelectUserVOs" and replaced by the
   * list they return in onActivityResult.
   */
  private ArrayList<SelectBaseVO> selectedItems = new ArrayList<>();
  /**
   * Maps userId to checked state for the sectioned list; a missing or false entry draws the dark
   * box and true draws the green one.
   */
  private HashMap<String, Boolean> selectedStateMap = new HashMap<>();
  /**
   * Set when the contact search fails or finds nothing; updateEmptyView shows the empty text only
   * if the group search has failed as well.
   */
  private boolean contactSearchFailed = false;
  private boolean groupSearchFailed = false;
  private List<RecentChatVO> recentChats = new ArrayList<>();
  private Handler messageHandler;
  /**
   * Starts true; in forward mode the right title button turns it off to show checkboxes, and the
   * left button turns it back on and clears the selection.
   */
  private boolean singleMode = true;
  /**
   * 当前列表显示的联系人（全部联系人或搜索结果）
   */
  private List<ContactsInfoVO> searchResults = new ArrayList<>();

  private int deptCount = 0;
  private int userType = 0;
  private boolean hasOuters = false;
  private boolean forwardMode = false;
  private boolean multiSelectMode = false;
  private boolean contactsEnabled = true;
  private boolean imGroupOnly = false;
  /**
   * Keyword of the latest search; pull-to-refresh reuses it to fetch the next page, and the "more"
   * rows pass it to the search screens.
   */
  private String searchKeyword;
  /**
   * True while a pull-to-refresh page is loading, so its results are appended; every new keyword
   * resets it so results replace the old ones.
   */
  private boolean loadingMore = false;
  /**
   * Cleared when a page returns fewer rows than Constant.DEFAULT_PAGE_SIZE; pull-to-refresh is
   * offered only while it is true.
   */
  private boolean hasMoreResults = true;
  /**
   * True while server results for a non-empty keyword are shown; paging by pull applies only then.
   */
  private boolean searchActive = false;
  /**
   * Next server page to request; reset to 1 by each new keyword and incremented after each
   * accepted response.
   */
  private int pageIndex = 1;
  /**
   * First visible row reported by the scroll listener, -1 until the list scrolls; used to restore
   * the position after a page is appended.
   */
  private int scrollFirstVisible = -1;
  private View searchContactLayout;
  private RelativeLayout moreContactsLayout;
  private ListView contactSearchListView;
  private TextView searchContactTip;
  private List<ContactsInfoVO> contactSearchResults = new ArrayList<>();
  private View searchGroupLayout;
  private ListView searchGroupListView;
  private View moreGroupLayout;
  private TextView groupTip;
  private List<TalkGroupVO> groupSearchResults = new ArrayList<>();
  private View searchLayout;
  /**
   * Read lazily from the "myExcludeUserIds" extra by getExcludeUserIds; null means it has not been
   * read yet.
   */
  private ArrayList<String> excludeUserIds = null;
  /**
   * Preselected user ids; getSelectedUserIds reads the "mySelectUserIds" extra only when this
   * field is null.
   */
  private List<String> selectedUserIds = new ArrayList<>();
  SelectMembersBottomView bottomView;

  /**
   * Mode flags are read before initViews, which branches on them. Listeners are attached after the
   * views exist, and the sectioned adapter is bound before any load because searchMembers checks
   * memberAdapter and MessageHandler replaces it. The first load depends on mode: recent chats in
   * forward mode, database and server friends in other modes except add-friend mode, which starts
   * empty.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    savingInProgress = false;
    Intent intent = getIntent();
    // forwardMode holds the add-friend flag and multiSelectMode the forward flag; every later
    // branch in this class tests these two fields.
    forwardMode = SelectHelper.isAddFriendMode(intent);
    multiSelectMode = SelectHelper.isForwardMode(intent);

    setContentView(R.layout.activity_select_members);
    SelectHelper.pushActivity(this);

    // Created on the main thread, so runnables and messages sent to it from loader threads run on
    // the UI thread.
    messageHandler = new MessageHandler(this);


    contactComparator = new ContactsComparator();
    initViews();
    initListeners();

    memberAdapter = new MemberListAdapter(this, allContacts);
    contactsListView.setAdapter(memberAdapter);
    // Draws the initial selection; every later change to selectedItems calls setMembers again to
    // redraw.
    bottomView.setMembers(selectedItems);

    if (multiSelectMode) {
      loadRecentChatsFromDb();
    } else if (!forwardMode) {
      loadContactsFromDb();
      loadFriendsFromServer();
    }

    // A non-blank tag becomes groupId, which the group event handlers compare against.
    if (StringUtils.isNotBlank(SelectHelper.getCurrentTag())) {
      groupId = SelectHelper.getCurrentTag();
    }

    // Both flags stay false when their extras are absent; the scan row sits in the list header, so
    // it can only be toggled after initViews has inflated that header.
    if (intent.hasExtra("SCAN_BUNDLE_KEY")) {
      showScan = intent.getBooleanExtra("SCAN_BUNDLE_KEY", false);
    }
    int scanVisibility = showScan ? View.VISIBLE : View.GONE;
    scanView.setVisibility(scanVisibility);
    if (intent.hasExtra("IS_SELECT_DEPT_KEY")) {
      selectDeptMode = intent.getBooleanExtra("IS_SELECT_DEPT_KEY", false);
    }
  }

  /**
   * Never returns null: falls back to the intent extra and then to an empty list, caching the
   * result in the field so later calls share the same list.
   */
  public List<String> getSelectedUserIds() {
    if (selectedUserIds == null) {
      selectedUserIds = getIntent().getStringArrayListExtra("mySelectUserIds");
    }
    if (selectedUserIds == null) {
      selectedUserIds = new ArrayList<String>();
    }
    return selectedUserIds;
  }

  /**
   * Same lazy pattern for ids that are already members; the first call reads the extra, and later
   * calls reuse the cached list, which getItemView scans for every row drawn.
   */
  public ArrayList<String> getExcludeUserIds() {
    if (excludeUserIds == null) {
      excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
    }
    if (excludeUserIds == null) {
      excludeUserIds = new ArrayList<String>();
    }
    return excludeUserIds;
  }


  /**
   * 当前成员所在的群是否被解散
   * @param um
   */
  @UIEventHandler(UIEventType.GroupExitMsg)
  public void eventOnGroupExit(UIEvent um) {
    // Reacts only when the event's groupId equals the group being edited; TextUtils.equals treats
    // two nulls as equal, so with no current tag an event without a groupId still shows the
    // dialog.
    String groupExitReasonMsg = (String) um.getData("group_exit_reason_msg");
    String currentGroupId = (String) um.getData("groupId");
    if (TextUtils.equals(currentGroupId, groupId)) {
      showGroupChangeInfoDialog(groupExitReasonMsg);
    }
  }

  @UIEventHandler(UIEventType.GroupMemChangeMsg)
  public void eventOnGroupMemChange(UIEvent um) {
    // Same group filter as the exit handler, but it shows a fixed member-changed message instead
    // of the server's reason.
    String currentGroupId = (String) um.getData("groupId");
    if (TextUtils.equals(currentGroupId, groupId)) {
      showGroupChangeInfoDialog(getString(R.string.title_group_member_changed));
    }
  }


  /**
   * Title text comes from the "myTitle" extra; null leaves the layout's default title in place.
   */
  String getTitleText() {
    Intent intent = getIntent();
    return intent.getStringExtra("myTitle");
  }

  /**
   * Binds views and decides which header entries appear. It must run after the mode flags are set.
   * The header view is inflated once and added to the lists; showSearchResults removes it while a
   * search is shown and adds it back afterwards.
   */
  private void initViews() {

    titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
    String titleText = getTitleText();
    if (titleText != null) {
      titleBar.setTitle(titleText);
    }
    pullRefreshLayout = (PtrClassicFrameLayout) findViewById(R.id.select_ptr_layout);
    contactsListView = (PinnedHeaderListView) findViewById(R.id.addgroupmember_list);
    recentListView = (ListView) findViewById(R.id.recent_list);
    searchEditText = (SearchEditText) findViewById(R.id.addgroupmem_filter_edit);
    sideBar = (SideBar) findViewById(R.id.sidrbar);
    bottomView = (SelectMembersBottomView)findViewById(R.id.selectMembersBottom);
    if (selectedItems != null && selectedItems.size() > 0) {
      bottomView.setMembers(selectedItems);
    }
    noMemberView = (TextView) findViewById(R.id.title_layout_no_groupmember);
    searchLayout = findViewById(R.id.forward_search_layout);
    headerView = LayoutInflater.from(getActivity()).inflate(R.layout.select_members_listview_head, null);
    scanView = headerView.findViewById(R.id.select_scan);

    View ll_contact_tip = headerView.findViewById(R.id.contact_tip);
    View layoutDept = headerView.findViewById(R.id.ll_dept);
    layoutDept.setOnClickListener(this);
    View layoutGroup = headerView.findViewById(R.id.ll_group);
    layoutGroup.setOnClickListener(this);
    View layoutExternal = headerView.findViewById(R.id.ll_external);
    layoutExternal.setOnClickListener(this);
    View layoutContact = headerView.findViewById(R.id.ll_contact);
    layoutContact.setOnClickListener(this);
    View spLineDept = headerView.findViewById(R.id.spliter_line_dept);
    View spLineGroup = headerView.findViewById(R.id.spliter_line_group);
    View layoutFriend = headerView.findViewById(R.id.ll_friend);
    View recent_tip = headerView.findViewById(R.id.recent_tip);
    layoutFriend.setOnClickListener(this);
    TextView externalName = (TextView) headerView.findViewById(R.id.ll_external_name);
    // These user settings drive the entry matrix below. Organization display off, or
    // friend-chat-only outside add-friend mode, hides every entry; user type 1 sees only the
    // contact entry; other users see departments, plus the external entry when they have outer
    // contacts. The group entry is hidden in every branch.
    userType = UserConfigManager.getInstance().getCurrentUser().getType();
    hasOuters = UserConfigManager.getInstance().getCurrentUser().isHasOuters();
    contactsEnabled = UserConfigManager.getInstance().isDisplayOrganization();
    imGroupOnly = UserConfigManager.getInstance().isFriendChatOnly();
    if (contactsEnabled) {
      if (imGroupOnly && !forwardMode) {//just show friends
        ll_contact_tip.setVisibility(View.GONE);
        layoutDept.setVisibility(View.GONE);
        layoutGroup.setVisibility(View.GONE);
        layoutExternal.setVisibility(View.GONE);
        layoutContact.setVisibility(View.GONE);
        spLineDept.setVisibility(View.GONE);
        spLineGroup.setVisibility(View.GONE);
      } else {//enable organization
        if (userType == 1) {
          layoutDept.setVisibility(View.GONE);
          layoutGroup.setVisibility(View.GONE);
          layoutExternal.setVisibility(View.GONE);
          layoutContact.setVisibility(View.VISIBLE);
          spLineDept.setVisibility(View.GONE);
          spLineGroup.setVisibility(View.GONE);
        } else {
          if (hasOuters) {
            layoutDept.setVisibility(View.VISIBLE);
            layoutGroup.setVisibility(View.GONE);
            layoutExternal.setVisibility(View.VISIBLE);
            layoutContact.setVisibility(View.GONE);
          } else {
            layoutDept.setVisibility(View.VISIBLE);
            layoutGroup.setVisibility(View.GONE);
            layoutExternal.setVisibility(View.GONE);
            layoutContact.setVisibility(View.GONE);
            spLineGroup.setVisibility(View.GONE);
          }
        }
      }
    } else {
      ll_contact_tip.setVisibility(View.GONE);
      layoutDept.setVisibility(View.GONE);
      layoutGroup.setVisibility(View.GONE);
      layoutExternal.setVisibility(View.GONE);
      layoutContact.setVisibility(View.GONE);
      spLineDept.setVisibility(View.GONE);
      spLineGroup.setVisibility(View.GONE);
    }

    // Forward mode uses the recent-chat list with the header and a "multi select" title button,
    // and binds the contact and group search panels; the other modes use the sectioned list with
    // pull-to-refresh.
    if (multiSelectMode) {
      recentListView.setVisibility(View.VISIBLE);
      pullRefreshLayout.setVisibility(View.GONE);
      contactsListView.setVisibility(View.GONE);
      layoutFriend.setVisibility(View.VISIBLE);
      recentListView.addHeaderView(headerView);

      titleBar.setRightLayoutText(getActivity().getString(R.string.multi_select));
      sideBar.setVisibility(View.GONE);

      searchContactLayout = findViewById(R.id.search_contact_layout);
      contactSearchListView = (ListView) findViewById(R.id.im_search_contact_listview);
      moreContactsLayout = (RelativeLayout) findViewById(R.id.im_search_more_contacts_rl);
      searchContactTip = (TextView) findViewById(R.id.contact_tip);
      moreContactsLayout.setOnClickListener(this);
      // Both search adapters are created here; initListeners attaches their selection callbacks to
      // this activity afterwards.
      contactSearchAdapter = new ContactSearchAdapter(getActivity(), true);
      contactSearchListView.setAdapter(contactSearchAdapter);

      searchGroupLayout = findViewById(R.id.search_group_layout);
      searchGroupListView = (ListView) findViewById(R.id.im_search_group_listview);
      moreGroupLayout = findViewById(R.id.im_search_more_group_rl);
      groupTip = (TextView) findViewById(R.id.group_tip);
      moreGroupLayout.setOnClickListener(this);
      groupSearchAdapter = new SearchGroupAdapter(getActivity(), true);
      searchGroupListView.setAdapter(groupSearchAdapter);
    } else {
      recentListView.setVisibility(View.GONE);
      pullRefreshLayout.setVisibility(View.VISIBLE);
      contactsListView.setVisibility(View.VISIBLE);
      layoutFriend.setVisibility(View.GONE);
      recent_tip.setVisibility(View.GONE);
    }

    layoutGroup.setOnClickListener(this);
    contactsListView.addHeaderView(headerView);

  }

  /**
   * Turns a recent-chat row into a selectable item: "user" rows become a ContactsInfoVO keyed by
   * the target id, and every other type becomes a TalkGroupVO. Single mode hands the item to
   * SelectHelper.selectOne; otherwise it is added to or removed from selectedItems, where removing
   * a newly built object depends on the VO's equals.
   */
  @Override
  public void onItemAction(RecentChatVO recentChatVO, boolean selected, boolean single) {
    if (recentChatVO != null) {
      if (TextUtils.equals(recentChatVO.getMsgType(), "user")) {
        ContactsInfoVO vo = new ContactsInfoVO();
        vo.setTargetId(recentChatVO.getTargetId());
        vo.setUserId(recentChatVO.getTargetId());
        vo.setUserName(recentChatVO.getTargetName());
        vo.setTargetName(recentChatVO.getTargetName());
        vo.setTargetType(recentChatVO.getMsgType());
        vo.setAvatarUrl(ApiUrls.getMiddleAvatarUrl(recentChatVO.getTargetId()));
        if (single) {
          SelectHelper.selectOne(vo);
        } else {
          if (selected) {
            selectedItems.add(vo);
          } else {
            selectedItems.remove(vo);
          }
        }
      } else {
        TalkGroupVO group = new TalkGroupVO();
        group.setTargetId(recentChatVO.getTargetId());
        group.setTargetName(recentChatVO.getTargetName());
        // Group type "3" for "teamGroup" rows and "1" for any other non-user type.
        group.setType(TextUtils.equals(recentChatVO.getMsgType(), "teamGroup") ? "3" : "1");
        // Uses the chat's own avatar id when present, and otherwise the discussion-group avatar
        // built from its discussion group id.
        group.setAvatarUrl(StringUtils.isNotBlank(recentChatVO.getAvatar()) ? ApiUrls.getMiddleAvatarUrl(recentChatVO.getAvatar()) : ApiUrls.getDiscussionGroupAvatarUrl(recentChatVO.getDiscussionGroupId()));
        if (single) {
          SelectHelper.selectOne(group);
        } else {
          if (selected) {
            selectedItems.add(group);
          } else {
            selectedItems.remove(group);
          }
        }
      }
      bottomView.setMembers(selectedItems);
    }
  }

  /**
   * Same single/multi split for group search rows; rows that are not addable are ignored entirely,
   * including the bottom-view redraw.
   */
  @Override
  public void onGroupSelectChanged(TalkGroupVO group, boolean selected, boolean addable, boolean single) {
    if (group != null && addable) {
      if (single) {
        SelectHelper.selectOne(group);
      } else {
        if (selected) {
          selectedItems.add(group);
        } else {
          selectedItems.remove(group);
        }
      }
      bottomView.setMembers(selectedItems);
    }
  }

  /**
   * Contact search callback. In single mode, picking the logged-in user (compared with getUserId4)
   * only shows a toast and selects nothing; multi mode makes no such check.
   */
  @Override
  public void onItemChecked(ContactsInfoVO user, boolean selected, boolean addable, boolean singleMode) {
    if (user != null && addable) {
      if (singleMode) {
        if (TextUtils.equals(user.getUserId(), UserConfigManager.getInstance().getUserId4())) {
          ToastUtils.showToast(getActivity(), getResources().getString(R.string.can_not_forward_to_self));
          return;
        }
        SelectHelper.selectOne(user);
      } else {
        if (selected) {
          selectedItems.add(user);
        } else {
          selectedItems.remove(user);
        }
      }
      bottomView.setMembers(selectedItems);
    }
  }

  /**
   * Wires pull-to-refresh, scrolling, title buttons, save, chip removal, the side bar and the
   * search box. It must run after initViews because every listener here uses views created there.
   */
  private void initListeners() {
    scanView.setOnClickListener(this);
    //ptr refresh
    pullRefreshLayout.setLastUpdateTimeRelateObject(this);
    final LoadingHeaderView header = new LoadingHeaderView(getActivity());
    pullRefreshLayout.setHeaderView(header);
    pullRefreshLayout.addPtrUIHandler(header);
    LoadingHeaderView footer = new LoadingHeaderView(getActivity());
    pullRefreshLayout.setFooterView(footer);
    //allow pull to refresh when searching
    pullRefreshLayout.setPtrHandler(new PtrHandler() {
      @Override
      public void onRefreshBegin(final PtrFrameLayout frame) {
        // The pull gesture loads the next page rather than reloading: loadingMore makes the
        // response append to searchResults, and pageIndex already points past the last page
        // received.
        loadingMore = true;
        searchMembers(searchKeyword, pageIndex);
      }

      @Override
      public void onLoadMore(PtrFrameLayout frame) {
      }

      @Override
      public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
        // A pull is possible only while keyword results are shown and the last page was full; the
        // contacts list is passed in place of the given content view.
        return super.checkCanDoRefresh(frame, contactsListView, header) && hasMoreResults && searchActive;
      }

      @Override
      public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View header) {
        // Loading more from the bottom is disabled; paging goes through the pull gesture only.
        return false;
      }
    });
    contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recorded so showSearchResults can restore the scroll position after appending a page and
        // replacing the adapter.
        scrollFirstVisible = firstVisibleItem;
      }
    });
    titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Outside forward mode, or when multi-pick is not active, the left button cancels the
        // screen. Otherwise it leaves multi-pick: it restores the back icon and the right button,
        // empties selectedItems and resets the checkboxes in all three adapters.
        if (!multiSelectMode || singleMode) {
          cancelAndFinish();
          return;
        }
        singleMode = true;
        titleBar.hideLeftText();
        titleBar.setLeftLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_im, null));
        titleBar.showRightLayout();
        selectedItems.clear();

        bottomView.setMembers(selectedItems);
        if (recentAdapter != null) {
          recentAdapter.setHideCheckbox(true);
          recentAdapter.initSelection();
        }
        if (groupSearchAdapter != null) {
          groupSearchAdapter.setReadOnly(true);
          groupSearchAdapter.deselectAll();
        }
        if (contactSearchAdapter != null) {
          contactSearchAdapter.setDetailMode(true);
          contactSearchAdapter.resetChecks();
        }
      }
    });

    titleBar.setRightLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Acts only in forward mode, and only once the recent-chat adapter exists. It switches to
        // multi-pick by showing checkboxes, hiding itself and turning the left button into
        // "cancel".
        if (multiSelectMode) {
          if (recentListView == null || recentAdapter == null) {
            return;
          }
          singleMode = false;
          recentAdapter.setHideCheckbox(false);
          titleBar.hideRightLayout();
          titleBar.setLeftLayoutText(getActivity().getString(R.string.cancel));
          if (groupSearchAdapter != null) {
            groupSearchAdapter.setReadOnly(false);
          }
          if (contactSearchAdapter != null) {
            contactSearchAdapter.setDetailMode(false);
          }
        }
      }
    });


    bottomView.setSaveButtonOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Ignored while the static flag is true; otherwise SelectHelper.confirmSelection receives
        // the current list and the bottom view.
        if (!savingInProgress) {
          SelectHelper.confirmSelection(getActivity(), selectedItems, bottomView);
        }
      }
    });

    // The search adapters exist only in forward mode, so their callbacks are attached only then.
    if (multiSelectMode) {
      groupSearchAdapter.setGroupSelectListener(this);
      contactSearchAdapter.setListener(this);
    }
    // Tapping a chip in the bottom view removes that pick. The item is read before removal so it
    // can be unchecked in each adapter and in selectedStateMap; the sectioned list is then redrawn
    // and the item removed.
    StretchedListView.OnItemClickListener selecteItemListener = new StretchedListView.OnItemClickListener() {
      @Override
      public void onItemClick(StretchedListView stretchedListView, View view, int position, long id) {
        SelectBaseVO vo = selectedItems.get(position);
        if (multiSelectMode) {
          if (recentAdapter != null) {
            recentAdapter.deselect(vo);
          }
          if (groupSearchAdapter != null) {
            groupSearchAdapter.deselect(vo);
          }
          if (contactSearchAdapter != null) {
            contactSearchAdapter.deselect(vo);
          }
        }
        // Contacts are unchecked by userId and other items by targetId.
        if (vo instanceof ContactsInfoVO) {
          selectedStateMap.put(((ContactsInfoVO) vo).getUserId(), false);
        } else {
          selectedStateMap.put(vo.getTargetId(), false);
        }
        memberAdapter.notifyDataSetChanged();
        selectedItems.remove(selectedItems.get(position));
        bottomView.setMembers(selectedItems);
      }
    };

    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
      @Override
      public void onTouchingLetterChanged(String s) {
        // Rebuilds sectionLetters from searchResults, finds the touched letter, and jumps to its
        // header by adding up the rows of the earlier sections plus one header row each. Example:
        // with A holding 2 contacts and B holding 3, touching C selects position (2+1)+(3+1) = 7.
        // A letter with no section does nothing.
        if (null != memberAdapter) {
          buildSectionLetters(searchResults);
          boolean titleSearchFlag = false;
          int titlePostion = 0;
          for (int i = 0; i < sectionLetters.length; i++) {
            if (s.equals(sectionLetters[i])) {
              titleSearchFlag = true;
              titlePostion = i;
            }
          }
          int sectionCount = 0;
          for (int i = 0; i < titlePostion; i++) {
            sectionCount = sectionCount + memberAdapter.getItemCountInSection(i) + 1;
          }
          if (titleSearchFlag) {
            contactsListView.setSelection(sectionCount);
          }
        }

      }
    });

    /**
     * search
     */
    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Search key on the keyboard: hides the keyboard, resets paging and searches for the
        // trimmed text. A blank keyword restores the full local list and hides the forward-mode
        // search panel.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          pageIndex = 1;
          loadingMore = false;
          hasMoreResults = true;
          searchKeyword = searchEditText.getText().toString().trim();
          if (!TextUtils.isEmpty(searchKeyword)) {
            if (multiSelectMode) {
              searchLayout.setVisibility(View.VISIBLE);
            }
            searchMembers(searchKeyword, pageIndex);
          } else {
            if (multiSelectMode) {
              searchLayout.setVisibility(View.GONE);
            }
            noMemberView.setVisibility(View.GONE);
            searchMembers("", pageIndex);
          }
          return true;
        }
        return false;
      }
    });
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change starts a new search from page 1 with the untrimmed text, so each
        // non-empty change sends a request. Responses for older text are dropped in searchMembers
        // because their keyword no longer matches the box.
        pageIndex = 1;
        loadingMore = false;
        hasMoreResults = true;
        searchKeyword = s.toString();
        if (!TextUtils.isEmpty(s)) {
          if (multiSelectMode) {
            searchLayout.setVisibility(View.VISIBLE);
          }
          searchMembers(searchKeyword, pageIndex);
        } else {
          if (multiSelectMode) {
            searchLayout.setVisibility(View.GONE);
          }
          noMemberView.setVisibility(View.GONE);
          searchMembers("", pageIndex);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    bottomView.setOnItemClickListener(selecteItemListener);
  }

  /**
   * Reads friends from the local database on a new thread. The runnable and the message go to the
   * same handler in that order, so the contacts are in allContacts before message 1 binds the
   * adapter.
   */
  private void loadContactsFromDb() {
    if (allContacts.size() > 0) {
      allContacts.clear();
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        final List<ContactsInfoVO> dbContacts = SnapDBManager.getInstance(getActivity().getApplicationContext()).getFriends();
        messageHandler.post(new Runnable() {
          @Override
          public void run() {
            // A friend list already loaded from the server is kept.
            if (allContacts.isEmpty()) {
              allContacts.addAll(dbContacts);
              preselectMembers();
            }
          }
        });
        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * 从本地的db中load最近的联系人
   */
  private void loadRecentChatsFromDb() {
    // Queries recent chats on a new thread, replaces the field there, and then sends
    // RECENT_MSG_WHAT so the adapter is bound on the main thread.
    if (recentChats.size() > 0) {
      recentChats.clear();
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        recentChats = SnapDBManager.getInstance(getApplicationContext()).getRecentChats();
        Message msg = new Message();
        msg.what = RECENT_MSG_WHAT;
        messageHandler.sendMessage(msg);
      }
    }).start();
  }


  /**
   * 从服务器获取好友列表
   */
  private void loadFriendsFromServer() {
    // Fetches all friends of the logged-in user; any code other than "0" leaves the current list
    // unchanged.
    RequestParams params = new RequestParams();
    params.put("userId", UserConfigManager.getInstance().getUserId4());
    ApiClient.getWithTenant(ApiUrls.getFriendAllUrl(), params, new JsonResponseHandler() {
      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        super.onSuccess(statusCode, response);
        try {
          String code = response.getString("code");
          String msgText = response.getString("msg");
          if (!"0".equals(code)) {
            return;
          }
          List<ContactsInfoVO> contacts = new ArrayList<>();
          JSONArray friends = JsonUtils.getJSONArray(response, "friends");
          for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.getJSONObject(i);
            ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
            String userId = JsonUtils.getString(friend, "userId");
            String userName = JsonUtils.getString(friend, "userName");
            String relation = JsonUtils.getString(friend, "relation");
            String key = "";
            if (StringUtils.isNotBlank(userName)) {
              // The sort letter is the first character of PinyinUtils.toPinyin(userName),
              // upper-cased, and anything outside A to Z is filed under "#". Example: converted
              // text starting "wang" gives "W", text starting "3" gives "#", and a blank name
              // keeps the empty key and also lands in "#".
              key = PinyinUtils.toPinyin(userName).substring(0, 1).toUpperCase();
            }
            if (key.matches("[A-Z]")) {
              contactsInfoVO.setSortLetters(key.toUpperCase());
            } else {
              contactsInfoVO.setSortLetters("#");
            }
            contactsInfoVO.setUserId(userId);
            contactsInfoVO.setUserName(userName);
            contactsInfoVO.setRelation(relation);
            contactsInfoVO.setVp(JsonUtils.getIntOrDefault(friend, "vp", 0));
            contactsInfoVO.setGender(JsonUtils.getString(friend, "gender"));

            String deptInfos = JsonUtils.getString(friend, "deptInfos");
            // Falls back to "outerDepts" when "deptInfos" is empty.
            if (TextUtils.isEmpty(deptInfos)) {
              deptInfos = JsonUtils.getString(friend, "outerDepts");
            }
            contactsInfoVO.setDeptInfos(deptInfos);

            contactsInfoVO.setPos(JsonUtils.getString(friend, "pos"));
            contactsInfoVO.setTelephone(JsonUtils.getString(friend, "telephone"));
            contactsInfoVO.setMobilephone(JsonUtils.getString(friend, "mobilephone"));
            contactsInfoVO.setEmail(JsonUtils.getString(friend, "email"));
            contactsInfoVO.setWorkPlace(JsonUtils.getString(friend, "workPlace"));
            contactsInfoVO.setBirthday(JsonUtils.getString(friend, "birthday"));
            contactsInfoVO.setType(JsonUtils.getIntOrDefault(friend, "type", 0));
            contactsInfoVO.setStaffId(JsonUtils.getString(friend, "staffId"));
            contactsInfoVO.setHasOuters(JsonUtils.getBooleanOrDefault(friend, "hasOuters", false));
            contactsInfoVO.setRegion(JsonUtils.getString(friend, "region"));
            contactsInfoVO.setAddress(JsonUtils.getString(friend, "address"));
            contactsInfoVO.setFax(JsonUtils.getString(friend, "fax"));
            contactsInfoVO.setIntroduce(JsonUtils.getString(friend, "introduce"));
            contactsInfoVO.setStarFriend(JsonUtils.getBooleanOrDefault(friend, "starFriend", false));
            contactsInfoVO.setAdminState(JsonUtils.getBooleanOrDefault(friend, "adminState", false));
            contacts.add(contactsInfoVO);
          }
          // The server list replaces whatever the database load put in allContacts; searchResults
          // is refreshed too, because the side bar and empty-keyword searches read from it.
          allContacts.clear();
          allContacts.addAll(contacts);
          searchResults.clear();
          searchResults.addAll(allContacts);
          // Section letters depend only on which letters occur, so building them before the sort
          // gives the same result.
          buildSectionLetters(allContacts);
          // 排序
          Collections.sort(allContacts, contactComparator);
          // Marks the preselected ids; message 1 then sorts again and binds a new adapter on the
          // main thread.
          preselectMembers();
          bottomView.refreshBottomView();
          Message msg = new Message();
          msg.what = 1;
          messageHandler.sendMessage(msg);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * For each preselected id, adds the first contact with that userId to selectedItems and marks it
   * checked. Ids with no loaded contact are skipped, and nothing happens until contacts are
   * loaded.
   */
  private void preselectMembers() {
    List<String> userIds = getSelectedUserIds();
    if (allContacts != null && allContacts.size() > 0 && userIds != null && userIds.size() > 0) {
      for (int i = 0; i < userIds.size(); i++) {
        for (ContactsInfoVO contactsInfoVO : allContacts) {
          if (contactsInfoVO.getUserId().equals(userIds.get(i))) {
            selectedItems.add(contactsInfoVO);
            selectedStateMap.put(contactsInfoVO.getUserId(), true);
            break;
          }
        }
      }
    }
  }

  /**
   * Runs its work on the UI thread so callers on any thread can use it. An empty keyword puts the
   * header back and marks the search inactive; a keyword removes the header from both lists.
   * Forward mode then switches between recent chats and the contact search panel; other modes bind
   * a new sectioned adapter over the results.
   */
  public void showSearchResults(final String keyword, final List<ContactsInfoVO> results) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (TextUtils.isEmpty(keyword)) {
          searchActive = false;

          if (multiSelectMode) {
            // The header count check keeps the header from being added twice when the keyword is
            // cleared again.
            if (recentListView.getHeaderViewsCount() == 0) {
              recentListView.addHeaderView(headerView);
            }
          } else {
            if (contactsListView.getHeaderViewsCount() == 0) {
              contactsListView.addHeaderView(headerView);
            }
          }
        } else {
          searchActive = true;
          if (contactsListView.getHeaderViewsCount() > 0) {
            contactsListView.removeHeaderView(headerView);
          }
          if (recentListView.getHeaderViewsCount() > 0) {
            recentListView.removeHeaderView(headerView);
          }
        }
        if (multiSelectMode) {//for forward
          if (StringUtils.isBlank(keyword)) {
            recentListView.setVisibility(View.VISIBLE);
            if (recentChats != null) {
              // A new recent-chat adapter is built each time the keyword is cleared. It is synced
              // with selectedItems and the current single/multi state so earlier checks are kept.
              recentAdapter = new RecentContactAdapter(SelectMembersActivity.this, recentChats);
              recentAdapter.setListener(SelectMembersActivity.this);
              recentAdapter.setHideCheckbox(singleMode);
              recentAdapter.setSearchMode(false);
              recentAdapter.syncSelection(selectedItems);
              recentListView.setAdapter(recentAdapter);
            }
          } else {
            recentListView.setVisibility(View.GONE);
            contactSearchAdapter.setDetailMode(singleMode);
            if (results != null && results.size() > 0) {
              searchContactLayout.setVisibility(View.VISIBLE);
              searchContactTip.setVisibility(View.VISIBLE);
              noMemberView.setVisibility(View.GONE);
              contactSearchResults = results;
              // Only the first three matches are shown inline; with more, the "more contacts" row
              // opens SearchContactActivity with the full list. Example: 5 results show indexes 0
              // to 2 plus the more row.
              if (contactSearchResults.size() > 3) {
                contactSearchAdapter.setContacts(results.subList(0, 3), keyword);
                contactSearchAdapter.setSelected(selectedItems);
                moreContactsLayout.setVisibility(View.VISIBLE);
              } else {
                contactSearchAdapter.setContacts(contactSearchResults, keyword);
                contactSearchAdapter.setSelected(selectedItems);
                moreContactsLayout.setVisibility(View.GONE);
              }
            } else {
              // With no contact results the panel is hidden; the empty text is left to
              // updateEmptyView.
              searchContactLayout.setVisibility(View.GONE);
            }
          }
        } else {
          // Keyword results are drawn without letter headers or side bar and with the keyword
          // highlighted; an empty keyword brings the side bar back.
          memberAdapter = new MemberListAdapter(SelectMembersActivity.this, results);
          if (!TextUtils.isEmpty(keyword)) {
            sideBar.setVisibility(View.GONE);
            memberAdapter.setHighlightEnabled(true);
            memberAdapter.setHeaderVisible(false);
            memberAdapter.setHighlightKeyword(keyword);
          } else {
            sideBar.setVisibility(View.VISIBLE);
          }
          contactsListView.setAdapter(memberAdapter);
          // The new adapter starts at the top, so after an appended page the list jumps to the row
          // after the recorded first visible row.
          if (loadingMore) {
            if (scrollFirstVisible >= 0) {
              contactsListView.setSelection(scrollFirstVisible + 1);
            }
          }
        }
      }
    });
  }

  /**
   * 当contacts 和 groups均为空的时候，显示该提示
   */
  private void updateEmptyView() {
    // Shows the empty text only when both searches failed. groupSearchFailed is set only by the
    // group search, which runs only in forward mode.
    if (contactSearchFailed && groupSearchFailed) {
      noMemberView.setVisibility(View.VISIBLE);
    } else {
      noMemberView.setVisibility(View.GONE);
    }
  }

  /**
   * An empty keyword shows all local contacts with no network call. Otherwise one server page is
   * requested; the friend-search URL is used only for friend-chat-only users outside add-friend
   * mode, and forward mode also searches groups. Each callback drops its result when its keyword
   * no longer equals the search box text.
   */
  private void searchMembers(final String keyword, final int pageIndex) {
    if (TextUtils.isEmpty(keyword)) {
      searchResults.clear();
      searchResults.addAll(allContacts);
      // 有添加所有联系人到搜索结果中
      if (memberAdapter != null) {
        showSearchResults(keyword, searchResults);
      }
      noMemberView.setVisibility(View.GONE);
    } else {
      // Failure flags are reset per search, so the empty text reflects only the current keyword.
      contactSearchFailed = false;
      groupSearchFailed = false;
      // When offline, shows a toast and stops before either request, with both flags left cleared.
      if (!NetworkUtils.isNetworkAvailable()) {
        ToastUtils.showToast(SelectMembersActivity.this, getString(R.string.network_error));
        return;
      }
      String searchUrl;
      RequestParams params = new RequestParams();
      if (forwardMode) {
        searchUrl = ApiUrls.getUserSearchByIdUrl(pageIndex);
        params.put("q", keyword);
        // The "_" parameter carries the current time, so each request has a distinct query string;
        // the friend search is sent without it.
        params.put("_", "" + System.currentTimeMillis());
      } else {
        if (UserConfigManager.getInstance().isFriendChatOnly()) {
          searchUrl = ApiUrls.getFriendSearchUrl(pageIndex);
          params.put("q", keyword);
        } else {
          searchUrl = ApiUrls.getUserSearchByIdUrl(pageIndex);
          params.put("q", keyword);
          params.put("_", "" + System.currentTimeMillis());
        }
      }
      ApiClient.getRaw(searchUrl, params, new JsonResponseHandler() {
        @Override
        public void onSuccess(int statusCode, JSONObject response) {
          // A response for a keyword the user has since changed is ignored, including its page
          // increment.
          if (!TextUtils.equals(keyword, searchEditText.getText().toString())) {
            return;
          }
          super.onSuccess(statusCode, response);
          // The page advances only for accepted responses, so the next pull requests the following
          // page.
          SelectMembersActivity.this.pageIndex++;


          // A new search replaces the results and a pull page appends to them. The list is cleared
          // before the code check, so a rejected response still empties a new search.
          if (!loadingMore) {
            searchResults.clear();
          }
          try {
            String code = response.getString("code");
            if (!"0".equals(code)) {
              return;
            }
            JSONArray jsonUsers;


            jsonUsers = response.getJSONArray("users");


            List<ContactsInfoVO> contactsInfoVOs = new ArrayList<>();
            for (int i = 0; i < jsonUsers.length(); i++) {
              ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
              JSONObject user = (JSONObject) jsonUsers.get(i);
              contactsInfoVO.setUserId(user.getString("id"));
              String userName = user.getString("name");
              contactsInfoVO.setUserName(userName);
              contactsInfoVO.setPos(JsonUtils.getString(user, "position"));
              contactsInfoVO.setDeptInfos(JsonUtils.getString(user, "dept"));
              String sortKey = ContactHelper.getSortLetter(userName);
              contactsInfoVO.setSortLetters(sortKey);
              contactsInfoVOs.add(contactsInfoVO);
            }

            // no more results left
            if (contactsInfoVOs.size() < Constant.DEFAULT_PAGE_SIZE) {
              hasMoreResults = false;
            }

            searchResults.addAll(contactsInfoVOs);

            if (null != memberAdapter) {
              showSearchResults(keyword, searchResults);
            }
            // An empty result list counts as a failed contact search for the empty text.
            if (searchResults.size() == 0) {
              contactSearchFailed = true;
              updateEmptyView();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            contactSearchFailed = true;
            updateEmptyView();
          }

        }

        // Only sets the failure flag; the results and the page index stay as they were.
        @Override
        public void onFailure(Throwable throwable, String error) {
          if (!TextUtils.equals(keyword, searchEditText.getText().toString())) {
            return;
          }
          contactSearchFailed = true;
          updateEmptyView();

        }

        // Ends the pull animation only for pull-started loads; a typed search never starts one.
        @Override
        public void onFinish() {
          if (loadingMore) {
            pullRefreshLayout.refreshComplete();
          }
        }
      });
      // Forward mode also searches groups, always on page 1 and only while online. Group results
      // fill the group panel the same way contacts do, with three shown inline and a "more" row
      // beyond that.
      if (multiSelectMode) {//in forward mode
        GroupSearchApi groupSearchApi = new GroupSearcher();
        if (!NetworkUtils.isNetworkAvailable()) {
          return;
        }
        groupSearchApi.search(1, keyword, new GroupSearchApi.GroupSearchCallback() {
          @Override
          public void onSuccess(List<TalkGroupVO> groups) {
            if (!TextUtils.equals(keyword, searchEditText.getText().toString())) {
              return;
            }
            recentListView.setVisibility(View.GONE);
            groupSearchAdapter.setReadOnly(singleMode);
            // An empty group list sets the group failure flag; a null list only hides the panel.
            if (groups != null && groups.size() == 0) {
              groupSearchFailed = true;
              updateEmptyView();
            }
            if (groups != null && groups.size() > 0) {
              groupSearchResults = groups;
              searchGroupLayout.setVisibility(View.VISIBLE);
              groupTip.setVisibility(View.VISIBLE);
              noMemberView.setVisibility(View.GONE);
              if (groupSearchResults.size() > 3) {
                groupSearchAdapter.setGroups(groups.subList(0, 3), keyword);
                groupSearchAdapter.updateSelection(selectedItems);
                moreGroupLayout.setVisibility(View.VISIBLE);
              } else {
                groupSearchAdapter.setGroups(groups, keyword);
                groupSearchAdapter.updateSelection(selectedItems);
                moreGroupLayout.setVisibility(View.GONE);
              }
            } else {
              searchGroupLayout.setVisibility(View.GONE);
            }
          }

          @Override
          public void onFailure(String error) {
            if (!TextUtils.equals(keyword, searchEditText.getText().toString())) {
              return;
            }
            groupSearchFailed = true;
            updateEmptyView();
          }
        });
      }
    }
  }

  /**
   * Collects the distinct sort letters as map keys (the stored index is not used), sorts all but
   * "#", and appends "#" last even when no contact uses it. Example: letters B, A, #, A give ["A",
   * "B", "#"], and an empty list gives ["#"]. The result goes into the activity field that every
   * adapter reads.
   */
  private void buildSectionLetters(List<ContactsInfoVO> allMembers) {
    // sorted by first letter, 'A' to 'Z'
    HashMap<String, Integer> alphaHashMap = new HashMap<>();
    int size = allMembers.size();
    for (int index = 0; index < size; index++) {
      alphaHashMap.put(allMembers.get(index).getSortLetters(), index);
    }
    Set<String> sectionLetters = alphaHashMap.keySet();
    Iterator iterator = sectionLetters.iterator();
    ArrayList<String> tempLetterList = new ArrayList<>();
    while (iterator.hasNext()) {
      String letter = (String) iterator.next();
      if (!letter.equals("#"))
        tempLetterList.add(letter);
    }
    // String ordering puts the upper-case letters in A to Z order.
    Collections.sort(tempLetterList);
    this.sectionLetters = new String[tempLetterList.size() + 1];
    // The array is one slot longer than the list, and the next line fills that last slot with "#".
    tempLetterList.toArray(this.sectionLetters);
    this.sectionLetters[this.sectionLetters.length - 1] = "#";
  }

  /**
   * Returns the contacts whose sort letter equals sortLetter, in list order. The adapter maps
   * (section, offset) to a contact by indexing this result, so offsets depend on the list's order.
   */
  private List<ContactsInfoVO> filterBySortLetter(List<ContactsInfoVO> membersList, String sortLetter) {
    List<ContactsInfoVO> ret = new ArrayList<>();
    // filter
    int size = membersList.size();
    for (int i = 0; i < size; i++) {
      if (sortLetter.equals(membersList.get(i).getSortLetters())) {
        ret.add(membersList.get(i));
      }
    }
    return ret;
  }


  /**
   * Sectioned adapter over one contact list: section i holds the contacts whose sort letter equals
   * sectionLetters[i]. It shares sectionLetters, checkedMatrix and selectedStateMap with the
   * activity and writes multi-picks straight into selectedItems.
   */
  private final class MemberListAdapter extends PinnedSectionAdapter implements
      SectionIndexer {
    private DisplayImageOptions options = null;
    /**
     * Contact of the row drawn most recently; each getItemView call reassigns it.
     */
    private ContactsInfoVO memberInfo = null;
    /**
     * Set for keyword results; turns on the department and position lines and the keyword
     * highlight.
     */
    boolean highlightEnabled = false;
    String highlightKeyword = "";
    /**
     * When false, section headers are drawn without their letter text.
     */
    boolean headerVisible = true;
    private Context context;
    private List<ContactsInfoVO> contactsInfos;

    /**
     * Rebuilds the shared section letters from this list and reallocates checkedMatrix, so
     * excluded marks return only as rows are drawn again. Seeds selectedStateMap with false only
     * for ids not yet present, keeping existing checks.
     */
    public MemberListAdapter(Context context,
                             List<ContactsInfoVO> contactsInfos) {
      // 设置SectionLetters
      this.context = context;
      this.contactsInfos = contactsInfos;
      buildSectionLetters(contactsInfos);
      checkedMatrix = new boolean[sectionLetters.length][contactsInfos.size()];
      int contactsCount = contactsInfos.size();
      for (int i = 0; i < contactsCount; i++) {
        if (!selectedStateMap.containsKey(contactsInfos.get(i).getUserId())) {
          selectedStateMap.put(contactsInfos.get(i).getUserId(), false);
        }
      }

      // Avatar options: no loading placeholder, the default person icon for an empty URL or a
      // failure, caching in memory and on disk, and reduced-size RGB_565 decoding.
      options = new DisplayImageOptions.Builder()
          .showImageOnLoading(0)
          .showImageForEmptyUri(R.drawable.icon_default_person_small)
          .showImageOnFail(R.drawable.icon_default_person_small)
          .cacheInMemory().cacheOnDisk(true)
          .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
          .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setHeaderVisible(boolean headerVisible) {
      this.headerVisible = headerVisible;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
      this.highlightEnabled = highlightEnabled;
    }

    public void setHighlightKeyword(String highlightKeyword) {
      this.highlightKeyword = highlightKeyword;
    }

    /**
     * Returns the offset itself rather than a contact; row data is looked up inside getItemView.
     */
    @Override
    public Object getItemInSection(int sectionIndex, int itemOffset) {
      return itemOffset;
    }

    @Override
    public long getItemIdInSection(int sectionIndex, int itemOffset) {
      return itemOffset;
    }

    @Override
    public int computeSectionCount() {
      return sectionLetters.length;
    }

    /**
     * Filters the whole list on every call to count a section; returns 0 when there are no
     * letters.
     */
    @Override
    public int getItemCountInSection(int sectionIndex) {
      return sectionLetters.length > 0 ? filterBySortLetter(contactsInfos,
          sectionLetters[sectionIndex]).size() : 0;
    }

    /**
     * Rows are recycled through ViewHolder; the contact is found by filtering on the section's
     * letter and taking the offset.
     */
    @Override
    public View getItemView(final int sectionIndex, final int itemOffset, View convertView,
                            ViewGroup parent) {
      ViewHolder viewHeader;
      if (convertView == null) {
        viewHeader = new ViewHolder();
        convertView = LayoutInflater.from(context).inflate(R.layout.add_layout_item,
            null);
        viewHeader.avatarView = (CircleImageView) convertView
            .findViewById(R.id.contact_icon);
        viewHeader.nameView = (TextView) convertView.findViewById(R.id.user_name);
        viewHeader.posView = (TextView) convertView.findViewById(R.id.user_pos);
        viewHeader.deptView = (TextView) convertView.findViewById(R.id.user_dept);
        viewHeader.checkView = (ImageView) convertView
            .findViewById(R.id.iv_addmem);
        convertView.setTag(viewHeader);
      } else {
        viewHeader = (ViewHolder) convertView.getTag();
      }
      memberInfo = filterBySortLetter(contactsInfos,
          sectionLetters[sectionIndex]).get(itemOffset);
      ImageLoader.getInstance().displayImage(ApiUrls.getMiddleAvatarUrl(memberInfo.getUserId()),
          viewHeader.avatarView, options);
      viewHeader.nameView.setText(memberInfo.getUserName());

      // A contact whose id is in the exclude list gets its cell marked in checkedMatrix; nothing
      // in this adapter clears the mark again.
      ArrayList<String> exclude = getExcludeUserIds();
      for (int i = 0; i < exclude.size(); i++) {
        if (memberInfo.getUserId().equals(exclude.get(i))) {
          checkedMatrix[sectionIndex][itemOffset] = true;
        }
      }
      // Excluded rows show the no-select icon and lose their click listeners, because a recycled
      // view may still hold listeners from another row.
      if (checkedMatrix[sectionIndex][itemOffset]) {
        viewHeader.checkView.setVisibility(View.VISIBLE);
        viewHeader.checkView.setBackgroundResource(R.drawable.addmem_noselect);
        viewHeader.checkView.setOnClickListener(null);
        convertView.setOnClickListener(null);
      } else {
        viewHeader.checkView.setVisibility(View.VISIBLE);
        // A missing map entry draws the row unchecked instead of unboxing null.
        if (selectedStateMap != null
            && memberInfo != null
            && selectedStateMap.get(memberInfo.getUserId()) != null
            && selectedStateMap.get(memberInfo.getUserId())) {
          viewHeader.checkView
              .setBackgroundResource(R.drawable.addmem_green);
        } else {
          viewHeader.checkView.setBackgroundResource(R.drawable.addmem_dark);
        }
        // The box and the whole row toggle the same contact; the row handler passes the box so its
        // background is the one that changes.
        viewHeader.checkView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onMemberClick(v, sectionIndex, itemOffset);
          }
        });
        final View checkView = viewHeader.checkView;
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onMemberClick(checkView, sectionIndex, itemOffset);
          }
        });
      }

      String name = memberInfo.getUserName();
      String deptName = memberInfo.getDeptInfos();
      String posName = memberInfo.getPos();
      // Finds the keyword in name, department and position, ignoring case, and colors its first
      // match green. Example: name "Anna Lee" with keyword "lee" gives position 5 and a span from
      // 5 to 8. A null department or position throws, and the catch sets all three as plain text.
      if (highlightEnabled) {
        viewHeader.nameView.setVisibility(View.VISIBLE);
        viewHeader.deptView.setVisibility(View.VISIBLE);
        viewHeader.posView.setVisibility(View.VISIBLE);
        try {
          int position = name.toLowerCase().indexOf(highlightKeyword.toLowerCase());
          if (position > -1) {
            SpannableStringBuilder style = new SpannableStringBuilder(name);
            style.setSpan(new ForegroundColorSpan(Color.GREEN), position, position + highlightKeyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHeader.nameView.setText(style);
          } else {
            viewHeader.nameView.setText(name);
          }

          position = deptName.toLowerCase().indexOf(highlightKeyword.toLowerCase());
          if (position > -1) {
            SpannableStringBuilder style = new SpannableStringBuilder(deptName);
            style.setSpan(new ForegroundColorSpan(Color.GREEN), position, position + highlightKeyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHeader.deptView.setText(style);
          } else {
            viewHeader.deptView.setText(deptName);
          }

          position = posName.toLowerCase().indexOf(highlightKeyword.toLowerCase());
          if (position > -1) {
            SpannableStringBuilder style = new SpannableStringBuilder(posName);
            style.setSpan(new ForegroundColorSpan(Color.GREEN), position, position + highlightKeyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHeader.posView.setText(style);
          } else {
            viewHeader.posView.setText(posName);
          }
        } catch (Exception e) {
          viewHeader.deptView.setText(deptName);
          viewHeader.nameView.setText(name);
          viewHeader.posView.setText(posName);
          e.printStackTrace();
        }
      } else {
        // Without highlighting only the name line is shown.
        viewHeader.nameView.setVisibility(View.VISIBLE);
        viewHeader.deptView.setVisibility(View.GONE);
        viewHeader.posView.setVisibility(View.GONE);
        viewHeader.nameView.setText(name);
      }
      // In add-friend mode the checkbox is hidden and the row handler is replaced by one that
      // opens the contact's detail, even for rows marked as excluded.
      if (forwardMode) {//clicking the row opens the contact detail
        viewHeader.checkView.setVisibility(View.GONE);
        final View forwardCheckView = viewHeader.checkView;
        convertView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onMemberClick(forwardCheckView, sectionIndex, itemOffset);
          }
        });
      }
      return convertView;
    }

    /**
     * Three outcomes. Add-friend mode opens the contact detail. A single-select intent turns the
     * box green and hands the contact to SelectHelper.selectOne. Otherwise the checked state flips
     * in selectedStateMap, the contact is added to or removed from selectedItems, and the bottom
     * view is redrawn.
     */
    public void onMemberClick(View v, int sectionIndex, int itemOffset) {
      if (forwardMode) {
        ContactsInfoVO selected = filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset);
        ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
        args.setUserId(selected.getUserId());
        ContactHelper.openContactDetail(context, args);
      } else if (SelectHelper.isSingleSelect(getIntent())) {
        ContactsInfoVO user = filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset);
        v.setBackgroundResource(R.drawable.addmem_green);
        SelectHelper.selectOne(user);
      } else {//multi user choose
        // Unboxes the map entry directly; the constructor seeded an entry for every id in this
        // list, so each row has one.
        if (selectedStateMap.get(filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset).getUserId())) {
          v.setBackgroundResource(R.drawable.addmem_dark);
          selectedStateMap.put(filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset).getUserId(), false);
          selectedItems.remove(filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset));
          bottomView.setMembers(selectedItems);
        } else {
          v.setBackgroundResource(R.drawable.addmem_green);
          selectedStateMap.put(filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset).getUserId(), true);
          selectedItems.add(filterBySortLetter(contactsInfos, sectionLetters[sectionIndex]).get(itemOffset));
          bottomView.setMembers(selectedItems);
        }
      }
    }

    /**
     * Sections with contacts get a header showing the letter, whose text is hidden during a
     * keyword search; empty sections get the null-head layout. A new view is inflated on every
     * call and convertView is not reused.
     */
    @Override
    public View getSectionView(int sectionIndex, View convertView,
                               ViewGroup parent) {
      View viewHeader;
      if (getItemCountInSection(sectionIndex) > 0) {
        viewHeader = LayoutInflater.from(context).inflate(
            R.layout.groups_list_head, null);
        TextView headText = (TextView) viewHeader
            .findViewById(R.id.group_head_name);
        headText.setText(sectionLetters[sectionIndex]);
        if (!headerVisible) {
          headText.setVisibility(View.GONE);
        }
      } else {
        viewHeader = LayoutInflater.from(context).inflate(
            R.layout.groups_list_null_head, null);
      }
      return viewHeader;
    }

    /**
     * No section array is supplied; side bar jumps use sectionLetters instead.
     */
    @Override
    public Object[] getSections() {
      return null;
    }

    /**
     * Scans the first getItemCountInSection(section) contacts of the whole list and returns the
     * first whose upper-cased sort letter, as a char code, equals section, or -1 if none does.
     */
    @Override
    public int getPositionForSection(int section) {
      for (int i = 0; i < getItemCountInSection(section); i++) {
        char firstChar = contactsInfos.get(i).getSortLetters().toUpperCase()
            .charAt(0);
        if (firstChar == section) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Row view references, kept in each row's tag for reuse.
   */
  private class ViewHolder {
    CircleImageView avatarView;
    TextView nameView;
    TextView posView;
    TextView deptView;
    ImageView checkView;
  }

  /**
   * Routes header and panel clicks. Department and group entries open directly in
   * department-select mode and otherwise go through checkCertifyAndOpenOrg; the external and
   * contact entries both open ExternalDeptsActivity. Each child screen gets a mode flag, the
   * copied select parameters and the current selection, and returns under code 10 (organization
   * browsing) or 11 (search lists).
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.ll_dept) {
      if (selectDeptMode) {
        openDeptList();
      } else {
        checkCertifyAndOpenOrg(true);
      }

    } else if (id == R.id.ll_group) {
      if (selectDeptMode){
        Intent intent = new Intent();
        intent.setClass(getActivity(), OrganizationListActivity.class);
        intent.putExtra("deptId", "");
        // In add-friend mode the child gets the add-friend flag instead of the select flag.
        if (forwardMode) {
          SelectHelper.setAddFriendMode(intent);
        } else {
          SelectHelper.setSelectMode(intent);
        }
        SelectHelper.copySelectParams(getIntent(), intent);
        intent.putParcelableArrayListExtra("mySelectUserVOs",
                selectedItems);
        intent.putExtra("IS_SELECT_DEPT_KEY",selectDeptMode);
        startActivityForResult(intent, 10);
      }else {
        checkCertifyAndOpenOrg(false);
      }
    } else if (id == R.id.ll_external) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), ExternalDeptsActivity.class);
      if (forwardMode) {
        SelectHelper.setAddFriendMode(intent);
      } else {
        SelectHelper.setSelectMode(intent);
      }
      SelectHelper.copySelectParams(getIntent(), intent);
      intent.putParcelableArrayListExtra("mySelectUserVOs",
          selectedItems);
      startActivityForResult(intent, 10);

    } else if (id == R.id.ll_contact) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), ExternalDeptsActivity.class);
      if (forwardMode) {
        SelectHelper.setAddFriendMode(intent);
      } else {
        SelectHelper.setSelectMode(intent);
      }
      SelectHelper.copySelectParams(getIntent(), intent);
      intent.putParcelableArrayListExtra("mySelectUserVOs",
          selectedItems);
      startActivityForResult(intent, 10);

    } else if (id == R.id.ll_friend) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), NewOrgMemberListActivity.class);
      // The friend list screen always gets the select flag, regardless of add-friend mode.
      intent.putExtra("ORG_MEM_SHOW_FRIEND_FLAG", true);
      SelectHelper.setSelectMode(intent);
      SelectHelper.copySelectParams(getIntent(), intent);
      intent.putParcelableArrayListExtra("mySelectUserVOs",
          selectedItems);
      startActivityForResult(intent, 10);
    } else if (id == R.id.im_search_more_group_rl) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), SearchGroupActivity.class);
      intent.putExtra("searchStr", searchKeyword);
      intent.putExtra("singleMode", singleMode);
      // The full result list is passed as Serializable, so the "more" screen receives the results
      // already fetched along with the keyword.
      intent.putExtra("msg_list", (Serializable) groupSearchResults);
      SelectHelper.setSelectMode(intent);
      SelectHelper.copySelectParams(getIntent(), intent);
      intent.putParcelableArrayListExtra("mySelectUserVOs", selectedItems);
      startActivityForResult(intent, 11);
    } else if (id == R.id.im_search_more_contacts_rl) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), SearchContactActivity.class);
      intent.putExtra("searchStr", searchKeyword);
      intent.putExtra("singleMode", singleMode);
      intent.putExtra("msg_list", (Serializable) contactSearchResults);
      SelectHelper.setSelectMode(intent);
      SelectHelper.copySelectParams(getIntent(), intent);
      intent.putParcelableArrayListExtra("mySelectUserVOs", selectedItems);
      startActivityForResult(intent, 11);
    }else if (id == R.id.select_scan) {
      // The scanner opens only after camera permission is granted; a denial shows the permission
      // explanation dialog.
      PermissionHandler.getInstance(getActivity())
          .permissions(Permissions.CAMERA)
          .request(new PermissionHandler.OnHandlerPermissionListener() {
            @Override
            public void onGrantedPermission(int checkCode) {
              Intent intent = new Intent(getActivity(), QrcodeCaptureActivity.class);
              startActivityForResult(intent, 12);
            }

            @Override
            public void onDeniedPermission(int checkCode) {
              showPermissionDeniedDlg(getString(R.string.permission_camera_des), false);
            }
          });
    }


  }

  /**
   * Checks before opening organization lists, in two steps. First it asks whether the user is
   * authenticated ("authentication" equals 1). If not, it fetches the WenLian certification
   * records and goes on if any has status 1, and otherwise opens WenLianCertifyActivity. openDept
   * chooses between the department list and the organization root.
   */
  private void checkCertifyAndOpenOrg(final boolean openDept) {
    RequestParams params = new RequestParams();
    params.put("userId", UserConfigManager.getInstance().getUserId4());
    ApiClient.postWithTenant(ApiUrls.getAuthObtainUrl(), params, new JsonResponseHandler() {
      @Override
      public void onStart() {
        SelectMembersActivity.this.showLoading();
      }

      @Override
      public void onSuccess(JSONObject response) {
        SelectMembersActivity.this.hideLoading();

        try {
          // A code other than "0" shows the server's message and stops.
          if (!TextUtils.equals("0", response.getString("code"))) {
            ToastUtils.showToast(SelectMembersActivity.this.getActivity(), response.getString("msg"));
            return;
          }
          // getInt throws JSONException when the field is absent, which lands in the catch after
          // the loading indicator is already hidden.
          int flag = response.getInt("authentication");
          //用户已经认证
          if (TextUtils.equals(String.valueOf(flag), "1")) {
            if (openDept) {
              openDeptList();
            } else {
              Intent intent = new Intent();
              intent.setClass(getActivity(), OrganizationListActivity.class);
              intent.putExtra("deptId", "");
              if (forwardMode) {
                SelectHelper.setAddFriendMode(intent);
              } else {
                SelectHelper.setSelectMode(intent);
              }
              SelectHelper.copySelectParams(getIntent(), intent);
              intent.putParcelableArrayListExtra("mySelectUserVOs", selectedItems);
              startActivityForResult(intent, 10);
            }
          } else {//没有认证
            // The follow-up request shows its own loading indicator and hides it in both of its
            // outcomes.
            ApiClient.postWithTenant(ApiUrls.getAuthUserInfoUrl(), null, new JsonResponseHandler() {
              @Override
              public void onStart() {
                SelectMembersActivity.this.showLoading();
              }

              @Override
              public void onSuccess(int statusCode, JSONObject response) {
                SelectMembersActivity.this.hideLoading();
                MemCertifyResponse result = JsonUtils.fromJson(response.toString(), MemCertifyResponse.class);
                // A null parse result or a code other than "0" does nothing.
                if (result != null && TextUtils.equals(result.getCode(), "0")) {
                  List<MemCertifyStateResponse> list = result.getWenlianAuthc();
                  boolean isAuthc = false;
                  if (list != null && !list.isEmpty()) {
                    for (MemCertifyStateResponse temp : list) {
                      if (temp.getStatus() == 1) {//认证通过
                        isAuthc = true;
                        break;
                      }
                    }
                  }
                  if (isAuthc) {
                    if (openDept) {
                      openDeptList();
                    } else {
                      Intent intent = new Intent();
                      intent.setClass(getActivity(), OrganizationListActivity.class);
                      intent.putExtra("deptId", "");
                      if (forwardMode) {
                        SelectHelper.setAddFriendMode(intent);
                      } else {
                        SelectHelper.setSelectMode(intent);
                      }
                      SelectHelper.copySelectParams(getIntent(), intent);
                      intent.putParcelableArrayListExtra("mySelectUserVOs", selectedItems);
                      startActivityForResult(intent, 10);
                    }
                  } else {//未进行文联认证
                    Intent intent = new Intent(getActivity(), WenLianCertifyActivity.class);
                    startActivity(intent);
                  }

                }
              }

              @Override
              public void onFailure(Throwable throwable, String response) {
                SelectMembersActivity.this.hideLoading();
                ToastUtils.showToast(SelectMembersActivity.this,
                    response);
              }
            });
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable throwable, String response) {
        SelectMembersActivity.this.hideLoading();
        ToastUtils.showToast(SelectMembersActivity.this.getActivity(), "网络出现问题，请点击重试");
      }
    });
  }

  /**
   * Asks the server for the user's departments. With exactly one, OrganizationListActivity opens
   * on it directly. With zero or several, MyDeptListActivity opens: in add-friend mode without a
   * result and without the current selection, otherwise for result 10 with the selection.
   */
  public void openDeptList() {
    ApiClient.getApi("dept/mydepts", new RequestParams(), new JsonResponseHandler() {
      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        try {
          JSONArray result = JsonUtils.getJSONArray(response, "result");
          // Stores the number of departments returned; exactly 1 skips the department picker.
          deptCount = result.length();
          if (deptCount == 1) {
            JSONObject dept = result.getJSONObject(0);
            String deptId = JsonUtils.getString(dept, "deptId");
            Intent intent = new Intent();
            intent.setClass(getActivity(), OrganizationListActivity.class);
            intent.putExtra("deptId", deptId);
            if (forwardMode) {
              SelectHelper.setAddFriendMode(intent);
            } else {
              SelectHelper.setSelectMode(intent);
            }
            SelectHelper.copySelectParams(getIntent(), intent);
            intent.putParcelableArrayListExtra(
                "mySelectUserVOs", selectedItems);
            intent.putExtra("IS_SELECT_DEPT_KEY",selectDeptMode);
            startActivityForResult(intent, 10);

          } else {
            if (forwardMode) {
              Intent intent = new Intent();
              intent.setClass(getActivity(), MyDeptListActivity.class);
              SelectHelper.copySelectParams(getIntent(), intent);
              SelectHelper.setAddFriendMode(intent);
              startActivity(intent);
            } else {
              Intent intent = new Intent();
              intent.setClass(getActivity(), MyDeptListActivity.class);
              SelectHelper.copySelectParams(getIntent(), intent);
              SelectHelper.setSelectMode(intent);
              intent.putParcelableArrayListExtra(
                  "mySelectUserVOs", selectedItems);
              startActivityForResult(intent, 10);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(Throwable e, String errorResponse) {
        e.printStackTrace();
        // Shows the toast only while the activity is still available.
        if (getActivity() != null) {
          ToastUtils.showToast(getActivity(), R.string.request_error);
        }
      }
    });

  }

  /**
   * Applies selections returned by child screens. Codes 10 and 11 replace selectedItems with the
   * returned list; code 10 in forward mode also switches the screen into multi-pick. Outside
   * forward mode the sectioned list's checks are resynced from the returned list, and code 12
   * handles a scanned QR result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    String userId;
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 10) {
        // The returned list replaces the field instead of being merged, so a pick removed in the
        // child is gone here too.
        selectedItems = intent
            .getParcelableArrayListExtra("mySelectUserVOs");
        bottomView.setMembers(selectedItems);
        if (selectedItems != null) {
          if (multiSelectMode) {
            singleMode = false;
            titleBar.hideRightLayout();
            titleBar.setLeftLayoutText(getActivity().getString(R.string.cancel));
            if (recentAdapter != null) {
              recentAdapter.setHideCheckbox(false);
              recentAdapter.syncSelection(selectedItems);
            }
            if (groupSearchAdapter != null) {
              groupSearchAdapter.setReadOnly(false);
              groupSearchAdapter.updateSelection(selectedItems);
            }
            if (contactSearchAdapter != null) {
              contactSearchAdapter.setDetailMode(false);
              contactSearchAdapter.setSelected(selectedItems);
            }
          } else {
            // Each known user id becomes true if any returned ContactsInfoVO has that userId, and
            // false otherwise. Example: map {u1: true, u2: false} with a returned list holding
            // only u2 gives {u1: false, u2: true}. Ids not already in the map are not added, and
            // groups in the list are ignored.
            Iterator iter = selectedStateMap.entrySet().iterator();
            while (iter.hasNext()) {
              // Changing values of existing keys during iteration is allowed because no key is
              // added or removed.
              Map.Entry entry = (Map.Entry) iter.next();
              Object keyObj = entry.getKey();
              userId = (String) keyObj;
              boolean isSelected = false;
              for (SelectBaseVO vo : selectedItems) {
                if (vo instanceof ContactsInfoVO) {
                  if (userId.equals(((ContactsInfoVO) vo).getUserId())) {
                    isSelected = true;
                    break;
                  }
                }
              }
              if (isSelected) {
                selectedStateMap.put(userId, true);
              } else {
                selectedStateMap.put((String) keyObj, false);
              }
            }
            memberAdapter.notifyDataSetChanged();
          }
        }
      } else if (requestCode == 11) {
        selectedItems = intent
            .getParcelableArrayListExtra("mySelectUserVOs");
        bottomView.setMembers(selectedItems);
        if (selectedItems != null) {
          if (multiSelectMode) {
            if (recentAdapter != null) {
              recentAdapter.syncSelection(selectedItems);
            }
            if (groupSearchAdapter != null) {
              groupSearchAdapter.updateSelection(selectedItems);
            }
            if (contactSearchAdapter != null) {
              contactSearchAdapter.setSelected(selectedItems);
            }
          } else {
            Iterator iter = selectedStateMap.entrySet().iterator();
            while (iter.hasNext()) {
              Map.Entry entry = (Map.Entry) iter.next();
              Object keyObj = entry.getKey();
              userId = (String) keyObj;
              boolean isSelected = false;
              for (SelectBaseVO vo : selectedItems) {
                if (vo instanceof ContactsInfoVO) {
                  if (userId.equals(((ContactsInfoVO) vo).getUserId())) {
                    isSelected = true;
                    break;
                  }
                }
              }
              if (isSelected) {
                selectedStateMap.put(userId, true);
              } else {
                selectedStateMap.put((String) keyObj, false);
              }
            }
            memberAdapter.notifyDataSetChanged();
          }
        }
      } else if (requestCode == 12) {
        // do something with the scaned result
        if (intent.hasExtra("result")) {
          String scannedReult = intent.getStringExtra("result");
          // Results starting with "QRCard" or "GroupQRCard" go to IntentHelper. Any other text
          // shows an error toast unless it starts with the tenant id, in which case nothing
          // happens here.
          if (StringUtils.startsWithSafe(scannedReult, "QRCard") || StringUtils.startsWithSafe(scannedReult, "GroupQRCard")) {
            IntentHelper.handleScanResult(this, scannedReult);
          } else {
            String companyId = AppPreferences.getInstance().getTenantId();
            if (!StringUtils.startsWithSafe(scannedReult, companyId)) {
              ToastUtils.showToast(getActivity(), getString(R.string.chat_qrcode_error));
            }
          }
        }
      }
    }
  }

  /**
   * After the default back handling, sets a cancelled result and finishes.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    cancelAndFinish();
  }

  /**
   * Detaches the SelectHelper listener and clears its activity list, pairing with the pushActivity
   * call in onCreate.
   */
  @Override
  protected void onDestroy() {
    SelectHelper.setListener(null);
    SelectHelper.clearActivities();
    super.onDestroy();
  }

  /**
   * Cancel path used by back and the left title button: RESULT_CANCELED with no data.
   */
  private void cancelAndFinish() {
    setResult(RESULT_CANCELED);
    finish();
  }


  /**
   * Main-thread receiver for loader results: message 1 binds the contact list and RECENT_MSG_WHAT
   * the recent-chat list. The weak reference only lets it skip messages once the activity has been
   * collected; the message bodies themselves use the outer fields.
   */
  class MessageHandler extends Handler {


    WeakReference<SelectMembersActivity> activityRef;

    MessageHandler(SelectMembersActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      SelectMembersActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      if (msg.what == 1) {
        // Ignored when no contacts were loaded or in department-select mode. Otherwise the list is
        // copied to searchResults, sorted and bound to a new adapter, which rebuilds the section
        // letters and checkedMatrix.
        if (allContacts.size() > 0 && !selectDeptMode) {
          searchResults.clear();
          searchResults.addAll(allContacts);
          Collections.sort(allContacts, contactComparator);
          memberAdapter = new MemberListAdapter(SelectMembersActivity.this, allContacts);
          contactsListView.setAdapter(memberAdapter);
          bottomView.refreshBottomView();
        }
      } else if (msg.what == RECENT_MSG_WHAT) {
        // Binds the chats loaded by loadRecentChatsFromDb; the checkbox and selection state of the
        // adapter are not set here.
        recentAdapter = new RecentContactAdapter(SelectMembersActivity.this, recentChats);
        recentAdapter.setListener(SelectMembersActivity.this);
        recentListView.setAdapter(recentAdapter);
      }
    }
  }
}
