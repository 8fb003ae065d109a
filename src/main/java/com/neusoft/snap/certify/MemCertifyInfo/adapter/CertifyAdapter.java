/*
 * RecyclerView adapter that shows the dictName of each CertifyInfoVo as a clickable row and
 * reports clicks to an OnItemClickListener, together with the type given at construction.
 */
package com.neusoft.snap.certify.MemCertifyInfo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;

import java.util.List;

public class CertifyAdapter extends RecyclerView.Adapter<CertifyAdapter.CertifyViewHolder> {
    private List<CertifyInfoVo> items;

    /**
     * Read at click time, so it may be set after rows are bound; with none set, clicks do nothing.
     */
    private OnItemClickListener listener;
    /**
     * 上下文对象
     */
    private Context context;
    /**
     * 类型
     */
    private int type;

    public CertifyAdapter(int type, Context context) {
        this.context = context;
        this.type = type;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the given list reference, not a copy, and redraws every row.
     */
    public void setItems(List<CertifyInfoVo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public CertifyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CertifyViewHolder(LayoutInflater.from(context).inflate(R.layout.cerify_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final CertifyViewHolder holder, final int position) {
        holder.nameText.setText(items.get(position).getDictName());
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // position is the value captured when the row was bound, while the item comes
                    // from the holder's current adapter position.
                    listener.onItemClick(type, position, items.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Before setItems is called, items is null and the list shows no rows.
        return items == null ? 0 : items.size();
    }

    class CertifyViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        CertifyViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.item_login_tenant_name);
        }
    }

    public interface OnItemClickListener {

        /**
         * type is the adapter's construction value, not a value taken from the item.
         */
        void onItemClick(int type, int position, CertifyInfoVo vo);
    }
}
