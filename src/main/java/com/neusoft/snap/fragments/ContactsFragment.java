/*
 * Drives the contacts tab: a fixed header of entry rows, a pinyin-grouped friend list with a
 * letter side bar, a search box and a pending friend-request strip. Friends are first read from
 * the local database on a worker thread and handed to messageHandler, then replaced by the
 * server's friend list; a sequence number makes the later server result win over a slower local
 * read. Typing a keyword hands searching to a SearchResultFragment placed over the list, while
 * clearing it rebuilds the list from the cached contacts. Header rows open department,
 * organization or external views, some only after a membership certification check, and UI events
 * update badges and reload the list.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.contact.MobileContactsActivity;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.im.GroupListActivity;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountsListActivity;
import com.neusoft.snap.adapter.GroupedContactAdapter;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyResponse;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyStateResponse;
import com.neusoft.snap.certify.WenLianCertifyActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ContactsComparator;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every header row, so all header taps are routed
 * through onClick by view id.
 */
public class ContactsFragment extends BaseFragment implements View.OnClickListener {

	public View rootView;
	private View headerView;

	private PinnedHeaderListView contactsListView;
	private List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
	private GroupedContactAdapter contactsAdapter;
	/**
	 * Maps each sort letter to the index of the last contact carrying it; rebuilt from scratch on
	 * every buildSectionLetters call.
	 */
	private HashMap<String, Integer> letterIndex;
	private SideBar sideBar;
	private SearchEditText searchEdit;
	private TextView emptyView;

	/**
	 * Side-bar section order as built by buildSectionLetters: the star-friend label first when any
	 * contact is starred, then the sorted letters, then "#" always last.
	 */
	private String[] sectionLetters = new String[] {};
	private ContactsComparator pinyinComparator;
	/**
	 * List the side bar computes its sections from; it is replaced on each local or server load
	 * and, during paged search, either cleared or appended to.
	 */
	private List<ContactsInfoVO> filteredContacts = new ArrayList<ContactsInfoVO>();
	/**
	 * Code and message of the last friend-list response; both are overwritten on every successful
	 * request.
	 */
	private String resultCode = "";
	private String resultMsg = "";

	/*** 上拉下拉的控件 */
	private PtrClassicFrameLayout ptrLayout;
	private int pendingCount = 0;
	// 本地加载序号，服务器列表到达后作废未完成的本地加载结果
	private int localLoadSeq = 0;
	/**
	 * Number of departments returned by the last dept/mydepts call; only its value of exactly one
	 * changes what openMyDepts opens.
	 */
	private int deptCount = 0;
	
	//头部的视图：部门、群组等
	private View deptView;
	private View groupView;
	private View officialAccountLayout;//公众号
	private RelativeLayout talkGroupLayout;//讨论组
	private TextView unreadGroupText;//群组未读消息
	private View externalLayout;
	private View contactLayout;
	
	private RelativeLayout newFriendLayout;
	private TextView contactTabText;
	private RelativeLayout friendRequestLayout;
	SnapIconTextGridView friendRequestGrid;

	// 当前用户类型
	int userType = 0;
	// 通讯录是否可见，如果为false 则只显示新朋友项目
	boolean contactEnabled = true;
	// 是否在搜索中
	boolean searching = false;
	
	/**
	 * Last text typed or submitted; the pull-to-refresh handler passes it back into
	 * searchContacts.
	 */
	private String searchKeyword;
	private LinearLayout searchContainer;
	private SearchResultFragment searchFragment;//搜索结果页面
	/**
	 * True only while a pull-to-refresh search is in progress; it makes a search page append
	 * instead of replace and skips the full-screen loading indicator. Only the text watcher sets
	 * it back to false.
	 */
	private boolean refreshing = false;
	/**
	 * Cleared once a search page comes back shorter than Constant.RECONNECT_LIMIT;
	 * checkCanDoRefresh then refuses further pulls until the keyword changes.
	 */
	private boolean hasMore = true;
	/**
	 * Next search page to request, starting at 1; each accepted search response advances it and
	 * each text change resets it.
	 */
	private int page = 1;
	/**
	 * First visible list position from the scroll listener, or -1 before any scroll; used to
	 * restore the scroll position after a refresh rebuilds the adapter.
	 */
	private int firstVisible = -1;

	// 缓存SharedPreferences
	private SharedPreferences prefs;
	
	/**
	 * Created in initData; no method shown here reads it.
	 */
	private ContactDao contactDao;
	
	
	/**
	 * Views must exist before listeners attach to them, and initData runs last because its loads
	 * push contacts into the list and side bar built here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_contact, container,false);
		
		initViews();
		
		initListeners();
		
		initData();
		
		return rootView;
	}

	/**
	 * The comparator and prefs are set before any load because both the handler and the server
	 * callback sort with pinyinComparator. The local read gives a quick first list and the server
	 * load then replaces it; fetching unread friend requests is separate from the friend list.
	 */
	private void initData() {
		contactDao = new ContactDao(SnapApplication.appContext);
		pinyinComparator = new ContactsComparator();
		prefs = getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
		loadLocalContacts();
		loadServerContacts(true);
		ContactHelper.fetchUnreadFriendRequests();//获取未读的好友请求
	}

