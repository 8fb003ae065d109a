/*
 * Binds a list of string maps to rows describing numbered project stages. Each row shows a name,
 * an aim, a progress value and a "stage n/total" label, then uses the integer in the "type" entry
 * to choose the status text, the icon and how the date is shown, with extra delay details for type
 * 3. A new row is inflated on every call, so the per-status colours, flags and visibility never
 * carry over between positions.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.util.HashMap;
import java.util.List;

public class ProjectAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;
    private Context context;
    /**
     * The total is taken from the list size at construction and is not refreshed if the list
     * changes later, so the labels keep the old total.
     */
    private int stageCount;

    public ProjectAdapter(Context context, List<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        stageCount = items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.pingan_item_project, null);
        holder.name = (TextView) view.findViewById(R.id.pingan_item_project_name);
        holder.stageNum = (TextView) view.findViewById(R.id.pingan_item_project_stage_num);
        holder.time = (TextView) view.findViewById(R.id.pingan_item_project_time);
        holder.icon = (ImageView) view.findViewById(R.id.pingan_item_project_point);
        holder.type = (TextView) view.findViewById(R.id.pingan_item_project_type);
        holder.progress = (TextView) view.findViewById(R.id.pingan_item_project_progress);
        holder.newTime = (TextView) view.findViewById(R.id.pingan_item_project_new_time);
        holder.aim = (TextView) view.findViewById(R.id.pingan_item_project_aim);
        holder.reason = (TextView) view.findViewById(R.id.pingan_item_project_reason);
        holder.reasonLayout = (LinearLayout) view.findViewById(R.id.pingan_item_project_reason_lin);

        // type must be a decimal integer string; Integer.parseInt throws NumberFormatException for
        // a missing or non-numeric value.
        int type = Integer.parseInt(items.get(position).get("type"));
        holder.name.setText(items.get(position).get("name"));
        holder.aim.setText(items.get(position).get("aim"));
        holder.progress.setText(items.get(position).get("progress"));
        // Positions are zero-based, so with four stages the first row reads "阶段1/4" and the last
        // "阶段4/4".
        holder.stageNum.setText("阶段" + (position + 1) + "/" + stageCount);
        // Status codes: 1 is not started, 2 finished, 3 delayed and 4 in progress; any other code
        // leaves the date, status and icon as inflated.
        if (type == 1) {
            holder.time.setText(items.get(position).get("date"));
            holder.type.setText("未开始");
        } else if (type == 2) {
            holder.type.setText("完成");
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_finish));
            holder.time.setText(items.get(position).get("date"));
            holder.progress.setText(items.get(position).get("progress"));
        } else if (type == 3) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_delay));
            holder.type.setText("延期");
            holder.type.setTextColor(context.getResources().getColor(R.color.pingan_red));
            holder.time.setText(items.get(position).get("date"));
            // setFlags replaces all of the paint's flags with the strike-through flag alone,
            // marking the original date as superseded by the delayDate shown beside it.
            holder.time.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间线
            holder.newTime.setText(items.get(position).get("delayDate"));
            holder.newTime.setVisibility(View.VISIBLE);
            holder.reasonLayout.setVisibility(View.VISIBLE);
            // The reason line joins the two entries as "person : reason"; through string
            // concatenation a missing entry appears as the text null.
            String reasonText = items.get(position).get("person")+" : "+items.get(position).get("reason");
            holder.reason.setText(reasonText);

        } else if (type == 4) {
            holder.type.setText("正在进行");
            holder.time.setText(items.get(position).get("date"));
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_now));
        }
        Log.e("项目阶段", "设置名称和目标进度  位置: " + position);
        return view;
    }


    public class ViewHolder {
        public TextView name;
        public TextView stageNum;  //阶段 i/总数
        public TextView time; //日期
        public ImageView icon; //阶段状态图标
        public TextView type; //阶段状态
        public TextView progress; //阶段进度
        public TextView newTime; //新时间
        public TextView aim; //目标
        public TextView reason; //延期的理由
        public LinearLayout reasonLayout;

    }

}
