/*
 * Shows departments in a RecyclerView, one task_org_item row per DeptVO showing its name, and
 * reports a tap on a name to the registered OnDeptClickListener. onCreateViewHolder and
 * onBindViewHolder forward to createHolder and bindHolder, which work with the concrete
 * DeptViewHolder type.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.vo.DeptVO;

import java.util.ArrayList;

public class DeptAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<DeptVO> depts;
    private OnDeptClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindHolder((DeptViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return createHolder(parent, viewType);
    }

    public interface OnDeptClickListener {
        void onDeptClick(DeptVO dept);
    }

    /**
     * Must be called before any name is tapped; without a listener, the click handler throws
     * NullPointerException.
     */
    public void setOnDeptClickListener(OnDeptClickListener listener) {
        this.listener = listener;
    }

    public DeptAdapter(Context context, ArrayList<DeptVO> depts) {
        this.context = context;
        this.depts = depts;
    }

    /**
     * The second argument receives the view type, not a position, and is ignored; inflating with
     * the parent and false gives the row the RecyclerView's layout params without attaching it.
     */
    public DeptViewHolder createHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_org_item, parent, false);
        return new DeptViewHolder(view);
    }

    public void bindHolder(DeptViewHolder holder, final int position) {
        // The click reports the department at the position captured at bind time.
        holder.nameView.setText(depts.get(position).getDeptName());
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeptClick(depts.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return depts.size();
    }

    class DeptViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        public DeptViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.orgName);
        }
    }
}
