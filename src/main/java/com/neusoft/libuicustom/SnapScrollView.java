/*
 * A ScrollView that never scrolls by itself to bring a focused child's rectangle on screen.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 部分情况下直接使用ScrollView会因在其下的子结点的EditText在获得焦点时导致ScrollView自动滚动到最底部，
 * 这种情况下采用如下的自定义的ScrollView的话，即使子结点的EditText获得焦点也不会自动发生滚动了
 * 
 */
public class SnapScrollView extends ScrollView {

	public SnapScrollView(Context context) {
		super(context);
	}

	public SnapScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * 从不为了显示获得焦点的子结点而滚动
	 */
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		// ScrollView applies this delta when a child gains focus or asks for a rectangle, so zero
		// leaves the scroll position unchanged; drags and explicit scrollTo calls still move it.
		return 0;
	}
}
