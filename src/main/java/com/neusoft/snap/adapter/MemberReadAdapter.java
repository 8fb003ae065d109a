/*
 * Lists team members, each with an avatar, a name and a mark if they have read the meeting.
 * setMembers puts the caller's list in place by reference and refreshes; a null list yields zero
 * rows. Each row loads its avatar through ImageLoader, and rows without a member id act as
 * placeholders.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.reponse.team.inner.TeamMeetingReadMember;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MemberReadAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<TeamMeetingReadMember> members;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public MemberReadAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    public void setMembers(List<TeamMeetingReadMember> members)
    {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list, before setMembers or after setMembers(null), counts as empty.
        return (members == null) ? 0 : members.size();
    }

    @Override
    public Object getItem(int position)
    {
        return members.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MemberViewHolder holder;
        if (convertView == null)
        {
            holder = new MemberViewHolder();
            convertView = inflater.inflate(R.layout.item_team_info_member_layout, parent, false);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_team_mem_info_img);
            holder.name = (TextView) convertView.findViewById(R.id.item_team_mem_info_name);
            holder.readMark = (ImageView) convertView.findViewById(R.id.meet_has_read);
            convertView.setTag(holder);
        }
        else
        {
            holder = (MemberViewHolder) convertView.getTag();
        }

        TeamMeetingReadMember member = members.get(position);
        String url;
        // An empty memberId marks a placeholder row. It shows a fixed drawable-scheme image with
        // the name and read mark hidden.
        if (TextUtils.isEmpty(member.memberId))
        {
            url = "drawable://2131232000";
            holder.name.setVisibility(View.GONE);
            holder.readMark.setVisibility(View.GONE);
        }
        else
        {
            // readedStatus "1" shows the read mark and any other value hides it. Both branches
            // also make the name visible again, in case this recycled row was last a placeholder.
            if (member.readedStatus.equals("1"))
            {
                holder.readMark.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.readMark.setVisibility(View.GONE);
            }
            url = ApiUrls.getAvatarUrl(member.memberId);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(member.memberName);
        }
        // The image is loaded after both branches, so a recycled row always gets the image for its
        // current member.
        imageLoader.displayImage(url, holder.avatar);
        return convertView;
    }

    static class MemberViewHolder
    {
        CircleImageView avatar;
        TextView name;
        ImageView readMark;
    }
}
