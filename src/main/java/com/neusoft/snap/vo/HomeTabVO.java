/*
 * Tab descriptor of key, title and url, sorted by key in String order.
 */
package com.neusoft.snap.vo;

public class HomeTabVO implements Comparable {
    public String key;
    public String title;
    public String url;
    @Override
    public int compareTo(Object o) {
        HomeTabVO homeTabVO = (HomeTabVO)o;
        return key.compareTo(homeTabVO.key);
    }
}
