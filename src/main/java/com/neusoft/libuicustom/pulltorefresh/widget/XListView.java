/*
 * Touch moves drive two things: the header's layout height at the top of the list and the footer
 * content's bottom margin at the end. On release, a pull past the content height starts onRefresh
 * or onLoadMore. The refreshing and loading flags block a second start until the caller calls
 * stopRefresh or stopLoadMore. Auto load comes through this view's own onScroll.
 */
package com.neusoft.libuicustom.pulltorefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.libuicustom.R;

/**
 * ListView with pull-down-to-refresh at the top and load-more at the bottom (a tap on the footer,
 * pulling up past the end, or, with auto load, reaching the end). The listener is told onRefresh
 * or onLoadMore; the caller ends each with stopRefresh or stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener
{
	public interface XListViewListener
	{
		void onRefresh();

		void onLoadMore();
	}

	/** A pull moves the header by this fraction of the finger's way. */
	private static final float	PULL_RATIO	=	0.5f;

	private static final int	STATE_NORMAL	=	0;
	private static final int	STATE_READY		=	1;
	private static final int	STATE_LOADING	=	2;

	private XListViewListener	listener;
	/**
	 * -1 means no gesture is tracked; the next event seeds it, so the first move measures from a
	 * fresh position and not from an old gesture's last point.
	 */
	private float				lastY	=	-1;

	private View				headerView;
	private View				headerContent;
	private TextView			headerHint;
	private TextView			headerTime;
	private ProgressBar			headerProgress;
	private int					headerContentHeight;
	private boolean				pullRefreshEnabled	=	true;
	/**
	 * Cleared only by stopRefresh; while set, pulls do not move the header.
	 */
	private boolean				refreshing	=	false;

	private View				footerView;
	private View				footerContent;
	private TextView			footerHint;
	private ProgressBar			footerProgress;
	private int					footerPull	=	0;
	private boolean				pullLoadEnabled	=	true;
	private boolean				autoLoadEnabled	=	false;
	/**
	 * Cleared by stopLoadMore or by turning pull load off; while set, no further onLoadMore is
	 * sent.
	 */
	private boolean				loading	=	false;

	public XListView(Context context)
	{
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater	inflater	=	LayoutInflater.from(context);

		headerView	=	inflater.inflate(R.layout.snap_xlistview_header, this, false);
		headerContent	=	headerView.findViewById(R.id.xlistview_header_content);
		headerHint	=	(TextView) headerView.findViewById(R.id.xlistview_header_hint);
		headerTime	=	(TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerProgress	=	(ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		// Read before the header is collapsed; it is both the pull distance that makes a release
		// start a refresh and the height the header holds while refreshing.
		headerContentHeight	=	headerContent.getLayoutParams().height;
		// The header starts at height 0, so nothing of it shows until a pull or autoRefresh.
		setHeaderHeight(0);
		addHeaderView(headerView, null, false);

		footerView	=	inflater.inflate(R.layout.snap_xlistview_footer, this, false);
		footerContent	=	footerView.findViewById(R.id.xlistview_footer_content);
		footerHint	=	(TextView) footerView.findViewById(R.id.xlistview_footer_hint);
		footerProgress	=	(ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);

		// This view is its own scroll listener for auto load; a caller's later setOnScrollListener
		// replaces it and auto load stops.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(XListViewListener listener)
	{
		this.listener	=	listener;
	}

	public void setPullRefreshEnable(boolean enable)
	{
		pullRefreshEnabled	=	enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Off hides the footer, e.g. when the last page has come.
	 */
	public void setPullLoadEnable(boolean enable)
	{
		pullLoadEnabled	=	enable;
		// Dropping the flag lets a later re-enable start a fresh load even if stopLoadMore was
		// never called.
		if (!enable)
			loading	=	false;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerView.setClickable(enable);
		setFooterState(STATE_NORMAL);
	}

	/**
	 * On: reaching the end of the list loads more by itself.
	 */
	public void setAutoLoadEnable(boolean enable)
	{
		autoLoadEnabled	=	enable;
	}

	/**
	 * The text shown under the header's hint, e.g. the time of the last refresh.
	 */
	public void setRefreshTime(String time)
	{
		headerTime.setText(getContext().getString(R.string.snap_xlistview_header_last_time, time));
		headerTime.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the refreshing header and tells the listener onRefresh, as a pull would.
	 */
	public void autoRefresh()
	{
		if (refreshing || !pullRefreshEnabled)
			return;
		// Opens the header to its content height so the loading row shows without a pull.
		setHeaderHeight(headerContentHeight);
		startRefresh();
	}

	public void stopRefresh()
	{
		if (refreshing)
		{
			refreshing	=	false;
			setHeaderState(STATE_NORMAL);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore()
	{
		if (loading)
		{
			loading	=	false;
			setFooterState(STATE_NORMAL);
		}
	}

	private void startRefresh()
	{
		refreshing	=	true;
		setHeaderState(STATE_LOADING);
		if (listener != null)
			listener.onRefresh();
	}

	private void startLoadMore()
	{
		if (loading || !pullLoadEnabled)
			return;
		loading	=	true;
		setFooterState(STATE_LOADING);
		if (listener != null)
			listener.onLoadMore();
	}

	private int getHeaderHeight()
	{
		return headerView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height)
	{
		ViewGroup.LayoutParams	params	=	headerView.getLayoutParams();
		if (params == null)
			params	=	new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		// Upward moves can drive the computed height below 0; it is held at 0.
		params.height	=	Math.max(0, height);
		headerView.setLayoutParams(params);
	}

	private void setHeaderState(int state)
	{
		headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		headerHint.setText(state == STATE_LOADING ? R.string.snap_xlistview_header_hint_loading
				: state == STATE_READY ? R.string.snap_xlistview_header_hint_ready : R.string.snap_xlistview_header_hint_normal);
	}

	private void setFooterPull(int pull)
	{
		footerPull	=	Math.max(0, pull);
		LinearLayout.LayoutParams	params	=	(LinearLayout.LayoutParams) footerContent.getLayoutParams();
		// The pull shows as space under the footer content, lifting it above the list's end.
		params.bottomMargin	=	footerPull;
		footerContent.setLayoutParams(params);
	}

	private void setFooterState(int state)
	{
		footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		footerHint.setText(state == STATE_LOADING ? R.string.snap_xlistview_footer_hint_loading
				: state == STATE_READY ? R.string.snap_xlistview_footer_hint_ready : R.string.snap_xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (lastY == -1)
			lastY	=	ev.getRawY();

		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastY	=	ev.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				float	deltaY	=	ev.getRawY() - lastY;
				lastY	=	ev.getRawY();
				// Only at the top, and only for a downward move or while the header is already
				// open, so scrolling up closes an open header first. E.g. deltaY 40 adds 20 px;
				// with a content height of 60 the finger must travel past 120 px to reach ready.
				if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
						&& (getHeaderHeight() > 0 || deltaY > 0))
				{
					// Pulling down at the top opens the header.
					setHeaderHeight(getHeaderHeight() + (int) (deltaY * PULL_RATIO));
					setHeaderState(getHeaderHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
					// Keeps the list pinned at the top while the header grows.
					setSelection(0);
				}
				else if (pullLoadEnabled && !loading && getLastVisiblePosition() == getCount() - 1
						&& (footerPull > 0 || deltaY < 0))
				{
					// Pulling up at the end lifts the footer.
					setFooterPull(footerPull - (int) (deltaY * PULL_RATIO));
					// Ready once the footer is lifted by more than its content's measured height.
					setFooterState(footerPull > footerContent.getHeight() ? STATE_READY : STATE_NORMAL);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastY	=	-1;
				// Released past the content height, the header settles at that height and
				// refreshes; otherwise it closes.
				if (getHeaderHeight() > 0 && !refreshing)
				{
					if (pullRefreshEnabled && getHeaderHeight() > headerContentHeight)
					{
						setHeaderHeight(headerContentHeight);
						startRefresh();
					} else
					{
						setHeaderHeight(0);
						setHeaderState(STATE_NORMAL);
					}
				}
				if (footerPull > 0)
				{
					// Read before the pull is reset to 0, which would lose the answer.
					boolean	ready	=	footerPull > footerContent.getHeight();
					setFooterPull(0);
					if (ready)
						startLoadMore();
					else if (!loading)
						setFooterState(STATE_NORMAL);
				}
				break;
		}
		// Every event still reaches ListView, so scrolling, flings and item clicks work as usual.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Fires repeatedly while the end is visible; startLoadMore's loading check turns the repeats
	 * into one onLoadMore until stopLoadMore.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// totalItemCount includes the header and footer rows, so an empty list does not load.
		if (autoLoadEnabled && totalItemCount > 2 && firstVisibleItem + visibleItemCount >= totalItemCount)
			startLoadMore();
	}
}
