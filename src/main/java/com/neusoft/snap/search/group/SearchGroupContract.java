/*
 * Declares what the presenter can tell the group search screen: results together with the keyword
 * used for highlighting, no result, network or query errors, an empty keyword, and refresh or
 * load-more state.
 */
package com.neusoft.snap.search.group;

import com.neusoft.androidlib.mvp.BaseView;
import com.neusoft.snap.vo.TalkGroupVO;

import java.util.List;

public interface SearchGroupContract {
    interface SearchGroupView extends BaseView {
        // 显示群组列表
        void showGroups(List<TalkGroupVO> groupList, String keyword);
        // 无数据
        void showNoResult();
        // 网络错误
        void showNetworkError();
        // 查询出错
        void showError(String message);
        // 空关键词
        void showEmptyKeyword();
        // 刷新状态
        void handleRefreshState(boolean loadMore);
        // 加载更多状态
        void handleLoadMoreState(boolean hasMore);
    }
}
