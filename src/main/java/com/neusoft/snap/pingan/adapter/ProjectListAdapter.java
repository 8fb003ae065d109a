/*
 * Binds a list of string maps to a project list in which each row has a name, a status icon and a
 * delete area. The "type" entry selects the look: "1" gives black text and, when the "luancher"
 * entry parses to 0, a delete icon; "2" and "3" each set a status icon. Taps on the delete area go
 * to OnDeleteListener with the row position, and that listener must be set through
 * setDeleteListener first.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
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

public class ProjectListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HashMap<String, String>> items;
    private Context context;
    private OnDeleteListener listener = null;

    public ProjectListAdapter(Context context, List<HashMap<String, String>> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setDeleteListener(OnDeleteListener listener) {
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
        // A new row is inflated per call, so the icons and colours set for one position never
        // appear on another.
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.pingan_item_project_list, null);
        holder.name = (TextView) view.findViewById(R.id.pingan_item_project_list_name); //项目名称
        holder.deleteButton = (ImageView) view.findViewById(R.id.pingan_item_project_list_delete); //删除项目按钮
        holder.deleteLayout = (LinearLayout) view.findViewById(R.id.pingan_item_project_list_delete_lin);
        holder.typeImage = (ImageView) view.findViewById(R.id.pingan_item_project_list_type);  //进行中的项目，完成，已停止

        holder.name.setText(items.get(position).get("Name"));

        // The entry is read under the key "luancher" as it stands; it must be an integer string in
        // every map, because it is parsed before type is checked.
        int launcher = Integer.parseInt(items.get(position).get("luancher"));
        // Every map needs a "type" entry; values other than "1", "2" or "3" leave the row as
        // inflated.
        if (items.get(position).get("type").equals("1")) {
            holder.name.setTextColor(context.getResources().getColor(R.color.text_black));
            if (launcher == 0) {
                Log.e("设置点击删除按钮", "位置:" + position);
                holder.deleteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_delete));
            }
        } else if (items.get(position).get("type").equals("2")) {
            holder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_finish));
        } else if (items.get(position).get("type").equals("3")) {
            holder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.pingan_project_stop));
        }

        // The delete area is made clickable on every row, whatever its type or launcher value;
        // only the icon depends on those values.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDelete(position);
            }
        });

        return view;
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    public class ViewHolder {
        public TextView name;
        public ImageView deleteButton;
        public LinearLayout deleteLayout;
        public ImageView typeImage;
    }
}
