/*
 * Shows departments as a two-level expandable list: each entry of deptList is a group row, and its
 * children are the list that childMap holds under that department's deptId. Every count, child and
 * child-view lookup takes the same path: deptList by group position gives the id, childMap by that
 * id gives the list, and that list by child position gives the child. Both collections are used as
 * passed in, so childMap needs a list for each group's deptId. Group rows show a fixed root icon,
 * and child rows show a fixed icon and tip next to the child's name.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.snap.vo.DeptVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeptExpandableAdapter extends BaseExpandableListAdapter
{
    private List<DeptVO> deptList = new ArrayList<DeptVO>();

    private Map<String, List<DeptVO>> childMap = new HashMap<String, List<DeptVO>>();

    private Context context;

    public DeptExpandableAdapter(Context context, List<DeptVO> deptList, Map<String, List<DeptVO>> childMap)
    {
        this.deptList = deptList;
        this.childMap = childMap;
        this.context = context;
    }

    @Override
    public int getGroupCount()
    {
        return deptList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // The count is the size of the list mapped to the group's deptId, so a group whose list is
        // empty has no child rows.
        return childMap.get(deptList.get(groupPosition).getDeptId()).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return deptList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return childMap.get(deptList.get(groupPosition).getDeptId()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids come from the department's deptId, so a department keeps its id when the list changes.
        return String.valueOf(deptList.get(groupPosition).getDeptId()).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are just the position inside the group, so the first child of every group has
        // id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        // Reported true because group ids come from deptId rather than position; child ids still
        // follow position.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        GroupViewHolder holder;
        // A row is inflated and its holder stored as the tag only when convertView is null; a
        // recycled row returns its holder from the tag, so the view lookups are not repeated.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_root_dept, null);
            holder = new GroupViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.iv_dept_image);
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_dept_name);
            convertView.setTag(holder);
        }
        else
        {
            holder = (GroupViewHolder)convertView.getTag();
        }

        // Icon and name are set on every call, also for recycled rows, so a reused view never
        // keeps the previous department's name.
        holder.icon.setImageResource(R.drawable.icon_contact_root);
        holder.nameView.setText(deptList.get(groupPosition).getDeptName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
    {
        ChildViewHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_dept, null);
            holder = new ChildViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.iv_dept_image);
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_dept_name);
            holder.tipView = (TextView)convertView.findViewById(R.id.tv_dept_tip);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ChildViewHolder)convertView.getTag();
        }
        // Tip text and icon are the same for every child; only the name comes from the child
        // department found through childMap.
        holder.tipView.setText(context.getString(R.string.my_dept));
        holder.icon.setImageResource(R.drawable.mydept);
        String name = childMap.get(deptList.get(groupPosition).getDeptId()).get(childPosition).getDeptName();
        holder.nameView.setText(name);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public class GroupViewHolder
    {
        ImageView icon;

        TextView nameView;
    }

    public class ChildViewHolder
    {
        ImageView icon;

        TextView tipView;

        TextView nameView;
    }

}
