/*
 * Shows a RecyclerView inside a PopupWindow placed under an anchor view, configured through the
 * nested Builder. build hands the Builder to the private constructor. The constructor copies its
 * settings, inflates R.layout.task_org_layout, wires up the list and then creates the popup, so
 * every setting must be made on the Builder before build. Afterwards showAtAnchor and dismissPopup
 * only act on the popup created there.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.artnchina.njwl.R;

public class RecyclerPopupWindow
{
    private RecyclerView.Adapter adapter;
    private PopupWindow popupWindow;
    private RecyclerView recyclerView;
    private View contentView;
    private RecyclerView.ItemDecoration itemDecoration;
    private RecyclerView.ItemAnimator itemAnimator;
    private RecyclerView.LayoutManager layoutManager;

    private boolean focusable;
    private boolean outsideTouchable;
    private Drawable background;
    private int width;
    private int height;
    private Context context;

    /**
     * Uses the anchor's screen coordinates: x centres the popup under the anchor using the
     * configured width, e.g. an anchor at x 100 and 80 wide with width 200 gives 100 - 100 + 40 =
     * 40. y sits at the anchor's bottom edge. The centring only holds when width is a pixel size
     * rather than a layout constant.
     */
    public void showAtAnchor(View anchor) {
        int[] location = new int[]{0, 0};
        anchor.getLocationOnScreen(location);
        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                location[0] - width / 2 + anchor.getWidth() / 2, location[1] + anchor.getHeight());
    }

    public void dismissPopup() {
        popupWindow.dismiss();
    }

    private RecyclerPopupWindow(Builder builder)
    {
        initialize(builder);
    }

    private void initialize(Builder builder)
    {
        applyBuilder(builder);
        // Inflated with a null parent, so the root's own layout size attributes are not applied;
        // the popup size comes from width and height instead.
        contentView = LayoutInflater.from(context).inflate(R.layout.task_org_layout, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);

        setupRecyclerView();
        setupPopupWindow();
    }

    private void applyBuilder(Builder builder)
    {
        context = builder.context;
        layoutManager = builder.layoutManager;
        itemDecoration = builder.itemDecoration;
        itemAnimator = builder.itemAnimator;
        adapter = builder.adapter;
        focusable = builder.focusable;
        outsideTouchable = builder.outsideTouchable;
        background = builder.background;
        width = builder.width;
        height = builder.height;
    }

    private void setupRecyclerView()
    {
        // Nothing in Builder assigns itemAnimator or itemDecoration, so both arrive null here; the
        // animator falls back to DefaultItemAnimator and no decoration is added.
        if (itemAnimator == null) {
            itemAnimator = new DefaultItemAnimator();
        }
        recyclerView.setItemAnimator(itemAnimator);
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        // Falls back to a vertical LinearLayoutManager when the Builder set none.
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(context);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Without an adapter the list is shown empty.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private void setupPopupWindow()
    {
        // Width and height are passed as given; values never set on the Builder are 0.
        popupWindow = new PopupWindow(contentView, width, height);
        popupWindow.setFocusable(focusable);
        popupWindow.setOutsideTouchable(outsideTouchable);

        // Falls back to an empty BitmapDrawable, so the popup is always given a non-null
        // background.
        if (background == null) {
            background = new BitmapDrawable();
        }
        popupWindow.setBackgroundDrawable(background);

        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
    }

    /**
     * Collects popup settings; each setter returns this for chaining, and any value not set stays
     * false, 0 or null.
     */
    public static class Builder
    {
        private RecyclerView.LayoutManager layoutManager;
        private RecyclerView.ItemDecoration itemDecoration;
        private RecyclerView.ItemAnimator itemAnimator;
        private RecyclerView.Adapter adapter;
        private boolean focusable;
        private boolean outsideTouchable;
        private Drawable background;
        private int width;
        private int height;
        private Context context;

        public Builder(Context context)
        {
            this.context = context;
        }

        public RecyclerPopupWindow build()
        {
            return new RecyclerPopupWindow(this);
        }

        public Builder setLayoutManager(RecyclerView.LayoutManager layoutManager)
        {
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder setAdapter(RecyclerView.Adapter adapter)
        {
            this.adapter = adapter;
            return this;
        }

        public Builder setFocusable(boolean focusable)
        {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable)
        {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setBackground(Drawable background)
        {
            this.background = background;
            return this;
        }

        public Builder setWidth(int width)
        {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height)
        {
            this.height = height;
            return this;
        }
    }
}
