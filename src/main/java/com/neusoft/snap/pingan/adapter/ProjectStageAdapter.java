/*
 * Binds a list of string maps to stage rows showing a name, a date, an aim and a progress value,
 * each row with a delete button. This adapter recycles rows: a new view and ViewHolder are created
 * only when convertView is null, and the holder travels with the view through setTag and getTag.
 * Every call rewrites all four texts and the button's listener, so a reused view always shows its
 * current position.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.util.HashMap;
import java.util.List;

public class ProjectStageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;
    private Context context;
    /**
     * Holds the holder of the row handled by the latest getView call; it is only read inside that
     * call.
     */
    private ViewHolder holder = null;

    private OnStageDeleteListener listener = null;

    public ProjectStageAdapter(Context context, List<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setStageDeleteListener(OnStageDeleteListener listener) {
        this.listener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is null when the list has no recycled row to offer; the row is then inflated
        // and its views are looked up once.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.pingan_item_project_stage, null);
            holder.name = (TextView) convertView.findViewById(R.id.pingan_item_project_satge_name);
            holder.date = (TextView) convertView.findViewById(R.id.pingan_item_project_satge_date);
            holder.aim = (TextView) convertView.findViewById(R.id.pingan_item_project_satge_aim);
            holder.progress = (TextView) convertView.findViewById(R.id.pingan_item_project_stage_progress);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.pingan_item_project_stage_dalete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(items.get(position).get("name"));
        holder.date.setText(items.get(position).get("date"));
        holder.aim.setText(items.get(position).get("aim"));
        holder.progress.setText(items.get(position).get("progress"));
        // The listener is replaced on each bind so that the captured position matches the row the
        // view now shows. setStageDeleteListener must have been called before a tap.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStageDelete(position);
            }
        });
        return convertView;
    }

    public interface OnStageDeleteListener {
        void onStageDelete(int position);
    }

    public class ViewHolder {
        public TextView name;
        public TextView date;
        public TextView aim;
        public TextView progress;
        public ImageView deleteButton;
    }

}
