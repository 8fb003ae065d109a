/*
 * Shows group-chat search results. When launched in select mode, it also lets the user pick groups
 * into a bottom selection bar and hand them back to the caller. onCreate reads the intent extras,
 * builds the views and adapter, wires the listeners, and then loads any results passed in. Typing,
 * or the keyboard search action, sends the trimmed keyword to SearchGroupPresenter, which answers
 * through the show and handle callbacks. selectedUsers is given to the adapter and the bottom bar
 * and is changed by both; finishWithResult returns it under "mySelectUserVOs" in select mode.
 */
package com.neusoft.snap.search.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.MvpPresenter;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.search.group.SearchGroupContract.SearchGroupView;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.ptr.LoadingHeaderView;
import com.neusoft.snap.views.ptr.PtrClassicFrameLayout;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *　@desc 搜索群聊
 */
public class SearchGroupActivity extends SnapBaseMvpActivity implements SearchGroupView {
    private SnapTitleBar titleBar;
    private PtrClassicFrameLayout ptrFrameLayout;
    private ListView listView;
    private SearchEditText searchEditText;
    private SearchGroupAdapter adapter;
    /**
     * Keyword from the "searchStr" extra; it is put into the search field and given to the adapter
     * and presenter together with the preloaded groups.
     */
    private String searchKeyword;
    private TextView noResultView;
    /**
     * Preloaded results from the "msg_list" extra; when the caller passed none it is null, and
     * nothing is listed until the presenter reports results.
     */
    private List<TalkGroupVO> talkGroups;

