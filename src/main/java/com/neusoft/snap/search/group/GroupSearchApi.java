package com.neusoft.snap.search.group;

import com.neusoft.snap.vo.TalkGroupVO;

import java.util.List;

/**
 * Searches the groups by keyword, one page at a time.
 */
public interface GroupSearchApi {

    void search(int page, String keyword, GroupSearchCallback callback);

    interface GroupSearchCallback {

        void onSuccess(List<TalkGroupVO> groups);

        void onFailure(String message);
    }
}