	/**
	 * Finds and configures every view; visibility of the header rows depends on the user's type,
	 * whether they have outside members, and whether the organization directory may be shown.
	 */
	private void initViews() {
		SnapTitleBar titleBar = (SnapTitleBar) rootView.findViewById(R.id.title_bar);
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactHelper.startAddFriendSelect(getActivity());
			}
		});
		// The title bar's add-friend action is only reachable when friending is enabled for this
		// user.
		if (!UserConfigManager.getInstance().isEnableFriend()) {
			titleBar.hideRightLayout();
		}

		contactsListView = (PinnedHeaderListView) rootView.findViewById(R.id.contacts_list);
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact_listview_head,contactsListView, false);
		
		deptView = headerView.findViewById(R.id.ll_dept);
		groupView = headerView.findViewById(R.id.ll_group);
		
		//公众号
		officialAccountLayout = headerView.findViewById(R.id.officialAccount);
		//群
		talkGroupLayout = (RelativeLayout) headerView.findViewById(R.id.talk_group);
		//群未读消息数
		unreadGroupText = (TextView) headerView.findViewById(R.id.concact_list_group_unread);
		
		//外部通讯录
		externalLayout = headerView.findViewById(R.id.ll_external);
		contactLayout = headerView.findViewById(R.id.ll_contact);
		newFriendLayout = (RelativeLayout) headerView.findViewById(R.id.ll_new_friend);
		if(UserConfigManager.getInstance().isEnableFriend()) {
			newFriendLayout.setVisibility(View.VISIBLE);
		}else {
			newFriendLayout.setVisibility(View.GONE);
		}
		contactTabText = (TextView) headerView.findViewById(R.id.contactTabTxt);
		
		friendRequestLayout = (RelativeLayout) headerView.findViewById(R.id.rl_friend);
		friendRequestGrid = ( SnapIconTextGridView) headerView.findViewById(R.id.gridview_friend_request_members);
		// Friend-request avatars fall back to the small default person icon when the URL is empty
		// or loading fails, are cached in memory and on disk, and are decoded as RGB_565 to halve
		// memory per pixel compared with ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(0)
		.showImageForEmptyUri(R.drawable.icon_default_person_small)
		.showImageOnFail(R.drawable.icon_default_person_small)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// The grid loads avatars through the shared image loader; the second callback cancels any
		// pending load on an ImageView so a reused view does not show a stale avatar.
		friendRequestGrid.setImageLoader(new SnapIconTextGridView.ImageLoader() {
			@Override
			public void loadImageUrl(String url, ImageView imageView) {
				ImageLoader.getInstance().displayImage(url, imageView, options);
			}

			@Override
			public void loadImage(ImageView imageView) {
				ImageLoader.getInstance().cancelDisplayTask(imageView);
			}
		});
		friendRequestLayout.setVisibility(View.GONE);
		
		// 获取当前用户的type
		userType = UserConfigManager.getInstance().getCurrentUser().getType();
		// 获取当前用户是否拥有外部成员
		boolean hasOuters = UserConfigManager.getInstance().getCurrentUser().isHasOuters();
		// 获取当前用户的通讯录可见或不可见（false 通讯录不可见  true 通讯录可见）
		contactEnabled = UserConfigManager.getInstance().isDisplayOrganization();
		
		// 根据用户区分界面显示
		if (contactEnabled) {
			// Users of type 1 see only the contact entry and official accounts, with department,
			// group and external rows hidden; other users see departments, plus the external row
			// when they have outside members.
			if (userType == 1) {
				deptView.setVisibility(View.GONE);
				groupView.setVisibility(View.GONE);
				externalLayout.setVisibility(View.GONE);
				contactLayout.setVisibility(View.VISIBLE);
				officialAccountLayout.setVisibility(View.VISIBLE);
			} else {
				if (hasOuters) {
					//拥有外部成员
					deptView.setVisibility(View.VISIBLE);
					groupView.setVisibility(View.VISIBLE);
					externalLayout.setVisibility(View.VISIBLE);
					contactLayout.setVisibility(View.GONE);
				} else {
					//没有外部成员
					deptView.setVisibility(View.VISIBLE);
					groupView.setVisibility(View.VISIBLE);
					externalLayout.setVisibility(View.GONE);
					contactLayout.setVisibility(View.GONE);
				}
			}
			// Runs after both branches, so with the directory enabled the group row ends up hidden
			// for every user type.
			groupView.setVisibility(View.GONE);
		} else {
			// 隐藏通讯录的所有内容，只显示“新朋友” 
			deptView.setVisibility(View.GONE);
			// With the directory disabled, only rows not touched here remain, such as the
			// new-friend row whose visibility was set from the friend flag earlier.
			groupView.setVisibility(View.GONE);
			externalLayout.setVisibility(View.GONE);
			contactLayout.setVisibility(View.GONE);
		}
		// The header is added once here; showContacts removes it for keyword results and adds it
		// back when the keyword is empty.
		contactsListView.addHeaderView(headerView);
		
		ptrLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.contact_ptr_layout);
		
		sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		
		searchEdit = (SearchEditText) rootView.findViewById(R.id.filter_edit);
		// Every keystroke goes to searchWatcher, which resets paging and decides between the
		// search fragment and the full list.
		searchEdit.addTextChangedListener(searchWatcher);
		
		emptyView = (TextView) rootView.findViewById(R.id.title_layout_no_friends);
		
		searchContainer = (LinearLayout) rootView.findViewById(R.id.contentLayout);
	}
	
	/**
	 * Wires header clicks, the keyboard search action, side-bar jumps, pull-to-refresh and scroll
	 * tracking.
	 */
	private void initListeners() {
		deptView.setOnClickListener(this);
		groupView.setOnClickListener(this);
		officialAccountLayout.setOnClickListener(this);
		talkGroupLayout.setOnClickListener(this);
		externalLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		newFriendLayout.setOnClickListener(this);
		friendRequestLayout.setOnClickListener(this);
		// The mobile-contacts row is looked up directly because no field keeps it.
		headerView.findViewById(R.id.ll_mobile_contacts).setOnClickListener(this);
		
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Action id 3 is EditorInfo.IME_ACTION_SEARCH; flag 2 passed to
				// hideSoftInputFromWindow is HIDE_NOT_ALWAYS.
				if (actionId == 3) {
					InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 2);
					searchKeyword = searchEdit.getText().toString();
					if (!TextUtils.isEmpty(searchKeyword)) {
						ptrLayout.setVisibility(View.GONE);
						sideBar.setVisibility(View.GONE);
						searchContainer.setVisibility(View.VISIBLE);
						
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						// Any earlier search fragment is removed in the same transaction, so the
						// container holds at most one result page at a time.
						if (searchFragment != null) {
							ft.remove(searchFragment);
						}
						searchFragment= SearchResultFragment.newInstance(searchKeyword, userType);
						ft.add(R.id.contentLayout, searchFragment);
						ft.commit();
					}else{
						ptrLayout.setVisibility(View.VISIBLE);
						searchContainer.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
						searchContacts("", page);
					}
					return true;
				}
				return false;
			}
		});
		
		// Scrolls the list to the first row of the touched letter's section; does nothing until an
		// adapter exists.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (contactsAdapter == null) {
					return;
				}
				// Sections are rebuilt from filteredContacts so the letter order matches what is
				// currently listed.
				buildSectionLetters(filteredContacts);
				// Position starts at 1 because list position 0 is the header view. The math
				// assumes adapter section j corresponds to sectionLetters[j].
				int position = 1;
				int i = 0;
				boolean found = false;
				for (; i < sectionLetters.length; i++) {
					if (s.equals(sectionLetters[i])) {
						found = true;
						break;
					}
				}
				if (!found) {
					i = 0;
				}
				// Each earlier section adds its item count plus one for its pinned title row; for
				// sections A with 3 items and B with 2, touching B gives 1 + (3 + 1) = 5.
				for (int j = 0; j < i; j++) {
					position += contactsAdapter.getItemCountInSection(j) + 1;
				}
				// An unknown letter leaves the list where it is, because the position is only
				// applied when a match was found.
				if (found)
					contactsListView.setSelection(position);
			}
		});
		
		// 下拉刷新,依赖ptrClassicFrameLayout
		ptrLayout.setLastUpdateTimeRelateObject(this);
		
		LoadingHeaderView headerView =  new LoadingHeaderView(getActivity());
		ptrLayout.setHeaderView(headerView);
		ptrLayout.addPtrUIHandler(headerView);

		LoadingHeaderView footerView =  new LoadingHeaderView(getActivity());
		ptrLayout.setFooterView(footerView);

		// Pull-down is allowed only while keyword results are shown and more pages remain, and
		// reloads the current keyword at the current page; pull-up is allowed only outside search
		// and re-fetches the whole friend list.
		ptrLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshing = true;
				searchContacts(searchKeyword, page);
			}

			@Override
			public void onLoadMore(PtrFrameLayout frame) {
				loadServerContacts(true);
			}
			
			// The list view is passed instead of the given content view so the pull check looks at
			// whether the list itself is scrolled to the top.
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return super.checkCanDoRefresh(frame, contactsListView, header)
						&& hasMore
						&& searching;
			}
			
			@Override
			public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View header) {
				return super.checkCanDoLoadMore(frame, contactsListView, header)
						&& !searching;
			}
		});
		
		contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            	
            }

            // 当滚动时调用
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// Only the top position is kept; showContacts reads it after a refresh to restore
            	// the scroll.
            	firstVisible = firstVisibleItem;
            	
            }
        });
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Created on the thread that constructs the fragment, so the worker thread in
	 * loadLocalContacts can post database results back to that thread's looper. Only what == 1
	 * does any work; codes 2, 3 and 4 posted by loadServerContacts change nothing here.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				// arg1 carries the sequence number of the local read that produced the message; a
				// server load or newer local read has advanced localLoadSeq, so an older database
				// result is dropped rather than overwriting fresher data.
				if (msg.arg1 != localLoadSeq) {
					return;
				}
				// The database list replaces contacts, is sorted by pinyin and then shown with an
				// empty keyword, which also restores the header and the side bar.
				contacts = (List<ContactsInfoVO>) msg.obj;
				buildSectionLetters(contacts);
				filteredContacts.clear();
				filteredContacts.addAll(contacts);
				Collections.sort(contacts, pinyinComparator);
				showContacts("", contacts);
				
			} else if (msg.what == 2) {
				if (contactsAdapter != null) {
				}
			} else if (msg.what == 3) {
			} else if (msg.what == 4) {
			}
		};
	};
	
	/**
	 * 加载本地联系人信息
	 */
	private void loadLocalContacts(){
		// Clearing here empties contacts until the worker posts back, so a search with an empty
		// keyword in that gap shows an empty list.
		if(contacts.size() >0 ){
			contacts.clear();
		}
		
		// Each call takes a new sequence number, so only the newest pending local read can still
		// be applied by the handler.
		final int seq = ++localLoadSeq;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the fragment is detached when the thread runs, nothing is read or posted and
				// the list keeps its current content.
				if (getActivity() != null) {
					List<ContactsInfoVO> friends = SnapDBManager.getInstance(getActivity().getApplicationContext()).getFriends();
					android.os.Message message = new android.os.Message();
					message.what = 1;
					message.arg1 = seq;
					message.obj = friends;
					messageHandler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**请求获取数据并且显示 */
	private void loadServerContacts(final boolean flag) {
		// Every caller in this file passes true; with false the list would be rebuilt in memory
		// but only a what == 2 message would be posted instead of showing it.
		final RequestParams params = new RequestParams();
		params.put("userId", UserConfigManager.getInstance().getUserId4());

		// Responses from this request arrive through the JsonResponseHandler callbacks below.
		ApiClient.getWithTenant(ApiUrls.getFriendAllUrl(), params,
				new JsonResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						
						// refreshComplete is called here, after parsing and in onFinish, so the
						// pull animation stops even when parsing throws.
						try {
							ptrLayout.refreshComplete();
							resultCode = response.getString("code");
							resultMsg = response.getString("msg");
							
							// Only code "0" is parsed; any other code just ends the refresh and
							// leaves the list unchanged.
							if (resultCode.equals("0")) {
								List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
								// 好友数据
								JSONArray jsonMsgArray = JsonUtils.getJSONArray(response, "friends");
	
								if (jsonMsgArray != null) {
									for (int i = 0, length = jsonMsgArray.length(); i < length; i++) {
										ContactsInfoVO info = ContactHelper.toContactsInfo(JsonUtils.fromJson(
												jsonMsgArray.getJSONObject(i).toString(), PersonalInfoVO.class));
										if (info != null) {
											String name = info.getUserName();
	
											// A contact's section is the first character of the
											// pinyin form of its name, uppercased; a name whose
											// pinyin starts with a single letter A to Z gets that
											// letter, and a blank name or any other first
											// character gets "#".
											String pinyin = "";
											if (StringUtils.isNotBlank(name)) {
												pinyin = PinyinUtils.toPinyin(name).substring(0, 1).toUpperCase();
											}
	
											if (pinyin.matches("[A-Z]")) {
												info.setSortLetters(pinyin.toUpperCase());
											} else {
												info.setSortLetters("#");
											}
	
											contacts.add(info);
										}
									}
		
									// Advancing the sequence number invalidates any local database
									// read still in flight, so it cannot replace this server list
									// when it finishes later.
									localLoadSeq++;
									ContactsFragment.this.contacts.clear();
									ContactsFragment.this.contacts.addAll(contacts);
									filteredContacts.clear();
									filteredContacts.addAll(ContactsFragment.this.contacts);
									buildSectionLetters(ContactsFragment.this.contacts);
								
									Collections.sort(ContactsFragment.this.contacts, pinyinComparator);
																
									// When the list is shown, "first" in the "config" preferences
									// is set to false after each successful server load.
									if (flag) {
										showContacts("",ContactsFragment.this.contacts);
										
										// prefs is re-fetched from the application context so the
										// write does not depend on this fragment still having an
										// activity.
										prefs = SnapApplication.appContext.getSharedPreferences("config", SnapApplication.MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean("first", false);
										editor.commit();
									} else {
										android.os.Message message = new android.os.Message();
										message.what = 2;
										messageHandler.sendMessage(message);
									}
								
								}else{
									//不是正确的数据
									android.os.Message message = new android.os.Message();
									// A response with code "0" but no friends array reports its
									// message as code 3 and leaves the current list in place.
									message.what = 3;
									message.obj = resultMsg;
									messageHandler.sendMessage(message);
								}
							}
							ptrLayout.refreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
	
					// On a network failure the list falls back to the database copy through a
					// fresh local read.
					@Override
					public void onFailure(Throwable error, String content) {
						android.os.Message message = new android.os.Message();
						message.what = 4;
						messageHandler.sendMessage(message);
						
						loadLocalContacts();
					}
	
					// Ends the pull-to-refresh animation whether the request succeeded or failed.
					@Override
					public void onFinish() {
						ptrLayout.refreshComplete();
					}
	
				});
	}
	
	/**请求获取数据并且显示 */
	private void searchContacts(final String key, final int page) {
		// With an empty key the list is rebuilt from the in-memory contacts with no network call;
		// any other key runs a paged server search.
		final List<ContactsInfoVO> filterDateList = new ArrayList<ContactsInfoVO>();

		// A sorted copy is shown instead of contacts itself, and filteredContacts is reset to it
		// so the side bar reflects the full list again.
		if (TextUtils.isEmpty(key)) {
			filterDateList.clear();
			filterDateList.addAll(contacts);
			Collections.sort(filterDateList, pinyinComparator);

			filteredContacts.clear();
			filteredContacts.addAll(filterDateList);

			showContacts(key,filterDateList);
		} else {
			// Searches the server for key at the given page; results are parsed by hand from id,
			// name, position and dept fields.
			RequestParams params = new RequestParams();
			params.put("q", key);
			ImHelper.getHttpClient().request(ApiUrls.getUserSearchByIdUrl(page), params, new JsonResponseHandler() {
				@Override
				public void onStart() {
					// The full-screen loading indicator is used only for a fresh search; a
					// pull-to-refresh already shows its own header.
					if (!refreshing) {
						showLoading();
					}
				}
				
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					// A response is applied only if the search box still holds the same text, so
					// results for a superseded keyword are discarded.
					if(StringUtils.isEqual(key, searchEdit.getText().toString())){
						//搜索关键字未变则刷新数据
						ContactsFragment.this.page++;
						// A fresh search replaces the listed results, while a refresh appends this
						// page after the ones already shown.
						if(!refreshing){
							filteredContacts.clear();
						}
						
						try {
							String conde = JsonUtils.getString(response, "code");
							if("0".equals(conde)){
								JSONArray users = response.getJSONArray("users");
								List<ContactsInfoVO> infos = new ArrayList<ContactsInfoVO>();
								for (int i = 0; i < users.length(); i++) {
									ContactsInfoVO personalInfoVO = new ContactsInfoVO();
									JSONObject jsonObject = (JSONObject) users.get(i);
									personalInfoVO.setUserId(jsonObject.getString("id"));
									String name = jsonObject.getString("name");
									personalInfoVO.setUserName(name);
									personalInfoVO.setPos(JsonUtils.getString(jsonObject, "position"));
									personalInfoVO.setDeptInfos(JsonUtils.getString(jsonObject, "dept"));
									personalInfoVO.setSortLetters(ContactHelper.getSortLetter(name));
									infos.add(personalInfoVO);
								}
								
								// A page shorter than Constant.RECONNECT_LIMIT is taken as the
								// last one and disables further pulls.
								if(infos.size() < Constant.RECONNECT_LIMIT) {//如果返回的记录数小于限制值，不再加载更多
									hasMore = false;
								}
								
								// Each page is sorted on its own before appending, so after
								// several pages the list is a run of separately sorted pages.
								Collections.sort(infos, pinyinComparator);
								filteredContacts.addAll(infos);
								showContacts(key,filteredContacts);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Shows the server's failure text when there is any, otherwise a generic failure
				// message.
				@Override
				public void onFailure(Throwable error, String content) {
					if (TextUtils.isEmpty(content)) {
						ToastUtils.showToast(SnapApplication.appContext, "获取失败");
					} else {
						ToastUtils.showToast(SnapApplication.appContext, content);
					}
				}
				
				// Undoes whichever progress display onStart chose, using the same refreshing test.
				@Override
				public void onFinish() {
					if (!refreshing) {
						hideLoading();
					}else{
						ptrLayout.refreshComplete();
						
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds the list for infos on the UI thread; an empty key means the full contact list,
	 * anything else means keyword results. Returns quietly when the fragment is detached.
	 */
	public void showContacts(final String key, final List<ContactsInfoVO> infos) {

		final android.app.Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// searching is set here, and it gates which pull direction the refresh layout
				// allows.
				if (TextUtils.isEmpty(key)) {
					searching = false;
					if (contactsListView.getHeaderViewsCount() == 0 ){
						contactsListView.addHeaderView(headerView);
					}
				} else {
					searching = true;
					if(contactsListView.getHeaderViewsCount() > 0){
						contactsListView.removeHeaderView(headerView);
					}
				}
				// A new adapter is built on every call and set on the list, so no adapter state
				// survives between calls.
				contactsAdapter = new GroupedContactAdapter(ContactsFragment.this.rootView.getContext(), infos);
				// Keyword results hide the side bar, show details, hide empty section heads and
				// pass the keyword to the adapter.
				if (!TextUtils.isEmpty(key)) {
					sideBar.setVisibility(View.GONE);
					contactsAdapter.setShowDetails(true);
					contactsAdapter.setShowEmptyHead(false);
					contactsAdapter.setKeyword(key);
				}else{
					sideBar.setVisibility(View.VISIBLE);
				}
				
				contactsListView.setAdapter(contactsAdapter);
				// Setting a new adapter resets the scroll, so during a refresh the list is moved
				// back to one past the last recorded top row.
				if(refreshing && firstVisible >= 0){
					contactsListView.setSelection(firstVisible + 1);
				}
				
				// The no-results text appears only for a keyword search with zero matches, never
				// for an empty full list.
				if(!TextUtils.isEmpty(key) && infos.size()==0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
			}
		});

	}
	
	/**
	 * Handles each change of the search text; the paging fields are reset first because a new
	 * keyword starts a new search.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
			//搜索关键字发生变化，重置参数
			page = 1;
			refreshing = false;
			hasMore = true;
			searchKeyword = charSequence.toString();
			// Non-empty text covers the list and side bar with a new SearchResultFragment for the
			// current text, replacing any previous one.
			if (!TextUtils.isEmpty(charSequence)) {
				ptrLayout.setVisibility(View.GONE);
				sideBar.setVisibility(View.GONE);

				searchContainer.setVisibility(View.VISIBLE);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				if (searchFragment != null) {
					ft.remove(searchFragment);
				}
				searchFragment = SearchResultFragment.newInstance(charSequence.toString(), userType);
				ft.add(R.id.contentLayout, searchFragment);
				ft.commit();
			}else{
				// Clearing the text reveals the list again and rebuilds it from the cached
				// contacts, using searchContacts with an empty key.
				ptrLayout.setVisibility(View.VISIBLE);
				searchContainer.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				searchContacts("", page);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};
	
	/**
	 * Recomputes sectionLetters and letterIndex from the sort letters in the given list. For sort
	 * letters B, A, #, A with one starred contact, the sorted letters are [A, B], the star label
	 * goes in front, and "#" is appended, giving [star label, A, B, #].
	 */
	private void buildSectionLetters(List<ContactsInfoVO> filteredName) {
		
		// A fresh map each time, so letters from an earlier list never linger.
		letterIndex = new HashMap<String, Integer>();
		
		int number = filteredName.size();
		boolean hasStar = false;
		for (int index = 0; index < number; index++) {

			ContactsInfoVO contact = filteredName.get(index);
			String name = contact.getSortLetters();
			
			// Later contacts overwrite earlier ones, so each letter ends up mapped to its last
			// index in the list.
			letterIndex.put(name, index);
			
			if (contact.getStarFriend()) {
				hasStar = true;
			}
		}
		
		// "#" is skipped here because it is always added at the end below, whether or not any
		// contact carries it.
		Set<String> sectionLetterSet = letterIndex.keySet();
		Iterator<String> iterator = sectionLetterSet.iterator();
		List<String> sectionLetterList = new ArrayList<String>();
		while (iterator.hasNext()) {
			String first = iterator.next();
			if (!StringUtils.isEqual(first, "#")) {
				sectionLetterList.add(first);
			}
		}
		// Plain string order, so single uppercase letters come out alphabetical.
		Collections.sort(sectionLetterList);

		if (hasStar) {
			sectionLetterList.add(0, "星标好友"); // 添加星标好友到第一个位置
		}
		
		// One extra slot is reserved for "#"; an empty input list therefore yields just ["#"].
		sectionLetters = new String[sectionLetterList.size() + 1];
		sectionLetterList.toArray(sectionLetters);
		
		int numberSectionLetters = sectionLetters.length;
		sectionLetters[numberSectionLetters - 1] = "#";
	}

	/**
	 * 获取当前用户所在的部门并打开
	 */
	public void openMyDepts(){
		// Opens the user's own department directly when there is exactly one; zero or several open
		// the department list. A response without a result array opens nothing.
		ApiClient.getApi("dept/mydepts", new RequestParams(), new JsonResponseHandler() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					JSONArray data = JsonUtils.getJSONArray(response, "result");
					if (data != null) {
						deptCount = data.length();
						// Only with a single department is its deptId passed straight to the
						// organization view.
						if (deptCount == 1) {
							String id = JsonUtils.getString(data.getJSONObject(0), "deptId");
							ContactHelper.openOrganization(getActivity(), id);
						}else{
							ContactHelper.openMyDeptList(getActivity());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				if (getActivity() != null) {
					ToastUtils.showToast(getActivity(), R.string.request_error);
				}
			}
			
			@Override
			public void onFinish() {
			}
		});
	}
	
	/**打开外部部门列表*/
	public void openExternalDepts(){
		// The response body is not read; any successful reply opens the external departments
		// screen, and a failed request only shows an error toast.
		ApiClient.getApi("dept/outer", new RequestParams(), new JsonResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ExternalDeptsActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				if (getActivity() != null) {
					ToastUtils.showToast(getActivity(), R.string.request_error);
				}
			}
			
			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * 获取用户认证状态，已认证则打开部门或组织
	 */
	private void checkCertifyAndOpen(boolean isMyDept) {
		// First checks the user's authentication flag; a value of 1 opens the target at once.
		// Otherwise a second request fetches certification records, and any record with status 1
		// also counts as certified. isMyDept selects between openMyDepts and the organization root
		// with an empty id.
		RequestParams params = new RequestParams();
		params.put("userId", UserConfigManager.getInstance().getUserId4());
		ApiClient.postWithTenant(ApiUrls.getAuthObtainUrl(), params, new JsonResponseHandler() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				hideLoading();
				try {
					// A code other than "0" shows the server's message and opens nothing.
					if (TextUtils.equals("0", jsonObject.getString("code"))) {
						String authentication = String.valueOf(jsonObject.getInt("authentication"));
						// authentication: 1 已认证
						if (TextUtils.equals(authentication, "1")) {
							if (isMyDept) {
								openMyDepts();
							} else {
								ContactHelper.openOrganization(getActivity(), "");
							}
						} else {
							// The second request sends no parameters and decides from the
							// certification records alone.
							ApiClient.postWithTenant(ApiUrls.getAuthUserInfoUrl(), null,
									new JsonResponseHandler() {
										@Override
										public void onStart() {
											showLoading();
										}

										@Override
										public void onSuccess(int statusCode, JSONObject response) {
											hideLoading();
											MemCertifyResponse result = JsonUtils.fromJson(response.toString(), MemCertifyResponse.class);
											if (result != null && TextUtils.equals(result.getCode(), "0")) {
												boolean certified = false;
												List<MemCertifyStateResponse> list = result.getWenlianAuthc();
												// One record with status 1 is enough; the loop stops
												// at the first one.
												if (list != null && !list.isEmpty()) {
													for (MemCertifyStateResponse state : list) {
														if (state.getStatus() == 1) {
															certified = true;
															break;
														}
													}
												}
												// Without any certified record the user is sent to
												// the certification screen instead of the requested
												// view.
												if (certified) {
													if (isMyDept) {
														openMyDepts();
													} else {
														ContactHelper.openOrganization(getActivity(), "");
													}
												} else {
													// 没有已认证的状态，进入认证流程
													Intent intent = new Intent(getActivity(), WenLianCertifyActivity.class);
													startActivity(intent);
												}
											}
										}

										@Override
										public void onFailure(Throwable error, String content) {
											hideLoading();
											ToastUtils.showToast(getActivity(), getString(R.string.network_error));
										}
									});
						}
					} else {
						ToastUtils.showToast(getActivity(), jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				hideLoading();
				ToastUtils.showToast(getActivity(), getString(R.string.network_error));
			}
		});
	}

	/**
	 * Dispatches header taps by view id; the department row checks certification and then opens
	 * the user's departments, while the group row does the same for the organization root.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.ll_dept) {//部门
			checkCertifyAndOpen(true);
		} else if (i == R.id.ll_group) {//群组
			checkCertifyAndOpen(false);
		} else if (i == R.id.talk_group) {//讨论组（群）
			Intent intent = new Intent();
			intent.setClass(getActivity(), GroupListActivity.class);
			startActivity(intent);
		}else if (i == R.id.ll_external) {//外部通讯录
			// The external row and the contact row both open the same external departments screen.
			openExternalDepts();
		}
		else if (i == R.id.ll_contact) {//通讯录
			openExternalDepts();
		}
		else if (i == R.id.ll_new_friend) {//新朋友
			ContactHelper.openFriendRequests(getActivity());
			// Opening the request list and marking requests read happen together; only a
			// successful mark clears badge type 1 on the main tab and here and swaps the request
			// strip back to the new-friend row. A failure leaves the badge as it was.
			ContactHelper.markFriendsRead(getActivity(), new ImCallback() {
				@Override
				public void onSuccess(Object result) {
					ContactHelper.updateBadgeCount(1, 0, MainTabActivity.contactTabText);
					ContactHelper.setBadgeText(0, contactTabText);
					friendRequestLayout.setVisibility(View.GONE);
					newFriendLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailure(int errorCode, String msg) {

				}
			});
		} else if (i == R.id.rl_friend) {//好友请求
			ContactHelper.openFriendRequests(getActivity());
			ContactHelper.markFriendsRead(getActivity(), new ImCallback() {
				@Override
				public void onSuccess(Object result) {
					ContactHelper.updateBadgeCount(1, 0, MainTabActivity.contactTabText);
					ContactHelper.setBadgeText(0, contactTabText);
					friendRequestLayout.setVisibility(View.GONE);
					newFriendLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailure(int errorCode, String msg) {

				}
			});
		} else if (i == R.id.ll_mobile_contacts) {// 手机联系人
			startActivity(new Intent(getActivity(), MobileContactsActivity.class));
		}else if (i == R.id.officialAccount) {// 公众号
			OfficialAccountsListActivity.start(getActivity());
		}
	}
	
	/**
	 * Same behavior as tapping the new-friend row: open the request list and, once marked read,
	 * clear the badges and restore the new-friend row.
	 */
	SnapIconTextGridView.GridItem.ItemClickListener itemClickListener = new SnapIconTextGridView.GridItem.ItemClickListener() {
		@Override
		public void onItemClick(View view, SnapIconTextGridView.GridItem item) {
			ContactHelper.openFriendRequests(getActivity());
			ContactHelper.markFriendsRead(getActivity(), new ImCallback() {
				@Override
				public void onSuccess(Object result) {
					ContactHelper.updateBadgeCount(1, 0, MainTabActivity.contactTabText);
					ContactHelper.setBadgeText(0, contactTabText);
					friendRequestLayout.setVisibility(View.GONE);
					newFriendLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailure(int errorCode, String msg) {

				}
			});
		}
	};
	
	// 显示好友请求的数量上限
	final int displayLimit = 4;
	
	/**
	 * 收到未读的好友请求
	 */
	@UIEventHandler(UIEventType.GetUnReadFriendRequest)
	public void eventOnGetUnReadFriendRequest(UIEvent event){
		// Null or empty lists are ignored, so an existing badge and request strip stay as they are
		// when no requests arrive.
		List<ContactsInfoVO> list = (List<ContactsInfoVO>) event.getData("friendlist");
		if (list != null && list.size() > 0) {
			int count = list.size();
			ContactHelper.updateBadgeCount(1, count, MainTabActivity.contactTabText);
			ContactHelper.setBadgeText(count, contactTabText);
			showFriendRequests(list);
		}
	}
	
	/**群申请未读 */
	@UIEventHandler(UIEventType.GetUnReadGroupApply)
	public void eventOnGetUnReadGroupApplyRequest(UIEvent event){
		// Unread group applications use badge type 2 on the main tab and the group row's own
		// counter.
		int unReadCount = (Integer) event.getData("unReadCount");
		ContactHelper.updateBadgeCount(2, unReadCount, MainTabActivity.contactTabText);
		ContactHelper.setBadgeText(unReadCount, unreadGroupText);
	}
	
	/**
	 * 接收到数据刷新本地人员 FriendMsgAccept
	 */
	@UIEventHandler(UIEventType.FriendMsgAccept)
	public void eventOnFriendMsgAccept(UIEvent event){
		// The message body is read but not used; the server list is re-fetched to pick up the
		// accepted friend.
		ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) event.getData("data");
		//刷新本地人员列表 
		loadServerContacts(true);
		// the new friend's row in the local table holds only id and relation until synced
		ContactHelper.syncFriends();
	}
	
	/**
	 * 接收到数据刷新本地人员 FriendMsgDelete
	 */
	@UIEventHandler(UIEventType.FriendMsgDelete)
	public void eventOnFriendMsgDelete(UIEvent event){
		ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) event.getData("data");
		//刷新本地人员列表 
		loadServerContacts(true);
	}
	
	/**
	 * 接收到数据刷新本地人员
	 */
	@UIEventHandler(UIEventType.UpdateLocalContactInfo)
	public void eventOnUpdateLoaclContact(UIEvent event){
		// Re-reads the friend list from the database, which also cancels any earlier local read
		// still pending.
		loadLocalContacts();
	}

	/**
	 * 新朋友的消息显示
	 * */
	public void showFriendRequests(List<ContactsInfoVO> list) {
		// The request strip replaces the new-friend row until the requests are marked read in
		// onClick.
		friendRequestLayout.setVisibility(View.VISIBLE);
		newFriendLayout.setVisibility(View.GONE);
		List<SnapIconTextGridView.GridItem> items = new ArrayList<SnapIconTextGridView.GridItem>();
		// At most displayLimit avatars are shown; with 6 pending requests only the first 4 appear,
		// while the badge still shows 6.
		for (int i = 0; i < list.size() && i < displayLimit; i++) {
			ContactsInfoVO vo = list.get(i);
			SnapIconTextGridView.GridItem item = new SnapIconTextGridView.GridItem();
			items.add(item);
			item.setTag(vo);
			item.setIcon(ApiUrls.getSmallAvatarUrl(vo.getUserId()));
			item.setText(vo.getUserName());
			item.setClickable(false);
		}
		// The grid and each item are made non-clickable and the grid disabled, so the grid itself
		// does not take taps.
		friendRequestGrid.setClickable(false);
		friendRequestGrid.setPressed(false);
		friendRequestGrid.setEnabled(false);
		// Existing items are cleared before adding, so repeated events replace the strip instead
		// of growing it.
		friendRequestGrid.clearItems();
		friendRequestGrid.addItems(items);
		friendRequestGrid.notifyDataChanged();
	}
}
