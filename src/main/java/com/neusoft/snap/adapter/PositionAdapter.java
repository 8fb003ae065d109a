/*
 * Lists PositionVO entries in a ListView, showing each entry's address as a single text row.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.vo.PositionVO;

import java.util.List;

public class PositionAdapter extends BaseAdapter
{
    private List<PositionVO> positions; // 位置集合

    private Context context;

    private LayoutInflater inflater;

    public PositionAdapter(Context context, List<PositionVO> positions)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.positions = positions;
    }

    @Override
    public int getCount()
    {
        // The count equals the list size, so an empty list shows no rows.
        return positions.size();
    }

    @Override
    public Object getItem(int position)
    {
        return positions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are list positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PositionViewHolder holder;
        // A holder is created only for a fresh row; recycled rows reuse the holder from their tag,
        // and the address is set on every call so old text never shows.
        if (convertView == null)
        {
            holder = new PositionViewHolder();
            convertView = inflater.inflate(R.layout.bd_position_item, null);
            holder.nameView = (TextView)convertView.findViewById(R.id.positiontextview);
            convertView.setTag(holder);
        }
        else
        {
            holder = (PositionViewHolder)convertView.getTag();
        }
        PositionVO posi = positions.get(position);
        holder.nameView.setText(posi.getAddress());
        return convertView;
    }

    private class PositionViewHolder
    {
        public TextView nameView;
    }
}