    @Override
    public SearchGroupPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_group_act);
        searchKeyword = getIntent().getStringExtra("searchStr");
        // Both flags must be read before initViews, because initViews constructs the adapter with
        // imMode and gives it singleMode as its read-only flag.
        imMode = SelectHelper.isSelectMode(getIntent());
        singleMode = getIntent().getBooleanExtra("singleMode", true);

        initViews();
        setListeners();
        // Runs after setListeners, so the setText in setupData already fires the text watcher and
        // sends the initial keyword to the presenter before the preloaded results are handed over.
        setupData(savedInstanceState);
    }

    public SearchGroupPresenter newPresenter() {
        return new SearchGroupPresenter();
    }

    /**
     * Assigned only in select mode.
     */
    SelectMembersBottomView selectMembersBottomView;
    public void setupData(Bundle savedInstanceState) {

        searchEditText.setText(searchKeyword);

        talkGroups = (List<TalkGroupVO>) getIntent().getSerializableExtra("msg_list");
        if (talkGroups != null) {
            adapter.setReadOnly(singleMode);
            adapter.setGroups(talkGroups, searchKeyword);
            ((SearchGroupPresenter) presenter).setSearchResults(searchKeyword, talkGroups);
        }

        // In select mode the activity registers itself with SelectHelper, restores earlier
        // selections, and wires the confirm button and the bottom-bar item clicks; onDestroy
        // unregisters it.
        if (imMode) {
            SelectHelper.pushActivity(this);
            selectMembersBottomView = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            initSelectedUsers();
            selectMembersBottomView.setSaveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectHelper.confirmSelection(getActivity(), selectedUsers, selectMembersBottomView);
                }
            });
            selectMembersBottomView.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
                // position indexes selectedUsers as shown in the bottom bar. The adapter deselects
                // the entry before it is removed from the list, and the bar is then redrawn from
                // the shortened list.
                @Override
                public void onItemClick(StretchedListView parent, View view, int position, long id) {
                    // 选中状态删去
                    adapter.deselect(selectedUsers.get(position));
                    // 底部view删去
                    selectedUsers.remove(selectedUsers.get(position));
                    selectMembersBottomView.setMembers(selectedUsers);
                }
            });
        }
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        ptrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.search_group_ptr);
        listView = (ListView) findViewById(R.id.search_group_listview);
        searchEditText = (SearchEditText) findViewById(R.id.search_group_search_edit);

        initPullToRefresh();
        adapter = new SearchGroupAdapter(getActivity(), imMode);
        adapter.setReadOnly(singleMode);
        listView.setAdapter(adapter);
        noResultView = (TextView) findViewById(R.id.search_no_result);
    }

    public void setListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        searchEditText.addTextChangedListener(searchTextWatcher);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action is consumed; other actions return false and keep
                // their default handling. The watcher already sends each edit, so this resends the
                // current keyword after hiding the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(SearchGroupActivity.this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ((SearchGroupPresenter) presenter).onKeywordChanged(searchEditText.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        adapter.setGroupSelectListener(new SearchGroupAdapter.GroupSelectListener() {
            @Override
            public void onGroupSelectChanged(TalkGroupVO talkGroup, boolean checked, boolean isBlank, boolean dealOne) {
                // A change counts only for a non-null group with isBlank set. With dealOne, the
                // group goes to SelectHelper.selectOne instead of being toggled in selectedUsers;
                // the bottom bar is redrawn in both cases.
                if (talkGroup != null && isBlank) {
                    if (dealOne) {
                        SelectHelper.selectOne(talkGroup);
                    } else {
                        if (checked) {
                            selectedUsers.add(talkGroup);
                        } else {
                            selectedUsers.remove(talkGroup);
                        }
                    }
                    selectMembersBottomView.setMembers(selectedUsers);
                }
            }
        });

        // A pull-down asks the presenter for the next page, and footer load-more is turned off
        // because checkCanDoLoadMore returns false.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                ((SearchGroupPresenter) presenter).loadNextPage();
            }

            @Override
            public void onLoadMore(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes listView in place of the given content view, so the refresh check is made
                // against the list itself.
                return super.checkCanDoRefresh(frame, listView, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return false;
            }
        });

    }

    /**
     * Sends every edit, trimmed, to the presenter; only onTextChanged does any work.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((SearchGroupPresenter) presenter).onKeywordChanged(s.toString().trim());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Starts empty; in select mode initSelectedUsers replaces it with the list from the
     * "mySelectUserVOs" extra.
     */
    private ArrayList<SelectBaseVO> selectedUsers = new ArrayList<SelectBaseVO>();

    private boolean imMode = false;

    /**
     * Stays true when the "singleMode" extra is absent, and is applied to the adapter as its
     * read-only flag.
     */
    private boolean singleMode = true;

    private void initSelectedUsers() {
        // A missing extra gives null, which is replaced by an empty list so the later add, remove
        // and get calls have a list to work on.
        selectedUsers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if (selectedUsers == null) {
            selectedUsers = new ArrayList<SelectBaseVO>();
        }

        adapter.setReadOnly(singleMode);
        // Both the adapter and the bottom bar start from the caller's earlier selection.
        adapter.setSelectedList((List) selectedUsers);
        selectMembersBottomView.setMembers(selectedUsers);

    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the title bar's left button, so the selection is returned
        // either way.
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        if (imMode) {
            SelectHelper.removeActivity(this);
        }
        super.onDestroy();
    }

    /**
     * In select mode the current selection goes back under the same "mySelectUserVOs" key it was
     * read from, with RESULT_OK; otherwise the activity finishes without setting a result.
     */
    private void finishWithResult() {
        if (imMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs", selectedUsers);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    private void initPullToRefresh() {
        // The header view is also added as a UI handler so it follows pull progress; the footer is
        // only attached as a view.
        ptrFrameLayout.setLastUpdateTimeRelateObject(this);
        final LoadingHeaderView headerView = new LoadingHeaderView(getActivity());
        ptrFrameLayout.setHeaderView(headerView);
        ptrFrameLayout.addPtrUIHandler(headerView);

        final LoadingHeaderView footerView = new LoadingHeaderView(getActivity());
        ptrFrameLayout.setFooterView(footerView);
    }

    @Override
    public void showGroups(List<TalkGroupVO> result, String searchKeyword) {
        noResultView.setVisibility(View.GONE);
        // A null result only hides the no-result view and leaves the refresh indicator running.
        // Otherwise the selection is applied again after new groups are set, so selection marks
        // carry over to the new rows.
        if (result != null) {
            ptrFrameLayout.refreshComplete();
            adapter.setGroups(result, searchKeyword);
            if (imMode) {
                adapter.setSelectedList((List) selectedUsers);
            }
        }
    }

    @Override
    public void showEmptyKeyword() {
        // Clears the rows without showing the no-result text, which keeps an empty keyword apart
        // from a search that found nothing (showNoResult).
        adapter.clearGroups();
        noResultView.setVisibility(View.GONE);
    }

    @Override
    public void showError(String error) {
        // Error paths clear the rows and show a fixed toast; the error text passed in is not
        // displayed.
        adapter.clearGroups();
        ToastUtils.showToast(getActivity(), getString(R.string.search_failed));
    }

    @Override
    public void showNoResult() {
        adapter.clearGroups();
        noResultView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNetworkError() {
        adapter.clearGroups();
        ToastUtils.showToast(getActivity(), getString(R.string.network_error));
    }

    @Override
    public void handleRefreshState(boolean loadMore) {
        // Shows the loading indicator only when loadMore is false; handleLoadMoreState hides it
        // once hasMore is false.
        if (!loadMore) {
            showLoading();
        }
    }


    @Override
    public void handleLoadMoreState(boolean hasMore) {
        if (!hasMore) {
            hideLoading();
        }
    }

    /**
     * 启动群聊搜索页面
     *
     * @param con       上下文
     * @param searchStr 要搜索群聊的关键字
     * @param results   要搜索群聊的数据
     */
    public static void start(Context con, String searchStr, List<TalkGroupVO> results) {
        // results is cast to Serializable, so a non-null list must be a serializable
        // implementation such as ArrayList or the cast throws ClassCastException; a null context
        // does nothing.
        if (con != null) {
            Intent intent = new Intent(con, SearchGroupActivity.class);
            intent.putExtra("searchStr", searchStr);
            intent.putExtra("msg_list", (Serializable) results);
            con.startActivity(intent);
        }
    }
}
