/*
 * Lists recent chats (users, groups and team groups) as targets to pick, in two modes chosen by
 * hideCheckbox. While it is true, tapping a row reports the item straight to the listener as a
 * direct action. While it is false, each row shows an add button, and tapping toggles a selection
 * kept in selectedMap under the key of targetId joined with the type. syncSelection and deselect
 * update that map from outside and redraw the list, and search mode shows the department and
 * position lines and colours the first keyword match in each. The current user's own row can never
 * be chosen.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentContactAdapter extends BaseAdapter
{
    /**
     * selected tells whether the item is now chosen; direct is true only for a tap while
     * checkboxes are hidden.
     */
    public interface OnItemActionListener
    {
        void onItemAction(RecentChatVO vo, boolean selected, boolean direct);
    }

    private Context context;

    private List<RecentChatVO> items = new ArrayList<RecentChatVO>();

    private OnItemActionListener listener;

    /**
     * Defaults to true, so until setHideCheckbox(false) is called rows have no add button and a
     * tap acts at once.
     */
    private boolean hideCheckbox = true;

    /**
     * Selection state keyed by target id joined with the type string; for example, id 123 of type
     * user gives 123user.
     */
    private HashMap<String, Boolean> selectedMap = new HashMap<String, Boolean>();

    boolean searchMode = false;

    String keyword = "";

    public RecentContactAdapter(Context context, List<RecentChatVO> items)
    {
        this.context = context;
        this.items = items;
        initSelection();
    }

    /**
     * Unlike setHideCheckbox, this does not call notifyDataSetChanged, so the new mode appears
     * only when rows are next bound.
     */
    public void setSearchMode(boolean searchMode)
    {
        this.searchMode = searchMode;
    }

    public void setListener(OnItemActionListener listener)
    {
        this.listener = listener;
    }

    public void setHideCheckbox(boolean hideCheckbox)
    {
        this.hideCheckbox = hideCheckbox;
        notifyDataSetChanged();
    }

    public void syncSelection(ArrayList<SelectBaseVO> list)
    {
        if (list != null)
        {
            // Walks only keys already in the map, so an entry in the list with no matching recent
            // chat is ignored. Each key is set true if any entry of the list produces the same
            // key, and false otherwise; only values are replaced during iteration.
            for (Map.Entry<String, Boolean> entry : selectedMap.entrySet())
            {
                String key = entry.getKey();
                boolean selected = false;
                for (SelectBaseVO vo : list)
                {
                    if (vo instanceof ContactsInfoVO)
                    {
                        // Contacts are keyed by userId plus user, which matches the key of a row
                        // whose msgType is user.
                        selected = StringUtils.isEqual(key, ((ContactsInfoVO)vo).getUserId() + "user");
                        if (selected)
                        {
                            break;
                        }
                    }
                    else if (vo instanceof TalkGroupVO)
                    {
                        TalkGroupVO groupVO = (TalkGroupVO)vo;
                        // Group entries build the key from targetId and targetType, the same shape
                        // as a row's targetId plus msgType.
                        selected = StringUtils.isEqual(key,
                                groupVO.getTargetId() + groupVO.getTargetType());
                        if (selected)
                        {
                            break;
                        }
                    }
                }
                if (selected)
                {
                    selectedMap.put(key, true);
                }
                else
                {
                    selectedMap.put(key, false);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void deselect(SelectBaseVO vo)
    {
        if (vo != null)
        {
            // Builds the same keys as syncSelection; unlike that method, put here adds the key if
            // it was not yet present.
            String key = vo instanceof ContactsInfoVO
                    ? ((ContactsInfoVO)vo).getUserId() + "user"
                    : vo.getTargetId() + vo.getTargetType();
            selectedMap.put(key, false);
            notifyDataSetChanged();
        }
    }

    public void initSelection()
    {
        // Every row starts unselected; a null or empty list adds nothing, but the redraw still
        // happens.
        if (items != null && items.size() > 0)
        {
            for (RecentChatVO vo : items)
            {
                String key = vo.getTargetId() + vo.getMsgType();
                selectedMap.put(key, false);
            }
        }
        notifyDataSetChanged();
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
        // Name, department and position are set first for every row; the search branch then
        // replaces them with highlighted text.
        RecentChatVO recentContact = items.get(position);
        ContactViewHolder holder;
        if (convertView == null)
        {
            holder = new ContactViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.add_layout_item, null);
            holder.avatar = (CircleImageView)convertView.findViewById(R.id.contact_icon);
            holder.nameView = (TextView)convertView.findViewById(R.id.user_name);
            holder.deptView = (TextView)convertView.findViewById(R.id.user_dept);
            holder.positionView = (TextView)convertView.findViewById(R.id.user_pos);
            holder.addButton = (ImageView)convertView.findViewById(R.id.iv_addmem);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ContactViewHolder)convertView.getTag();
        }
        holder.nameView.setText(recentContact.getTargetName());
        holder.deptView.setText(recentContact.getDept());
        holder.positionView.setText(recentContact.getPos());

        // In search mode all three lines are visible; otherwise only the name line is.
        if (searchMode)
        {
            String searchName = recentContact.getTargetName();
            String searchDept = recentContact.getDept();
            String searchPosition = recentContact.getPos();
            holder.nameView.setVisibility(View.VISIBLE);
            holder.deptView.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.VISIBLE);
            // One try block covers all three searches: a null name, department or position makes
            // toLowerCase throw and lands in the catch.
            try
            {
                // Matching ignores case because both sides are lowercased, and only the first
                // occurrence is marked. For example, the name Zhang Wei with keyword wei gives
                // start 6 and a green span from 6 to 9.
                int start = searchName.toLowerCase().indexOf(keyword.toLowerCase());
                if (start > -1)
                {
                    // 包含
                    SpannableStringBuilder builder = new SpannableStringBuilder(searchName);
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN),
                            start,
                            start + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.nameView.setText(builder);
                }
                else
                {
                    // 不包含
                    holder.nameView.setText(searchName);
                }

                // The same first-match highlighting is applied to the department.
                start = searchDept.toLowerCase().indexOf(keyword.toLowerCase());
                if (start > -1)
                {
                    // 包含
                    SpannableStringBuilder builder = new SpannableStringBuilder(searchDept);
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN),
                            start,
                            start + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.deptView.setText(builder);
                }
                else
                {
                    // 不包含
                    holder.deptView.setText(searchDept);
                }

                // The same first-match highlighting is applied to the position.
                start = searchPosition.toLowerCase().indexOf(keyword.toLowerCase());
                if (start > -1)
                {
                    // 包含
                    SpannableStringBuilder builder = new SpannableStringBuilder(searchPosition);
                    builder.setSpan(new ForegroundColorSpan(Color.GREEN),
                            start,
                            start + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.positionView.setText(builder);
                }
                else
                {
                    // 不包含
                    holder.positionView.setText(searchPosition);
                }
            }
            catch (Exception e)
            {
                // 如果抛异常，那么姓名、部门、职务全部显示
                holder.deptView.setText(searchDept);
                holder.nameView.setText(searchName);
                holder.positionView.setText(searchPosition);
                e.printStackTrace();
            }
        }
        else
        {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.deptView.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.GONE);
        }

        if (hideCheckbox)
        {
            holder.addButton.setVisibility(View.GONE);
        }
        else
        {
            // The current user's own row shows the greyed add button and never a selected state.
            if (StringUtils.isEqual(UserConfigManager.getInstance().getUserId4(),
                    recentContact.getTargetId()))
            {
                // 自己不可选
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setBackgroundResource(R.drawable.addmem_noselect);
            }
            else
            {
                holder.addButton.setVisibility(View.VISIBLE);
                String key = recentContact.getTargetId() + recentContact.getMsgType();
                // Green for chosen and dark otherwise, set on every bind because the view may be
                // recycled from another row.
                if (selectedMap != null && selectedMap.get(key))
                {
                    holder.addButton.setBackgroundResource(R.drawable.addmem_green);
                }
                else
                {
                    holder.addButton.setBackgroundResource(R.drawable.addmem_dark);
                }

            }
        }

        // The avatar source depends on the type: users by targetId, groups by discussionGroupId,
        // and team groups by their own avatar value when it is not blank, else the group avatar.
        // Any other type passes the initial url value to the loader.
        String url = "";
        if (StringUtils.isEqual(recentContact.getMsgType(), "user"))
        {
            url = ApiUrls.getAvatarUrl(recentContact.getTargetId());
        }
        else if (StringUtils.isEqual(recentContact.getMsgType(), "group"))
        {
            url = ApiUrls.getGroupAvatarUrl(recentContact.getDiscussionGroupId());
        }
        else if (StringUtils.isEqual(recentContact.getMsgType(), "teamGroup"))
        {
            url = StringUtils.isBlank(recentContact.getAvatar())
                    ? ApiUrls.getGroupAvatarUrl(recentContact.getDiscussionGroupId())
                    : ApiUrls.getAvatarUrl(recentContact.getAvatar());
        }
        ImageLoader.getInstance().displayImage(url, holder.avatar);
        // The row's item and add button are stored as tags so the one shared itemClickListener can
        // find what was tapped; they are refreshed on every bind because the row may now show a
        // different item.
        convertView.setTag(R.id.tag_msg, recentContact);
        convertView.setTag(R.id.add_mem_imageview, holder.addButton);
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }

    /**
     * One listener instance serves every row and reads its data from the view tags set in getView.
     */
    final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            RecentChatVO item = (RecentChatVO)view.getTag(R.id.tag_msg);
            ImageView addButton = (ImageView)view.getTag(R.id.add_mem_imageview);
            // Tapping one's own row shows a toast only when a context exists, and returns before
            // any selection change or callback.
            if (StringUtils.isEqual(UserConfigManager.getInstance().getUserId4(), item.getTargetId()))
            {
                // 如果点击了自己，toast提示一下，不可转发给自己
                if (context != null)
                {
                    ToastUtils.showToast(context,
                            context.getResources().getString(R.string.can_not_forward_to_self));
                }
                return;
            }

            if (hideCheckbox)
            {
                // 点击之后直接转发
                if (listener != null)
                {
                    listener.onItemAction(item, true, true);
                }
            }
            else
            {
                // 点击之后切换选中状态
                String key = item.getTargetId() + item.getMsgType();
                // Flips the stored state and swaps the button drawable directly, without a full
                // redraw, then reports the new state with direct set to false.
                if (selectedMap.get(key))
                {
                    addButton.setBackgroundResource(R.drawable.addmem_dark);
                    selectedMap.put(key, false);
                    if (listener != null)
                    {
                        listener.onItemAction(item, false, false);
                    }
                }
                else
                {
                    addButton.setBackgroundResource(R.drawable.addmem_green);
                    selectedMap.put(key, true);
                    if (listener != null)
                    {
                        listener.onItemAction(item, true, false);
                    }
                }
            }
        }
    };

    private class ContactViewHolder
    {
        CircleImageView avatar;

        TextView nameView;

        TextView deptView;

        TextView positionView;

        ImageView addButton;
    }
}
