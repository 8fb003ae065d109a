/*
 * RecyclerView adapter that draws one cell per department with its icon, its name and a colored
 * state label, and reports taps to a single listener. The adapter itself is the click listener of
 * every cell. Binding stores the entity in the cell's tag, and onClick reads it back and passes it
 * on, so a tap delivers the entity most recently bound to that cell. setItems replaces the list
 * reference and redraws everything.
 */
package com.neusoft.snap.certify.MemCertifyState;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.certify.MemCertifyState.vo.WenlianDeptInfoEntity;

import java.util.List;

public class MemCertifyStateAdapter extends
        RecyclerView.Adapter implements View.OnClickListener {

    /**
     * 成员变量
     */
    private List<WenlianDeptInfoEntity> items;
    private ItemClickListener listener;
    private Context context;

    /**
     * 构造方法
     */
    public MemCertifyStateAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置数据
     */
    public void setItems(List<WenlianDeptInfoEntity> items) {
        this.items = items;
        // Full refresh; the list is kept by reference, so the caller's later changes appear on the
        // next bind.
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * onCreateViewHolder方法
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_mem_certify, parent, false));
        viewHolder.rootView.setOnClickListener(this);
        return viewHolder;
    }

    /**
     * onBindViewHolder方法
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vH = (ViewHolder) holder;
        // Assumes items is non-null, which holds because getItemCount reports 0 for a null list.
        WenlianDeptInfoEntity item = items.get(position);
        vH.iconView.setBackgroundResource(item.getResId());
        vH.nameView.setText(item.getDeptName());
        // State 0 shows "under review", 1 shows "certified", and every other value, 2 included,
        // shows "not certified". Each branch recolors the label's background, which must be a
        // GradientDrawable or the cast throws.
        if (item.getState() == 0) {
            vH.stateView.setText("审核中");
            ((GradientDrawable) vH.stateView.getBackground()).setColor(Color.parseColor("#F8D66A"));
        } else if(item.getState() == 1) {
            vH.stateView.setText("已认证");
            ((GradientDrawable) vH.stateView.getBackground()).setColor(Color.parseColor("#FFABAB"));
        }
        else {
            vH.stateView.setText("未认证");
            ((GradientDrawable) vH.stateView.getBackground()).setColor(Color.parseColor("#C1C4D5"));
        }
        // onClick hands this tag to the listener, so it must be reset on every bind as cells are
        // recycled.
        vH.rootView.setTag(item);
    }

    /**
     * getItemCount方法
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 点击监听
     */
    @Override
    public void onClick(View v) {
        // Only clicks from a view with the root id are forwarded, and a tap is dropped when no
        // listener is set.
        if (v.getId() == R.id.item_mem_certify_root) {
            if (listener != null) {
                listener.onItemClick((WenlianDeptInfoEntity) v.getTag());
            }
        }
    }

    /**
     * 定义的内部类
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView iconView;
        TextView stateView;
        TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.item_mem_certify_root);
            iconView = (ImageView) itemView.findViewById(R.id.item_mem_certify_icon);
            stateView = (TextView) itemView.findViewById(R.id.item_mem_certify_state);
            nameView = (TextView) itemView.findViewById(R.id.item_mem_certify_name);
        }

    }

    interface ItemClickListener {
        void onItemClick(WenlianDeptInfoEntity item);
    }
}
