package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link PtrFrameLayout} whose header shows when the list it belongs to was last refreshed.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private String lastUpdateTimeKey;

    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The last update time is kept per class of the given object (usually the screen), so each
     * screen shows its own.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateTimeKey = object == null ? null : object.getClass().getName();
        passKey(getHeaderView());
    }

    @Override
    public void setHeaderView(View header) {
        super.setHeaderView(header);
        passKey(header);
    }

    private void passKey(View header) {
        if (header instanceof LoadingHeaderView) {
            ((LoadingHeaderView) header).setLastUpdateTimeKey(lastUpdateTimeKey);
        }
    }
}
