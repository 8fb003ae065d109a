/*
 * Implements every SwipeLayout.SwipeListener method as a no-op, so a subclass can override just
 * the swipe events it needs.
 */
package com.neusoft.snap.views;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {

    }

    @Override
    public void onStartDrag(SwipeLayout layout) {

    }

    @Override
    public void onClose(SwipeLayout layout) {

    }

    @Override
    public void onUpdateProgress(SwipeLayout layout, int delta_X, int delta_Y) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }
}
