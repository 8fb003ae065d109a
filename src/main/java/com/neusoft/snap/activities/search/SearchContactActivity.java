/*
 * Searches contacts on the server by keyword, shows them page by page and, in select mode, lets
 * the user pick one or several to hand back to the caller. onCreate reads the keyword and mode
 * flags from the intent; initViews builds the list, pull-to-refresh layout and adapter;
 * setListeners wires the search box, selection callback and pull handler; loadData seeds the list
 * from the intent and, in select mode, restores earlier picks. Typing or pressing search resets
 * paging and calls searchContacts, while pulling down requests the next page and appends it. The
 * fields pageIndex, refreshing, searchStr and contacts are shared between these callers and the
 * HTTP response handler.
 */
package com.neusoft.snap.activities.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.adapter.ContactSearchAdapter;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactActivity extends NmafFragmentActivity {
    private SnapTitleBar titleBar;
    private ListView listView;
    private ContactSearchAdapter adapter;
    private SearchEditText searchEdit;
    private String searchStr;
    private PtrClassicFrameLayout ptrLayout;

    private List<ContactsInfoVO> contacts = new ArrayList<>();
    /**
     * Page the next request asks for. It starts at 2 so a pull after opening with an intent list
     * asks for page 2; a new keyword sets it to 1 and each kept response adds one. Example: open,
     * pull (page 2 fetched, index 3), type a letter (page 1 fetched, index 2).
     */
    private int pageIndex = 2;

    /**
     * True until the first text change, which comes from the setText in loadData rather than from
     * the user.
     */
    private boolean skipFirstChange = true;

    /**
     * Whether the running request was started by a pull; it chooses between loading view and pull
     * header, and between replacing and appending contacts.
     */
    private boolean refreshing = false;
    /**
     * Set false when a page brings fewer rows than a limit (10 for the intent list,
     * Constant.RECONNECT_LIMIT for server pages); each new search sets it back to true.
     */
    private boolean hasMore = true;

    private boolean selectMode = false;
    private boolean singleMode = true;
    /**
     * Users picked in multi-select mode; replaced by the intent's list in restoreSelectedUsers and
     * returned under mySelectUserVOs by finishWithResult.
     */
    private ArrayList<SelectBaseVO> selectedUsers = new ArrayList<>();
    /**
     * Bottom strip of picked members; it is only looked up in loadData when select mode is on.
     */
    SelectMembersBottomView selectMembersBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);

        searchStr = getIntent().getStringExtra("searchStr");

        selectMode = SelectHelper.isSelectMode(this.getIntent());
        // Defaults to true when the caller sets no flag; it is passed to the adapter as its detail
        // mode.
        singleMode = getIntent().getBooleanExtra("singleMode", true);

        initViews();
        setListeners();
        loadData();
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.search_ptr_layout);
        listView = (ListView) findViewById(R.id.search_contact_listview);
        searchEdit = (SearchEditText) findViewById(R.id.search_contact_search_edit);

        initPtrHeaderFooter();
        // The adapter is created here, before setListeners registers its select listener and
        // before loadData fills it.
        adapter = new ContactSearchAdapter(getActivity(), selectMode);
        listView.setAdapter(adapter);
    }

    /**
     * One LoadingHeaderView serves as the pull header and as a UI handler so it can follow the
     * pull, and a second instance is set as the footer, which checkCanDoLoadMore below never lets
     * the user trigger.
     */
    private void initPtrHeaderFooter() {
        ptrLayout.setLastUpdateTimeRelateObject(this);
        LoadingHeaderView mLoadingHeaderView = new LoadingHeaderView(getActivity());
        ptrLayout.setHeaderView(mLoadingHeaderView);
        ptrLayout.addPtrUIHandler(mLoadingHeaderView);
        LoadingHeaderView mLoadingHeaderView2 = new LoadingHeaderView(getActivity());
        ptrLayout.setFooterView(mLoadingHeaderView2);
    }

    public void setListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘

                    // Pressing search starts a fresh query from page 1 with the trimmed text and
                    // stores it in searchStr, so the response's keyword check accepts the reply.
                    pageIndex = 1;
                    refreshing = false;
                    hasMore = true;
                    searchStr = searchEdit.getText().toString().trim();
                    searchContacts(searchStr, pageIndex);
                    return true;
                }
                return false;
            }
        });

        // The listener reads the selectedUsers field on each call, so it works on the list that
        // restoreSelectedUsers later puts there.
        adapter.setListener(new ContactSearchAdapter.SelectListener() {
            @Override
            public void onItemChecked(ContactsInfoVO user, boolean isChecked, boolean isAvailable, boolean onlyOne) {
                if (user != null && isAvailable) {
                    // In single-pick mode choosing oneself is refused with a toast; any other user
                    // goes straight to SelectHelper.selectOne.
                    if (onlyOne) {
                        if(TextUtils.equals(user.getUserId(),UserConfigManager.getInstance().getUserId4())){
                            ToastUtils.showToast(getActivity(), getResources().getString(R.string.can_not_forward_to_self));
                            return;
                        }
                        SelectHelper.selectOne(user);
                    } else if (isChecked){
                        selectedUsers.add(user);
                    } else{
                        selectedUsers.remove(user);
                    }
                    // The bottom strip is redrawn after each change so it mirrors selectedUsers.
                    selectMembersBottom.setMembers(selectedUsers);
                }
            }
        });
        ptrLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reuses the current keyword and the next page index; with refreshing set,
                // the reply is appended and the loading view stays hidden.
                refreshing = true;
                searchContacts(searchStr, pageIndex);
            }

            @Override
            public void onLoadMore(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes the list view in place of the content view handed in, so the pull check
                // is made against the list itself.
                return super.checkCanDoRefresh(frame, listView, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return false;
            }
        });
        // The back arrow, like the back key, goes through finishWithResult, which in select mode
        // returns the current picks.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * In select mode the result carries selectedUsers under the same key restoreSelectedUsers
     * reads, so a caller can pass it back when reopening this screen.
     */
    private void finishWithResult() {
        if (selectMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs",selectedUsers);
            setResult(Activity.RESULT_OK,intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (selectMode) {
            // Undoes the pushActivity made in loadData, which likewise happens only in select
            // mode.
            SelectHelper.removeActivity(this);
        }
        super.onDestroy();
    }

    public void loadData() {
        // This setText fires the text watcher once; skipFirstChange turns that call into a no-op
        // so the intent list below is not replaced by a new request.
        searchEdit.setText(searchStr);
        try {
            contacts = (List<ContactsInfoVO>) getIntent().getSerializableExtra("msg_list");
            if (contacts != null) {
                adapter.setDetailMode(singleMode);
                adapter.setContacts(contacts, searchStr);
                // Fewer than 10 passed-in rows marks the result as complete.
                if(contacts.size()<10){
                    hasMore = false;
                }
            } else {
                contacts = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (selectMode) {
            SelectHelper.pushActivity(this);
            selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            restoreSelectedUsers();
            selectMembersBottom.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectHelper.confirmSelection(getActivity(),selectedUsers,selectMembersBottom);
                }
            });
            selectMembersBottom.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                @Override
                public void onItemClick(StretchedListView parent, View view, int position, long id) {
                    // The adapter is told first and both get(position) calls run before the
                    // remove, since removing earlier would shift later entries down and make
                    // position point at another user.
                    adapter.deselect(selectedUsers.get(position));
                    selectedUsers.remove(selectedUsers.get(position));
                    selectMembersBottom.setMembers(selectedUsers);
                }
            });
        }
    }

    private void restoreSelectedUsers() {
        // A missing extra yields null, which becomes an empty list so add and remove in the select
        // listener work.
        selectedUsers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<>();
        }
        adapter.setDetailMode(singleMode);
        adapter.setSelected(selectedUsers);
        selectMembersBottom.setMembers(selectedUsers);
    }

    /**
     * An empty keyword only clears the list and sends no request; without network a toast is
     * shown. Otherwise the given page for keyword is requested, and the handler updates the shared
     * contacts list only while the reply still matches searchStr.
     */
    public void searchContacts(String keyword, int pageIndex) {
        if (TextUtils.isEmpty(keyword)) {
            if (adapter != null) {
                contacts.clear();
                adapter.setContacts(contacts, keyword);
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToast(this, getString(R.string.network_error));
            } else {
                RequestParams rp = new RequestParams();
                rp.put("q",keyword);
                ImHelper.getHttpClient().request(ApiUrls.getUserSearchByIdUrl(pageIndex), rp, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                        // A pull already shows its own header, so the loading view appears only
                        // for typed or submitted searches.
                        if(!refreshing) {
                            showLoading();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);
                        // A response is dropped when the current keyword is no longer the one it
                        // was requested for. This stops older keystrokes from overwriting newer
                        // results. The page index advances only for a response that is kept.
                        if(StringUtils.isEqual(keyword, searchStr)) {
                            SearchContactActivity.this.pageIndex ++;
                            if(!refreshing) {
                                // A non-pull reply replaces the list; a pull reply is appended to
                                // it.
                                contacts.clear();
                            }
                            try {
                                String code = JsonUtils.getString(response, "code");
                                // Only code "0" counts as success; any other code adds nothing to
                                // the list.
                                if (TextUtils.equals("0",code)) {
                                    JSONArray userList = JsonUtils.getJSONArray(response, "users");
                                    List<ContactsInfoVO> mResultUserVOList = new ArrayList<>();
                                    if (userList != null) {
                                        for (int i = 0; i < userList.length(); i++) {
                                            ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
                                            JSONObject user = (JSONObject) userList.get(i);
                                            String id = JsonUtils.getString(user, "id");
                                            String name = JsonUtils.getString(user, "name");
                                            contactsInfoVO.setUserId(id);
                                            contactsInfoVO.setUserName(name);
                                            contactsInfoVO.setPos(JsonUtils.getString(user, "position"));
                                            contactsInfoVO.setDeptInfos(JsonUtils.getString(user, "dept"));
                                            // Each user's sort letter is derived from the name by
                                            // ContactHelper.getSortLetter.
                                            String firstLetter = ContactHelper.getSortLetter(name);
                                            contactsInfoVO.setSortLetters(firstLetter);
                                            mResultUserVOList.add(contactsInfoVO);
                                        }
                                        // A page shorter than the limit is taken as the last one.
                                        if(mResultUserVOList.size()< Constant.RECONNECT_LIMIT) {
                                            hasMore = false;
                                        }
                                        contacts.addAll(mResultUserVOList);
                                        if (getActivity() != null && contacts != null) {
                                            if (adapter != null) {
                                                adapter.setContacts(contacts, keyword);
                                                if(refreshing) {
                                                    // After a pull the view moves one row below its
                                                    // first visible row.
                                                    listView.setSelection(listView.getFirstVisiblePosition() + 1);
                                                }
                                            } else {
                                                adapter = new ContactSearchAdapter(getActivity(), selectMode);
                                                adapter.setContacts(contacts, keyword);
                                                listView.setAdapter(adapter);
                                            }
                                            if (selectMode) {
                                                // Re-applying the selection lets checked marks
                                                // survive the new contact list.
                                                adapter.setSelected(selectedUsers);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        Toast.makeText(getActivity(), "搜索联系人失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        // Mirrors onStart: normal searches hide the loading view, pulls close the
                        // pull header.
                        if(!refreshing) {
                            hideLoading();
                        } else {
                            ptrLayout.refreshComplete();
                        }
                    }
                });
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //忽略 loadData 中 setText 引起的首次变化
            if(skipFirstChange) {
                skipFirstChange = false;
                return;
            }
            // Every user edit starts over at page 1 with the raw, untrimmed text, which also
            // becomes searchStr for the response check.
            pageIndex = 1;
            refreshing = false;
            hasMore = true;
            searchStr = s.toString();
            searchContacts(s.toString(), pageIndex);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
