/*
 * Drags the last child horizontally over the first child with a ViewDragHelper. The surface moves
 * between the left padding edge (closed) and that edge minus the first child's measured width
 * (open). onInterceptTouchEvent and onTouchEvent feed the helper and track whether the gesture is
 * still a tap. The helper callback clamps movement, reports each position through
 * dispatchSwipeEvent, and on release settles the surface open or closed through settleTask. status
 * is computed from the surface's left edge and compared with its previous value to decide which
 * listener events fire. onLayout pins the bottom view to the right edge, restores an open surface,
 * then calls the init listeners.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧滑布局: the last child is the surface; swiping it to the left uncovers the first child (the
 * bottom view, e.g. a delete button) at the right edge. A tap on the surface still clicks the row.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * currentStatus sets this only from the surface's left edge; Middle covers every position
     * between the two ends.
     */
    private enum Status {
        Close, Middle, Open
    }

    /**
     * dragCallback is a field initializer, and those run before the constructor body, so it is
     * already set when create receives it.
     */
    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final List<SwipeInitListener> initListeners = new ArrayList<SwipeInitListener>();
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    /**
     * Pixels of movement after which a gesture stops being a tap, and past which a mostly sideways
     * move counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Set on DOWN and cleared once the finger moves past touchSlop on either axis. On UP it
     * decides between clicking or closing and the helper's normal release.
     */
    private boolean tap;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, dragCallback);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addSwipeInitListener(SwipeInitListener listener) {
        initListeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    private View getSurfaceView() {
        // getBottomView is null with fewer than two children. The drag distance is then 0 and
        // tryCaptureView refuses to drag.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        // This uses the measured width, so it is 0 until the bottom view has been measured.
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public void open(boolean smooth, boolean notify) {
        // For example, with paddingLeft 0 and a 180px bottom view, the surface's left edge goes to
        // -180.
        moveSurfaceTo(getPaddingLeft() - getDragDistance(), smooth, notify);
    }

    public void close(boolean smooth, boolean notify) {
        moveSurfaceTo(getPaddingLeft(), smooth, notify);
    }

    public void close() {
        close(true, true);
    }

    /**
     * The smooth path leaves listener calls to onViewPositionChanged as settleTask steps the
     * helper. The instant path jumps, and with notify false it still updates status, so later
     * events compare against the new state.
     */
    private void moveSurfaceTo(int left, boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            // smoothSlideViewTo returns true while there is still movement to run, and only then
            // does the settling loop start.
            if (dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
                startSettling();
            }
        } else {
            surface.offsetLeftAndRight(left - surface.getLeft());
            if (notify) {
                dispatchSwipeEvent(surface.getLeft(), surface.getTop());
            } else {
                status = currentStatus();
            }
            invalidate();
        }
    }

    private Status currentStatus() {
        View surface = getSurfaceView();
        // Close is tested first, so with a drag distance of 0 the resting position counts as Close
        // rather than Open.
        if (surface == null || surface.getLeft() == getPaddingLeft()) {
            return Status.Close;
        }
        if (surface.getLeft() == getPaddingLeft() - getDragDistance()) {
            return Status.Open;
        }
        return Status.Middle;
    }

    private void dispatchSwipeEvent(int left, int top) {
        Status last = status;
        status = currentStatus();
        for (SwipeListener listener : swipeListeners) {
            listener.onUpdateProgress(this, left, top);
        }
        // onStartOpen fires on any move out of Close, even a jump straight to Open, and always
        // before onOpen in the same call.
        if (last == Status.Close && status != Status.Close) {
            for (SwipeListener listener : swipeListeners) {
                listener.onStartOpen(this);
            }
        }
        if (last != status) {
            if (status == Status.Open) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onOpen(this);
                }
            } else if (status == Status.Close) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onClose(this);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int width = right - left;
            // Puts the bottom view flush against the right padding, keeping the top and bottom
            // that super.onLayout gave it. For example, width 1080, no padding and 180px wide
            // gives 900 to 1080.
            bottomView.layout(width - getPaddingRight() - bottomView.getMeasuredWidth(),
                    bottomView.getTop(), width - getPaddingRight(), bottomView.getBottom());
        }
        View surface = getSurfaceView();
        // super.onLayout has put the surface back at its laid-out place; this moves it back to
        // open, so a relayout does not visually close an open row.
        if (surface != null && status == Status.Open) {
            surface.offsetLeftAndRight(getPaddingLeft() - getDragDistance() - surface.getLeft());
        }
        // Runs on every layout pass, not only the first one.
        for (SwipeInitListener listener : initListeners) {
            listener.onInit(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        // The down point is recorded here too, because when a child takes the DOWN, onTouchEvent
        // never sees it but still gets the MOVE and UP after an intercept.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            tap = true;
        }
        // Interception starts only once the helper decides a drag has begun.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // tap is cleared in the same event once dx passes touchSlop, so onStartDrag fires
                // at most once per gesture.
                if (tap && dx > touchSlop && dx > dy) {
                    // A sideways drag: the list around must not take it as a scroll.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    for (SwipeListener listener : swipeListeners) {
                        listener.onStartDrag(this);
                    }
                }
                if (dx > touchSlop || dy > touchSlop) {
                    tap = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A tap's UP still goes to the helper so it ends its gesture. An open or half-open
                // row then closes instead of clicking; only a closed row passes the click on.
                if (tap) {
                    dragHelper.processTouchEvent(event);
                    if (status != Status.Close) {
                        close();
                    } else {
                        performRowClick();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Every other event, DOWN included, feeds the helper. Returning true keeps the rest of the
        // gesture coming here.
        dragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * A tap the children did not take clicks the nearest view with a click listener, or else the
     * list row this layout sits in.
     */
    private void performRowClick() {
        // Walks up from this layout, which is checked too. The first view with a click listener is
        // clicked. At an AdapterView parent, the walk stops and asks it for the position of the
        // child just below it.
        View view = this;
        while (view != null) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                // INVALID_POSITION means the list does not hold that view, and then nothing is
                // clicked.
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            view = parent instanceof View ? (View) parent : null;
        }
    }

    /**
     * Moves the surface step by step, about once a frame, until it reaches its target.
     */
    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(true)) {
                // Reposts about once per 60 Hz frame while continueSettling reports more movement
                // to run; once it returns false, the loop ends.
                postDelayed(this, 16);
            }
        }
    };

    private void startSettling() {
        // Removing a pending run first keeps a single settling loop, even when open or close is
        // called again mid-slide.
        removeCallbacks(settleTask);
        post(settleTask);
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface can be dragged, and only when there is a bottom view to uncover.
            return swipeEnabled && child == getSurfaceView() && getBottomView() != null;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - getDragDistance();
            // For example, with paddingLeft 0 and distance 180, a proposed left of -250 becomes
            // -180 and a left of 30 becomes 0.
            return Math.max(min, Math.min(getPaddingLeft(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Returning the current top locks vertical movement.
            return child.getTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Both finger drags and settling steps pass through here, so listeners see progress
            // for both.
            dispatchSwipeEvent(left, top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : swipeListeners) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int distance = getDragDistance();
            boolean open;
            // A fling decides first: left faster than the helper's minimum velocity opens, right
            // closes. Otherwise the half-way point decides. With distance 180, -100 < -90 opens
            // and -80 closes; -distance / 2 is integer division, so 181 also gives -90.
            if (xvel < -dragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > dragHelper.getMinVelocity()) {
                open = false;
            } else {
                open = releasedChild.getLeft() - getPaddingLeft() < -distance / 2;
            }
            // A true result means motion remains, so settleTask must keep stepping the helper.
            if (dragHelper.settleCapturedViewAt(open ? getPaddingLeft() - distance : getPaddingLeft(),
                    releasedChild.getTop())) {
                startSettling();
            }
        }
    };

    /**
     * Callbacks of the surface moving.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartDrag(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /**
         * dispatchSwipeEvent passes the surface's current left and top here.
         */
        void onUpdateProgress(SwipeLayout layout, int delta_X, int delta_Y);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * Called after each layout, so a recycled row can restore its open or closed state.
     */
    public interface SwipeInitListener {
        void onInit(SwipeLayout layout);
    }
}
