/*
 * Pull-to-refresh container that moves its header, content and footer together by one signed
 * offset, currentPos, which is positive while the header is out and negative while the footer is
 * out. dispatchTouchEvent turns vertical finger movement into offset steps divided by the
 * resistance. movePos shifts the three children, moves the status from INIT to PREPARE and
 * notifies the UI handlers. A release past the threshold, or reaching it during the pull when
 * pullToRefresh is set, switches to LOADING and calls the handler. refreshComplete sets COMPLETE
 * and animates back, and reaching offset 0 resets the status to INIT. Animations step movePos from
 * a posted Runnable driven by a Scroller.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container. Its content is the single child given in the layout; a header set
 * with {@link #setHeaderView} sits above it and a footer set with {@link #setFooterView} below it.
 * Pulling the header down past {@code header height * ratio} and releasing it starts
 * {@link PtrHandler2#onRefreshBegin}; pulling the footer up the same way starts
 * {@link PtrHandler#onLoadMore}. {@link #refreshComplete()} ends either and closes the header.
 */
public class PtrFrameLayout extends ViewGroup {

    /**
     * One cycle runs INIT, then PREPARE on the first move away from 0, then LOADING once a refresh
     * or load-more starts, then COMPLETE from refreshComplete, then INIT again when the offset is
     * back at 0.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * Delay between two steps of the closing animation, about one frame.
     */
    private static final int FRAME_DELAY = 16;

    private View headerView;
    private View footerView;
    private View contentView;
    private PtrHandler2 ptrHandler;
    /**
     * Notified for header-side events only; footer-side events go to the footer view itself when
     * it implements PtrUIHandler.
     */
    private final List<PtrUIHandler> uiHandlers = new ArrayList<PtrUIHandler>();

    private byte status = PTR_STATUS_INIT;
    /**
     * How far the content is moved: above 0 the header is pulled out, below 0 the footer.
     */
    private int currentPos = 0;
    /**
     * Both heights are set in onMeasure and stay 0 until the first measure, which makes
     * offsetToRefresh 0; onRelease and movePos then never start a refresh.
     */
    private int headerHeight = 0;
    private int footerHeight = 0;

    /**
     * Defaults until setupHeader or the setters change them; setupHeader sets
     * durationToCloseHeader to 500.
     */
    private float resistance = 1.7f;
    private float ratioOfHeaderHeightToRefresh = 1.2f;
    private int durationToClose = 200;
    private int durationToCloseHeader = 1000;
    private boolean pullToRefresh = false;
    private boolean keepHeaderWhenRefresh = true;

    /**
     * Per-gesture state, reset on ACTION_DOWN: underTouch spans down to up or cancel, dragging
     * marks that the frame took over the moves, cancelSent limits the children to one cancel, and
     * pendingOffset carries the fractional remainder of the resisted movement.
     */
    private boolean underTouch = false;
    private boolean dragging = false;
    private boolean cancelSent = false;
    private float downY;
    private float lastY;
    private float pendingOffset;
    private final int touchSlop;

