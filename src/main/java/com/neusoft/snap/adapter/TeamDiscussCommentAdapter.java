/*
 * Shows the comments of a team discussion. setComments replaces the list and refreshes. Each row
 * gets the commenter's small avatar through the shared image loader, the commenter's name, a
 * month-day hour:minute time and the comment text, with views cached in a ViewHolder.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.reponse.team.inner.TeamDiscussComment;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.neusoft.nmaf.im.avatar.ApiUrls;

import java.util.List;

public class TeamDiscussCommentAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<TeamDiscussComment> comments;
	private LayoutInflater inflater;

	public TeamDiscussCommentAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		CircleImageView avatar;
		TextView nameView;
		TextView dateView;
		TextView contentView;
	}

	public void setComments(List<TeamDiscussComment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before any data arrives.
		// getItem and getView still need a non-null list.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int pos) {
		return comments.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			// Inflating against parent with attachToRoot false keeps the layout params of the
			// item's root.
			view = inflater.inflate(R.layout.item_team_detail_layout, parent, false);
			findViews(view, holder);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		bindComment(holder, comments.get(pos));
		return view;
	}

	private void bindComment(ViewHolder holder, TeamDiscussComment comment) {
		String imageurl = ApiUrls.getSmallAvatarUrl(comment.commenter);
		// Universal Image Loader tracks loads per view, so a new request on a recycled row
		// supersedes the earlier one for that row.
		imageLoader.displayImage(imageurl, holder.avatar);
		holder.nameView.setText(comment.commenterName);
		// For example, a time on March 7 at 14:05 is shown as "03-07 14:05".
		holder.dateView.setText(DateUtils.formatTime(comment.time, "MM-dd HH:mm"));
		holder.contentView.setText(comment.content);
	}

	private void findViews(View view, ViewHolder holder) {
		holder.avatar = (CircleImageView) view.findViewById(R.id.item_team_detail_img);
		holder.nameView = (TextView) view.findViewById(R.id.item_team_detail_name);
		holder.dateView = (TextView) view.findViewById(R.id.item_team_detail_date);
		holder.contentView = (TextView) view.findViewById(R.id.item_team_detail_content);
	}
}
