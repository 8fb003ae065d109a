/*
 * Serializable holder for a search reply: a result code, a message and the list of result items.
 */
package com.neusoft.snap.nanjingwenlian.commontab.search.flowlayout.commonsearch;

import java.io.Serializable;
import java.util.List;

public class SearchDataInfo implements Serializable{
    public String code;
    public String msg;
    public List<SearchDataItemInfo> data;
}
