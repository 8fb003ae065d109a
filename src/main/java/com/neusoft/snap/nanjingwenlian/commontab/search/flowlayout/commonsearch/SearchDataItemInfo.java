/*
 * One search result holding a title, an author, a link and a creation time. Items sort newest
 * first.
 */
package com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch;

import java.io.Serializable;

class SearchDataItemInfo implements Serializable,Comparable<SearchDataItemInfo> {
    public String blogTitle;
    public String authorName;
    public String blogURL;
    public Long createTime;

    /**
     * Compares the other item's time against this one's, which reverses the natural order; both
     * createTime values must be non-null.
     */
    @Override
    public int compareTo(SearchDataItemInfo another) {
        //自定义根据时间排序
        return another.createTime.compareTo(createTime);
    }
}
