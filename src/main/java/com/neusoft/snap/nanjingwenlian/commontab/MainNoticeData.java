/*
 * Serializable holder for a count string and a list of blog entries.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import java.io.Serializable;
import java.util.List;

public class MainNoticeData implements Serializable {

    public String count;

    public List<MainNoticeBlogData> blogList;
}