    private final Scroller scroller;
    /**
     * Each run advances the scroller and moves to its current Y, reposting itself about once a
     * frame. On the last run it moves to the final Y so the animation ends exactly on its target.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            movePos(scroller.getCurrY());
            if (more && !scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else {
                movePos(scroller.getFinalY());
            }
        }
    };

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // One child is the content. With more, the first is the header, the next the content and
        // a third the footer.
        int count = getChildCount();
        if (count == 1) {
            contentView = getChildAt(0);
        } else if (count > 1) {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            if (count > 2) {
                footerView = getChildAt(2);
            }
        }
    }

    public void setHeaderView(View header) {
        headerView = replaceChild(headerView, header);
    }

    public void setFooterView(View footer) {
        footerView = replaceChild(footerView, footer);
        if (footer instanceof PtrUIHandler) {
            ((PtrUIHandler) footer).onUIReset(this);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    /**
     * Removes the old view only when it differs from the new one, and adds the new one only when
     * it is not already a child, so setting the same view twice changes nothing. Passing null
     * removes the old view and clears the field.
     */
    private View replaceChild(View old, View view) {
        if (old != null && old != view) {
            removeView(old);
        }
        if (view != null && view.getParent() != this) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                // A default is needed because onLayout casts every part's layout params to
                // MarginLayoutParams.
                lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            addView(view, lp);
        }
        return view;
    }

    public void setPtrHandler(PtrHandler2 handler) {
        ptrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    /**
     * Applies the header settings the app's screens use: resistance 1.7, refresh at 1.2 times
     * the header height on release, and the header kept open while refreshing.
     */
    public void setupHeader() {
        setResistance(1.7f);
        setRatioOfHeaderHeightToRefresh(1.2f);
        setDurationToClose(200);
        setDurationToCloseHeader(500);
        setPullToRefresh(false);
        setKeepHeaderWhenRefresh(true);
    }

    /**
     * The finger moves this many times farther than the header.
     */
    public void setResistance(float resistance) {
        // A zero or negative value would divide by zero or reverse the pull in dispatchTouchEvent,
        // so it falls back to 1.
        this.resistance = resistance > 0 ? resistance : 1f;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        this.ratioOfHeaderHeightToRefresh = ratio;
    }

    /**
     * Duration of going back after a release that starts nothing.
     */
    public void setDurationToClose(int duration) {
        this.durationToClose = duration;
    }

    /**
     * Duration of closing the header after {@link #refreshComplete()}.
     */
    public void setDurationToCloseHeader(int duration) {
        this.durationToCloseHeader = duration;
    }

    /**
     * True starts the refresh as soon as the header is pulled far enough, false on release.
     */
    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public void setKeepHeaderWhenRefresh(boolean keep) {
        this.keepHeaderWhenRefresh = keep;
    }

    public boolean isRefreshing() {
        return status == PTR_STATUS_LOADING;
    }

    /**
     * True while the footer (load more) rather than the header is pulled out or loading.
     */
    public boolean isPullingFooter() {
        return currentPos < 0;
    }

    /**
     * Ends the running refresh or load-more and closes the header or footer.
     */
    public void refreshComplete() {
        // Only a running refresh or load-more is ended; a call in any other state does nothing, so
        // repeated calls are harmless.
        if (status != PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_COMPLETE;
        // The side is taken from the sign of the offset at completion: a negative offset means the
        // footer was loading.
        boolean footer = currentPos < 0;
        for (PtrUIHandler handler : handlersFor(footer)) {
            handler.onUIRefreshComplete(this);
        }
        // While the finger holds the header out it stays; the release closes it.
        if (!underTouch || currentPos == 0) {
            // If the finger still holds the header out, nothing moves here; the status is now
            // COMPLETE, so the later onRelease takes its else branch and closes with
            // durationToClose.
            smoothMoveTo(0, durationToCloseHeader);
        }
    }

    /**
     * With a 100 px header and ratio 1.2 this gives 120; the cast truncates any fraction.
     */
    private int offsetToRefresh(boolean footer) {
        return (int) ((footer ? footerHeight : headerHeight) * ratioOfHeaderHeightToRefresh);
    }

    /**
     * Builds a new list on each call, so handlers added while it is being iterated do not affect
     * the current notification.
     */
    private List<PtrUIHandler> handlersFor(boolean footer) {
        List<PtrUIHandler> handlers = new ArrayList<PtrUIHandler>();
        if (footer) {
            if (footerView instanceof PtrUIHandler) {
                handlers.add((PtrUIHandler) footerView);
            }
        } else {
            handlers.addAll(uiHandlers);
        }
        return handlers;
    }

    /**
     * A new pull only starts while idle or preparing; while LOADING or COMPLETE the header cannot
     * be pulled from rest.
     */
    private boolean canPullHeader() {
        return headerView != null && ptrHandler != null
                && (status == PTR_STATUS_INIT || status == PTR_STATUS_PREPARE)
                && ptrHandler.checkCanDoRefresh(this, contentView, headerView);
    }

    private boolean canPullFooter() {
        // The footer can only be pulled when the handler is a PtrHandler, since only that type has
        // checkCanDoLoadMore and onLoadMore.
        return footerView != null && ptrHandler instanceof PtrHandler
                && (status == PTR_STATUS_INIT || status == PTR_STATUS_PREPARE)
                && ((PtrHandler) ptrHandler).checkCanDoLoadMore(this, contentView, footerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // With nothing to pull, or when disabled, events go to the children untouched.
        if (!isEnabled() || contentView == null || (headerView == null && footerView == null)) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                underTouch = true;
                dragging = false;
                cancelSent = false;
                pendingOffset = 0;
                downY = e.getY();
                lastY = downY;
                // Stops any running animation so the finger takes over at the current offset.
                removeCallbacks(scrollTask);
                scroller.forceFinished(true);
                super.dispatchTouchEvent(e);
                // Returning true keeps the rest of the gesture coming to this frame even if no
                // child consumes the down.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = e.getY() - lastY;
                lastY = e.getY();
                // At rest and within the touch slop, moves pass through so taps and small
                // movements still reach the children.
                if (currentPos == 0 && !dragging && Math.abs(e.getY() - downY) < touchSlop) {
                    return super.dispatchTouchEvent(e);
                }
                // Example with resistance 1.7: a 10 px move adds about 5.88, step becomes 5 and
                // about 0.88 is kept for the next move, so slow drags are not lost to truncation.
                pendingOffset += dy / resistance;
                int step = (int) pendingOffset;
                pendingOffset -= step;
                // Once a side is out, every later move stays on that side even when the finger
                // reverses, and the clamp stops at 0. For example, currentPos 3 with step -5 gives
                // max(0, -2) = 0, so one step cannot swing from header to footer.
                boolean headerSide = currentPos > 0
                        || (currentPos == 0 && step > 0 && canPullHeader());
                boolean footerSide = !headerSide && (currentPos < 0
                        || (currentPos == 0 && step < 0 && canPullFooter()));
                if (headerSide) {
                    dragging = true;
                    movePos(Math.max(0, currentPos + step));
                    sendCancelToChildren(e);
                    return true;
                }
                if (footerSide) {
                    dragging = true;
                    movePos(Math.min(0, currentPos + step));
                    sendCancelToChildren(e);
                    return true;
                }
                return super.dispatchTouchEvent(e);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                underTouch = false;
                // Only a pulled-out header or footer needs a decision on release.
                if (currentPos != 0) {
                    onRelease();
                }
                if (dragging) {
                    dragging = false;
                    sendCancelToChildren(e);
                    // The up is not passed on, so a child does not treat the end of a drag as a
                    // click.
                    return true;
                }
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Once the frame moves the header, the children get one cancel so a press or a list scroll
     * that began under the finger ends.
     */
    private void sendCancelToChildren(MotionEvent e) {
        // Only one cancel per gesture; the flag is cleared on ACTION_DOWN.
        if (cancelSent) {
            return;
        }
        cancelSent = true;
        // The cancel is a copy, so the caller's event keeps its own action; the copy is recycled
        // after dispatch.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Example with a 100 px header and ratio 1.2: a release at 130 reaches 120, starts the refresh
     * and, with keepHeaderWhenRefresh, animates back to 100. A release at 90 starts nothing and
     * animates to 0.
     */
    private void onRelease() {
        boolean footer = currentPos < 0;
        if (status == PTR_STATUS_PREPARE && Math.abs(currentPos) >= offsetToRefresh(footer)
                && offsetToRefresh(footer) > 0) {
            tryToPerformRefresh();
        }
        if (status == PTR_STATUS_LOADING) {
            if (keepHeaderWhenRefresh) {
                int size = footer ? footerHeight : headerHeight;
                if (Math.abs(currentPos) > size) {
                    // With a ratio below 1 the release point can be under the full height, e.g. 90
                    // with a 100 px header; the offset is then left where it is.
                    smoothMoveTo(footer ? -size : size, durationToClose);
                }
            } else {
                smoothMoveTo(0, durationToCloseHeader);
            }
        } else {
            // Reached for a pull released short of the threshold and for a release after
            // refreshComplete already set COMPLETE.
            smoothMoveTo(0, durationToClose);
        }
    }

    private void tryToPerformRefresh() {
        if (status != PTR_STATUS_PREPARE) {
            return;
        }
        // LOADING is set before any callback, so a refreshComplete called from within
        // onRefreshBegin or onLoadMore finds LOADING and takes effect.
        status = PTR_STATUS_LOADING;
        boolean footer = currentPos < 0;
        for (PtrUIHandler handler : handlersFor(footer)) {
            handler.onUIRefreshBegin(this);
        }
        if (footer) {
            ((PtrHandler) ptrHandler).onLoadMore(this);
        } else if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    private void tryToNotifyReset() {
        // PREPARE is included so a pull released short of the threshold also returns to INIT.
        // Handlers on both sides are reset whichever side moved.
        if ((status == PTR_STATUS_COMPLETE || status == PTR_STATUS_PREPARE) && currentPos == 0) {
            status = PTR_STATUS_INIT;
            for (PtrUIHandler handler : uiHandlers) {
                handler.onUIReset(this);
            }
            if (footerView instanceof PtrUIHandler) {
                ((PtrUIHandler) footerView).onUIReset(this);
            }
        }
    }

    /**
     * Moves the header and content to the given offset and tells the UI handlers.
     */
    private void movePos(int to) {
        // Even without movement, arriving at 0 reruns the reset check, so a completion that finds
        // the offset already at 0 still returns the status to INIT.
        if (to == currentPos) {
            if (to == 0) {
                tryToNotifyReset();
            }
            return;
        }
        int last = currentPos;
        // Going back to 0 from a negative offset still counts as the footer side, so the footer's
        // handler sees its own return to rest.
        boolean footer = to < 0 || (to == 0 && last < 0);
        if (last == 0 && status == PTR_STATUS_INIT) {
            status = PTR_STATUS_PREPARE;
            // The offset is updated before onUIRefreshPrepare so handlers calling isPullingFooter
            // see the new side.
            currentPos = to;
            for (PtrUIHandler handler : handlersFor(footer)) {
                handler.onUIRefreshPrepare(this);
            }
        }
        currentPos = to;
        // offsetTopAndBottom moves relative to the current place, so only the difference is
        // applied; onLayout also adds currentPos, so a relayout keeps the same positions.
        int change = to - last;
        if (headerView != null) {
            headerView.offsetTopAndBottom(change);
        }
        if (contentView != null) {
            contentView.offsetTopAndBottom(change);
        }
        if (footerView != null) {
            footerView.offsetTopAndBottom(change);
        }
        invalidate();
        int offsetToRefresh = offsetToRefresh(footer);
        for (PtrUIHandler handler : handlersFor(footer)) {
            // The offset is passed as an absolute value, so footer handlers also see a positive
            // distance to compare with offsetToRefresh.
            handler.onUIPositionChange(this, underTouch, status, Math.abs(to), offsetToRefresh);
        }
        if (to == 0) {
            tryToNotifyReset();
        } else if (pullToRefresh && underTouch && status == PTR_STATUS_PREPARE
                && offsetToRefresh > 0 && Math.abs(to) >= offsetToRefresh) {
            tryToPerformRefresh();
        }
    }

    private void smoothMoveTo(int to, int duration) {
        removeCallbacks(scrollTask);
        scroller.forceFinished(true);
        // A posted task would not run while detached, so the move is applied at once; a duration
        // of 0 or less also jumps directly.
        if (duration <= 0 || !ViewCompat.isAttachedToWindow(this)) {
            movePos(to);
            return;
        }
        if (to == currentPos) {
            // Moving to the current offset still calls movePos so the reset check at 0 runs.
            movePos(to);
            return;
        }
        scroller.startScroll(0, currentPos, 0, to - currentPos, duration);
        post(scrollTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // If the view is detached mid-animation, it jumps to the target so the status does not
        // stay stuck short of 0.
        if (!scroller.isFinished()) {
            removeCallbacks(scrollTask);
            scroller.forceFinished(true);
            movePos(scroller.getFinalY());
        }
    }

    /**
     * The frame's size comes from the content and padding only; header and footer are measured
     * just to learn their heights, since they lie outside the content area.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeight = 0;
        int maxWidth = 0;
        if (contentView != null) {
            measureChildWithMargins(contentView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            contentHeight = contentView.getMeasuredHeight();
            maxWidth = contentView.getMeasuredWidth();
        }
        if (headerView != null) {
            measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            headerHeight = headerView.getMeasuredHeight();
        }
        if (footerView != null) {
            measureChildWithMargins(footerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            footerHeight = footerView.getMeasuredHeight();
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content is placed shifted by currentPos, the header's bottom is aligned with the
        // content's top, and the footer starts below the content. At offset 0 the header lies
        // entirely above the padding top and the footer below the content, out of view.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int contentBottom = top + currentPos;
        if (contentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin + currentPos;
            contentView.layout(cl, ct, cl + contentView.getMeasuredWidth(),
                    ct + contentView.getMeasuredHeight());
            contentBottom = ct + contentView.getMeasuredHeight() + lp.bottomMargin;
        }
        if (headerView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) headerView.getLayoutParams();
            int hl = left + lp.leftMargin;
            int hb = top + currentPos - lp.bottomMargin;
            headerView.layout(hl, hb - headerView.getMeasuredHeight(),
                    hl + headerView.getMeasuredWidth(), hb);
        }
        if (footerView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) footerView.getLayoutParams();
            int fl = left + lp.leftMargin;
            int ft = contentBottom + lp.topMargin;
            footerView.layout(fl, ft, fl + footerView.getMeasuredWidth(),
                    ft + footerView.getMeasuredHeight());
        }
    }

    /**
     * Rejecting other types makes addView convert them through generateLayoutParams, so the casts
     * in onLayout hold.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
