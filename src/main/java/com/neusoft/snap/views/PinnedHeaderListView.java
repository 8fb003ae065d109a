/*
 * Draws the header of the section at the top of the list over the rows and keeps it there while
 * the list scrolls. The list registers itself as its own scroll listener, and each onScroll call
 * runs updatePinnedHeader. That method asks the section adapter which section the first visible
 * row belongs to, fetches or reuses that section's header view, measures it by hand and works out
 * how far the next section's header pushes it up. dispatchDraw then paints the stored header at
 * that offset after the rows. currentHeader, currentHeaderViewType and headerOffset carry this
 * state from one scroll to the next draw.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表: a list whose adapter is split into sections; the header of the section at the top
 * stays pinned above the rows and is pushed up by the next section's header.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Holds the caller's listener, because the list itself must stay registered with the base
     * class to see scroll events.
     */
    private OnScrollListener scrollListener;
    private PinnedSectionedHeaderAdapter sectionAdapter;
    private View currentHeader;
    /**
     * -1 means no header view is cached; a cached view is reused only for a section of the same
     * view type.
     */
    private int currentHeaderViewType = -1;
    /**
     * Zero, or negative when the next section's header is pushing the pinned one up.
     */
    private float headerOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
        // Registers through super, since this class's own setOnScrollListener only stores a
        // forwarding target.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Drops the cached header, because it was built by the previous adapter.
        currentHeader = null;
        currentHeaderViewType = -1;
        sectionAdapter = adapter instanceof PinnedSectionedHeaderAdapter
                ? (PinnedSectionedHeaderAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    /**
     * The caller's listener still gets every scroll event; the list keeps itself as the listener.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinnedHeader(firstVisibleItem, visibleItemCount);
    }

    private void updatePinnedHeader(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionedHeaderAdapter adapter = getSectionAdapter();
        // Turns a list position into an adapter position: with 2 header views and firstVisibleItem
        // 5, position is 3. A negative value means a list header view is at the top, and no header
        // is pinned then.
        int position = firstVisibleItem - getHeaderViewsCount();
        if (adapter == null || adapter.getCount() == 0 || visibleItemCount == 0 || position < 0) {
            currentHeader = null;
            headerOffset = 0;
            invalidate();
            return;
        }
        int section = adapter.getSectionForPosition(position);
        int viewType = adapter.getSectionViewType(section);
        // Passes the old view back as convertView only when the view type matches, so the adapter
        // never gets a view of the wrong kind.
        View reuse = viewType == currentHeaderViewType ? currentHeader : null;
        currentHeader = adapter.getSectionView(section, reuse, this);
        currentHeaderViewType = viewType;
        // The header is never added as a child, so it must be measured and laid out here before it
        // can be drawn.
        measureHeader(currentHeader);

        // The next section's header pushes the pinned one up when it reaches it.
        headerOffset = 0;
        // Only the first section header among the visible rows below the top one matters. The loop
        // stops there, even if that row has no child view.
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
            int adapterPosition = i - getHeaderViewsCount();
            if (adapterPosition <= position || adapterPosition >= adapter.getCount()) {
                continue;
            }
            if (adapter.isSectionHeader(adapterPosition)) {
                View next = getChildAt(i - firstVisibleItem);
                if (next != null) {
                    float headerBottom = currentHeader.getMeasuredHeight();
                    // If the next header's top lies between 0 and the pinned header's height, the
                    // pinned header moves up by the overlap: a 40 px header with the next top at
                    // 25 gives an offset of -15.
                    if (next.getTop() < headerBottom && next.getTop() > 0) {
                        headerOffset = next.getTop() - headerBottom;
                    }
                }
                break;
            }
        }
        invalidate();
    }

    /**
     * The cached adapter is missing when the one given was not itself sectioned. The adapter is
     * then looked up again, and a HeaderViewListAdapter wrapper is unwrapped first.
     */
    private PinnedSectionedHeaderAdapter getSectionAdapter() {
        if (sectionAdapter != null) {
            return sectionAdapter;
        }
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionedHeaderAdapter
                ? (PinnedSectionedHeaderAdapter) adapter : null;
    }

    private void measureHeader(View header) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int widthSpec = MeasureSpec.makeMeasureSpec(
                getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // A positive fixed height from the layout params is used exactly; any other height is
        // measured unconstrained at its natural size.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the pinned header covers the rows beneath it.
        super.dispatchDraw(canvas);
        if (currentHeader == null || getSectionAdapter() == null) {
            return;
        }
        int saveCount = canvas.save();
        // Shifts by the list's padding and the push-up offset, then clips to the header's size so
        // nothing beyond it is painted.
        canvas.translate(getPaddingLeft(), getPaddingTop() + headerOffset);
        canvas.clipRect(0, 0, currentHeader.getMeasuredWidth(), currentHeader.getMeasuredHeight());
        currentHeader.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Adapter of a sectioned list: positions are rows of the whole list, section headers
     * included.
     */
    public interface PinnedSectionedHeaderAdapter {
        /**
         * True when the row at this adapter position is a section header row.
         */
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        View getSectionView(int section, View convertView, ViewGroup parent);

        /**
         * The view type decides whether the last header view can be passed back to getSectionView
         * as convertView.
         */
        int getSectionViewType(int section);

        int getCount();
    }
}
