/*
 * Callback that CommonTabAdapter invokes with a newly selected tab's data.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

public interface OnTabSelectedListener<T> {

    public void onSelected(T item);
}
