/*
 * Lists items given as string maps, showing each map's name value and marking the item whose id
 * equals selectedId with a selected background.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;

import java.util.List;
import java.util.Map;

public class SelectableMapAdapter extends BaseAdapter
{
    private List<Map<String, String>> items;

    private Context context;

    private LayoutInflater inflater;

    private String selectedId;

    public SelectableMapAdapter(Context context, List<Map<String, String>> items, String selectedId)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedId = selectedId;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is never reused, so rows that do not
        // match need no background reset.
        View view = inflater.inflate(R.layout.position_item, null);
        // 名字
        TextView nameView = (TextView)view.findViewById(R.id.positiontextview);
        nameView.setText(items.get(position).get("name"));

        ImageView selectView = (ImageView)view.findViewById(R.id.relativeLayoutbutton);

        // 显示部门当前选中状态
        String itemId = items.get(position).containsKey("groupId") ? items.get(position).get("groupId")
                : items.get(position).get("deptId");
        // The id comes from groupId when that key is present and from deptId otherwise; for
        // example, {deptId=12, name=Sales} with selectedId 12 gets the select background.
        if (itemId.equals(selectedId))
        {
            selectView.setBackgroundResource(R.drawable.select);
        }
        return view;
    }
}
