/*
 * Drives the group search screen. onKeywordChanged resets to page 1 and searches, loadNextPage
 * asks for the next page of the stored keyword, and searchGroups calls GroupSearchApi and merges
 * each reply into the accumulated groups list. Replies are dropped when the view is detached or
 * the keyword has since changed. Page 1 replaces the list, while later pages append to it.
 * setSearchResults can seed the keyword and groups from an earlier search.
 */
package com.neusoft.snap.search.group;

import android.text.TextUtils;

import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.vo.TalkGroupVO;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupPresenter extends BasePresenter<SearchGroupContract.SearchGroupView> {

    // 是否首次调用
    private boolean firstCall = true;

    private String keyword;

    private int page = 1;

    private List<TalkGroupVO> groups = new ArrayList<TalkGroupVO>();

    /**
     * Always the network-backed GroupSearcher, created with the presenter.
     */
    private GroupSearchApi searchApi = new GroupSearcher();

    /**
     * 设置群组查询结果
     * @param groups
     */
    public void setSearchResults(String keyword, List<TalkGroupVO> groups) {
        // Results are appended rather than replacing the list, and page is left unchanged.
        this.keyword = keyword;
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    @Override
    public void start() {

    }

    public void searchGroups(int page, final String keyword) {
        // Without a network, no request is sent and only the error is shown.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (isViewAttached()) {
                getView().showNetworkError();
            }
        } else {
            final int requestPage = page;
            searchApi.search(page, keyword, new GroupSearchApi.GroupSearchCallback() {
                @Override
                public void onSuccess(List<TalkGroupVO> groups) {
                    // A late response for an older keyword is ignored. The page test uses this
                    // request's page, not the field.
                    if (isViewAttached() && TextUtils.equals(keyword, SearchGroupPresenter.this.keyword)) {
                        if (requestPage == 1) {
                            // 第一页时，原有群组列表被清空
                            SearchGroupPresenter.this.groups.clear();
                        }
                        SearchGroupPresenter.this.groups.addAll(groups);
                        // An empty later page keeps the earlier results, so showGroups is called
                        // again. showNoResult appears only when nothing has accumulated.
                        if (SearchGroupPresenter.this.groups.isEmpty()) {
                            getView().showNoResult();
                        } else {
                            getView().showGroups(SearchGroupPresenter.this.groups, keyword);
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    // Unlike success, a failure is shown whatever keyword it came from.
                    if (isViewAttached()) {
                        getView().showError(message);
                    }
                }
            });
        }
    }

    /** 加载下一页 */
    public void loadNextPage() {
        page++;
        // Reuses the stored keyword, so this follows whatever onKeywordChanged or setSearchResults
        // last set.
        searchGroups(page, keyword);
    }

    /** 关键词变化 */
    public void onKeywordChanged(String keyword) {
        if (firstCall) {
            firstCall = false;
        } else {
            // Resetting page here means the next loadNextPage requests page 2. An empty keyword
            // shows the empty state without a request and leaves the accumulated groups untouched.
            page = 1;
            this.keyword = keyword;
            if (TextUtils.isEmpty(this.keyword)) {
                if (isViewAttached()) {
                    getView().showEmptyKeyword();
                }
            } else {
                searchGroups(page, this.keyword);
            }
        }
    }
}
