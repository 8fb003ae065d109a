/*
 * Lists team members as avatar and name tiles. setMembers replaces the list and refreshes. getView
 * turns any member without a userId into an add-member tile with a fixed icon and label, and shows
 * every other member's small avatar and name. The ViewHolder caches the views.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.reponse.team.inner.TeamInfoMember;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.neusoft.nmaf.im.avatar.ApiUrls;

import java.util.List;

public class TeamMemberAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private List<TeamInfoMember> members;
	private LayoutInflater inflater;

	public TeamMemberAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		CircleImageView avatar;
		TextView nameView;
	}

	public void setMembers(List<TeamInfoMember> members) {
		this.members = members;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the adapter can be set before members load.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int pos) {
		return members.get(pos);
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
			view = inflater.inflate(R.layout.item_team_info_member_layout, parent, false);
			holder.avatar = (CircleImageView) view.findViewById(R.id.item_team_mem_info_img);
			holder.nameView = (TextView) view.findViewById(R.id.item_team_mem_info_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TeamInfoMember one = members.get(pos);
		// An entry with an empty or null userId gets the add icon and its word, and no avatar
		// request.
		if (TextUtils.isEmpty(one.userId)) {
			holder.nameView.setText(R.string.add_group_member);
			// Cancelling a pending avatar load stops it from overwriting the add icon on a
			// recycled tile. The null drawable lets the background icon show.
			imageLoader.cancelDisplayTask(holder.avatar);
			holder.avatar.setImageDrawable(null);
			holder.avatar.setBackgroundResource(R.drawable.icon_add);
		} else {
			String imageurl = ApiUrls.getSmallAvatarUrl(one.userId);
			// The add branch never hides the name, so forcing VISIBLE here makes every member tile
			// show its name.
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(one.name);
			// Clears an add icon left behind by a recycled tile before the avatar loads.
			holder.avatar.setBackgroundResource(0);
			imageLoader.displayImage(imageurl, holder.avatar);
		}
		return view;
	}
}
