/*
 * Shows meetings in a list, one row each. A row shows the meeting name, the user name, the start
 * time with place, the creation time and a status badge. setMeetings replaces the contents and
 * appendMeetings adds to the end; both refresh the list. One shared MeetingClickListener serves
 * every row: getView stores each row's MeetingVO under the tag_msg key, and the listener reads it
 * back to open the discussion detail screen for that meeting.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.vo.MeetingVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MeetingListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    /**
     * The adapter's own list: entries are copied in, so later changes to the caller's list do not
     * show here.
     */
    private List<MeetingVO> meetings = new ArrayList<>();
    MeetingClickListener clickListener = new MeetingClickListener();
    private Context context;

    public MeetingListAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Clears the list, then copies every entry in. Unlike appendMeetings this has no null check,
     * so it expects a non-null list.
     */
    public void setMeetings(List<MeetingVO> meetingVOList)
    {
        meetings.clear();
        meetings.addAll(meetingVOList);
        notifyDataSetChanged();
    }

    /**
     * A null list adds nothing but still triggers a refresh.
     */
    public void appendMeetings(List<MeetingVO> meetingVOList)
    {
        if (meetingVOList != null)
        {
            for (MeetingVO meetingVO : meetingVOList)
                meetings.add(meetingVO);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return meetings.size();
    }

    @Override
    public Object getItem(int position)
    {
        return meetings.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MeetingViewHolder holder;
        if (convertView == null)
        {
            holder = new MeetingViewHolder();
            convertView = inflater.inflate(R.layout.item_team_meet_list_layout, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.item_meet_list_title);
            holder.state = (ImageView) convertView.findViewById(R.id.item_meet_list_state);
            holder.person = (TextView) convertView.findViewById(R.id.item_meet_list_person);
            holder.startDate = (TextView) convertView.findViewById(R.id.item_meet_list_start_date);
            holder.publishDate = (TextView) convertView.findViewById(R.id.item_meet_list_publish_date);
            convertView.setTag(holder);
        }
        else
        {
            holder = (MeetingViewHolder) convertView.getTag();
        }

        MeetingVO meetingVO = meetings.get(position);
        holder.title.setText(meetingVO.getMeetingName());
        holder.person.setText(meetingVO.getUserName());
        // getTime and getCreateTime are parsed with Long.valueOf as numeric timestamps and shown
        // as month-day hour:minute. The start time and the place are merged through the
        // date_and_address format string.
        String dateAndPlace = String.format(context.getString(R.string.date_and_address),
                TimeUtils.format(Long.valueOf(meetingVO.getTime()), new SimpleDateFormat("MM月dd日 HH:mm")), meetingVO.getPlace());
        holder.startDate.setText(dateAndPlace);
        String dueDate = TimeUtils.format(Long.valueOf(meetingVO.getCreateTime()), new SimpleDateFormat("MM月dd日 HH:mm")).toString() ;
        holder.publishDate.setText(dueDate);
        // meetingSwitch "2" shows the finished badge and "0" the canceled badge; any other value
        // hides it. Because equals is called on the value, it must not be null.
        if (meetingVO.getMeetingSwitch().equals("2"))
        {
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setBackgroundResource(R.drawable.icon_meeting_finished);
        }
        else if (meetingVO.getMeetingSwitch().equals("0"))
        {
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setBackgroundResource(R.drawable.icon_meeting_cenceled);
        }
        else
        {
            holder.state.setVisibility(View.GONE);
        }
        // The MeetingVO goes under the separate tag_msg key, so it and the holder in the plain tag
        // live on the same view.
        convertView.setTag(R.id.tag_msg, meetingVO);
        convertView.setOnClickListener(clickListener);
        return convertView;
    }

    static class MeetingViewHolder
    {
        TextView title;
        ImageView state;
        TextView person;
        TextView startDate;
        TextView publishDate;
    }

    class MeetingClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Opens TeamDiscussDetailActivity with TEAM_TYPE false and the meeting's discussion
            // and team ids.
            MeetingVO meetingVO = (MeetingVO)v.getTag(R.id.tag_msg);
            Intent data = new Intent();
            data.putExtra("TEAM_TYPE", false);
            data.putExtra("TEAM_DISCUSS_ID", meetingVO.getDiscussionId());
            data.putExtra("TEAM_TEAM_ID", meetingVO.getTeamId());
            data.setClass(context, TeamDiscussDetailActivity.class);
            context.startActivity(data);
        }
    }
}
