package com.neusoft.snap.views.ptr;

/**
 * Receives the state changes of a {@link PtrFrameLayout}, so a header can show them.
 */
public interface PtrUIHandler {

    /**
     * The header went back to its rest position and the frame is idle again.
     */
    void onUIReset(PtrFrameLayout frame);

    /**
     * The user started pulling the header out.
     */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    /**
     * The header moved.
     *
     * @param offset          how far the header is pulled out, in pixels
     * @param offsetToRefresh the offset past which a release starts the refresh
     */
    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, int offset,
                            int offsetToRefresh);
}
