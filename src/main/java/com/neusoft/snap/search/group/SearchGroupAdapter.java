/*
 * Shows group search results in a list, highlighting the searched keyword in each group name and
 * in the matched member names, and can optionally let the user toggle groups as selected.
 * setGroups replaces the data and keyword and resets every selection. getView binds each row and
 * picks one of two layouts depending on whether any members matched. A row click either opens the
 * group chat or, in selectable mode, flips the group's entry in selectedMap and notifies the
 * GroupSelectListener. deselect, updateSelection, deselectAll and setSelectedList all edit
 * selectedMap and then refresh the list.
 */
package com.neusoft.snap.search.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchGroupAdapter extends BaseAdapter {

    /**
     * Needed to start the chat activity when a non-selectable row is clicked.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Built once in the constructor and shared by every row's avatar load.
     */
    private DisplayImageOptions options;

    // 是否支持选择
    private boolean selectable = false;

    // 是否只读，即无多选操作
    private boolean readOnly = true;

    // 群组ID对应的选择状态
    private HashMap<String, Boolean> selectedMap = new HashMap<String, Boolean>();

    /**
     * Written only by setSelectedList, where it decides which displayed groups become selected.
     */
    private ArrayList<SelectBaseVO> selectedList = new ArrayList<SelectBaseVO>();

    private List<TalkGroupVO> groupList = new ArrayList<TalkGroupVO>();

    private GroupSelectListener listener;

    /**
     * Shared ImageLoader singleton that handles loading and caching for the avatars.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Text highlighted in names and member lists, set by setGroups. With an empty keyword, indexOf
     * returns 0, so the span is zero-length and nothing is coloured.
     */
    String keyword = "";

    /**
     * @param context 上下文
     * @param isHasCheckBox 是否有选择按钮
     */
    public SearchGroupAdapter(Context context, boolean isHasCheckBox) {
        // readOnly still defaults to true, so even a selectable adapter hides its select icons
        // until setReadOnly(false) is called.
        this.context = context;
        this.selectable = isHasCheckBox;
        this.inflater = LayoutInflater.from(context);
        // Failed, empty or pending avatars all show the default group icon. RGB_565 and power-of-2
        // sampling reduce the memory each bitmap takes.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icon_default_group)
                .showImageForEmptyUri(R.drawable.icon_default_group)
                .showImageOnFail(R.drawable.icon_default_group)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Refreshes at once so every visible row shows or hides its select icon.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getGroups().size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across setGroups.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TalkGroupVO group = getGroups().get(position);
        ViewHolder holder;
        // The row is inflated once and its views are cached in the holder tag. Recycled rows reuse
        // them, which is why every visibility below is set explicitly on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.im_group_item, parent, false);
            holder.groupName = (TextView)convertView.findViewById(R.id.im_group_name);
            holder.searchGroupName = (TextView)convertView.findViewById(R.id.im_search_group_name);
            holder.memberCount = (TextView)convertView.findViewById(R.id.member_count);
            holder.matchMemberTv = (TextView)convertView.findViewById(R.id.match_member_tv);
            holder.unreadCount = (TextView)convertView.findViewById(R.id.group_unread_count);
            holder.groupImg = (ImageView)convertView.findViewById(R.id.im_group_img);
            holder.teamIcon = (ImageView)convertView.findViewById(R.id.item_group_list_team_icon);
            holder.searchTeamIcon = (ImageView)convertView.findViewById(R.id.item_search_group_list_team_icon);
            holder.selectIcon = (ImageView)convertView.findViewById(R.id.iv_select);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Unread and member counts are always hidden in search rows, including on recycled views.
        holder.unreadCount.setVisibility(View.GONE);
        holder.memberCount.setVisibility(View.GONE);
        holder.groupName.setText(group.getName());
        holder.searchGroupName.setText(group.getName());
        // Only a team group (type "3") with a non-blank avatar uses its small avatar URL. Every
        // other case, including a team group without an avatar, uses the discussion-group avatar
        // looked up by id.
        String url = TextUtils.equals(group.getType(), "3")
                && StringUtils.isNotBlank(group.getAvatar()) ? ApiUrls
                .getSmallAvatarUrl(group.getAvatar()) : ApiUrls
                .getDiscussionGroupAvatarUrl(group.getId());

        imageLoader.displayImage(url, holder.groupImg, options);

        // The select icon appears only when the adapter is selectable and not read-only.
        if (selectable) {
            if (readOnly) {
                // 禁止选择
                holder.selectIcon.setVisibility(View.GONE);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
                String groupId = group.getId();
                // containsKey is checked first because an absent id would make get return null and
                // fail on unboxing; an absent id counts as unselected.
                if (selectedMap.containsKey(groupId) && selectedMap.get(groupId)) {
                    holder.selectIcon.setBackgroundResource(R.drawable.addmem_green);
                } else {
                    holder.selectIcon.setBackgroundResource(R.drawable.addmem_dark);
                }
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        String name = group.getName();
        String match = StringUtils.joinWithSeparator(group.getSearchMatchMems(), ",", "");
        //判断是否是团队群
        int visibility = TextUtils.equals(group.getType(), "3") ? View.VISIBLE
                : View.GONE;
        // With no matched members, the row shows searchGroupName with searchTeamIcon. Otherwise it
        // shows groupName, teamIcon and matchMemberTv. In both layouts the team icon is visible
        // only for type "3".
        if (TextUtils.isEmpty(match)) {
            holder.teamIcon.setVisibility(View.GONE);
            holder.searchTeamIcon.setVisibility(visibility);
            holder.groupName.setVisibility(View.GONE);
            holder.searchGroupName.setVisibility(View.VISIBLE);
            holder.matchMemberTv.setVisibility(View.GONE);
        } else {
            holder.teamIcon.setVisibility(visibility);
            holder.searchTeamIcon.setVisibility(View.GONE);
            holder.groupName.setVisibility(View.VISIBLE);
            holder.searchGroupName.setVisibility(View.GONE);
            holder.matchMemberTv.setVisibility(View.VISIBLE);
        }
        try {
            // Matching ignores case. For example, name "Design Team" with keyword "team" gives
            // start 7, so the span 7..11 colours "Team".
            int start = name.toLowerCase().indexOf(keyword.toLowerCase());
            if (start > -1) {
                SpannableStringBuilder builder = new SpannableStringBuilder(name);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.GREEN);
                builder.setSpan(redSpan, start, start + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.groupName.setText(builder);
                holder.searchGroupName.setText(builder);
            } else {
                holder.groupName.setText(name);
                holder.searchGroupName.setText(name);
            }
            // Member highlighting is computed on match alone, then shifted by the prefix length.
            // For example, prefix "包含：" has length 3, match "Ann,Tom" with keyword "tom" gives
            // start 4, so the span is 7..10 over the combined text.
            if (!TextUtils.isEmpty(match)) {
                String prefix = "包含：";
                start = match.toLowerCase().indexOf(keyword.toLowerCase());
                if (start > -1) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(prefix + match);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.GREEN);
                    builder.setSpan(redSpan, start + prefix.length(), start + prefix.length()
                            + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.matchMemberTv.setText(builder);
                } else {
                    holder.matchMemberTv.setText(prefix + match);
                }
            }
        } catch (Exception e) {
            holder.groupName.setText(name);
            holder.matchMemberTv.setText("包含：" + match);
            e.printStackTrace();
        }

        // The group and its select icon are stored under resource-id tags, separate from the
        // holder tag. This lets the one shared itemClickListener act on whichever row was tapped
        // without knowing its position.
        if (selectable) {
            convertView.setTag(R.id.tag_msg, group);
            convertView.setTag(R.id.iv_select, holder.selectIcon);
            convertView.setOnClickListener(itemClickListener);
        } else {
            // A new listener is made on each bind so it captures this row's group, not the group a
            // recycled view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A team group (type "3") is opened as "teamGroup" with its avatar, and every
                    // other group as "group". ImHelper's static chat fields are set before the
                    // activity starts.
                    String chatType = "group";
                    Intent intent = new Intent();
                    intent.setClass(context, TalkGroupChatActivity.class);
                    if (TextUtils.equals(group.getType(), "3")) {
                        intent.putExtra("team_group_flag", true);
                        intent.putExtra("team_group_avatar", group.getAvatar());
                        chatType = "teamGroup";
                    }
                    intent.putExtra("discussionGroupId", group.getId());
                    intent.putExtra("name", group.getName());
                    intent.putExtra("creatorId", group.getCreatorId());
                    ImHelper.chatId = group.getId();
                    ImHelper.chatType = chatType;
                    context.startActivity(intent);
                    // 刷新界面
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    /**
     * Shared by all selectable rows. In read-only mode it only reports the click, with
     * requestSelected false. Otherwise it flips the map entry and swaps the icon directly on the
     * tapped view, without refreshing the whole list.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TalkGroupVO group = (TalkGroupVO)v.getTag(R.id.tag_msg);
            ImageView selectImg = (ImageView)v.getTag(R.id.iv_select);

            // 只读时仅通知点击，不切换选择状态
            if (readOnly) {
                if (listener != null) {
                    listener.onGroupSelectChanged(group, false, selectable, readOnly);
                }
            } else {
                String groupId = group.getId();
                if (selectedMap.containsKey(groupId) && selectedMap.get(groupId)) {

                    selectImg.setBackgroundResource(R.drawable.addmem_dark);
                    selectedMap.put(groupId, false);

                    if (listener != null) {
                        listener.onGroupSelectChanged(group, false, selectable, readOnly);
                    }
                }
                else {

                    selectImg.setBackgroundResource(R.drawable.addmem_green);
                    selectedMap.put(groupId, true);

                    if (listener != null) {
                        listener.onGroupSelectChanged(group, true, selectable, readOnly);
                    }
                }
            }
        }
    };

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private final class ViewHolder {
        TextView groupName;
        TextView searchGroupName;
        TextView memberCount;
        TextView matchMemberTv;
        TextView unreadCount;
        ImageView groupImg;
        ImageView teamIcon;
        ImageView searchTeamIcon;
        ImageView selectIcon;
    }

    /**
     * 取消选择
     * @param contact
     */
    public void deselect(SelectBaseVO contact) {
        // The contact's targetId is used as the group id key. It is marked false even if that id
        // is not in the current list.
        if (contact != null) {
            selectedMap.put(contact.getTargetId(), false);
            notifyDataSetChanged();
        }
    }

    /**
     * 根据指定的选择项列表，更新选择状态
     * @param selectedContactList
     */
    public void updateSelection(ArrayList<SelectBaseVO> selectedContactList) {
        // Only ids already in selectedMap are updated. An id in the given list that has no map
        // entry is not added, so its group stays unselected. Because setGroups runs deselectAll,
        // every displayed group does have an entry.
        if (selectedContactList != null) {
            // 更新状态
            for (Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
                String id = entry.getKey();
                boolean isFound = false;
                for (SelectBaseVO newContactVO : selectedContactList) {
                    if (TextUtils.equals(id, newContactVO.getTargetId())) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    selectedMap.put(id, true);
                } else {
                    selectedMap.put(id, false);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 取消所有选择
     */
    public void deselectAll() {
        // Putting false for every current group also creates the map entries that updateSelection
        // later depends on.
        if (groupList != null && groupList.size() > 0) {
            for (TalkGroupVO group : groupList) {
                String id = group.getId();
                selectedMap.put(id, false);
            }
        }
        notifyDataSetChanged();
    }

    /** 获取数据列表 */
    public List<TalkGroupVO> getGroups() {
        return groupList;
    }

    /** 设置数据列表 */
    public void setGroups(List<TalkGroupVO> groups, String keyword) {
        // The keyword is stored before the refresh so the redraw highlights the new text. A null
        // list leaves the adapter empty, and the old selections stay in the map.
        this.keyword = keyword;
        this.groupList.clear();
        if (groups != null) {
            this.groupList.addAll(groups);
            deselectAll();
        }
        notifyDataSetChanged();
    }

    /** 设置已选择列表 */
    public void setSelectedList(List<SelectBaseVO> selectedGroupList) {
        // A group is marked selected only when selectedList.contains(group) accepts it, which
        // depends on TalkGroupVO's equality against SelectBaseVO entries. Nothing is set back to
        // false here, so earlier selections remain. A null argument clears the list without a
        // refresh.
        this.selectedList.clear();
        if (selectedGroupList != null) {
            this.selectedList.addAll(selectedGroupList);

            if (groupList != null && groupList.size() > 0) {
                for (TalkGroupVO group : groupList) {
                    String id = group.getId();
                    if (selectedList.contains(group)) {
                        selectedMap.put(id, true);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * The keyword and selectedMap are left as they were.
     */
    public void clearGroups() {
        groupList.clear();
        notifyDataSetChanged();
    }

    public void setGroupSelectListener(GroupSelectListener listener) {
        this.listener = listener;
    }

    /**
     * requestSelected carries the new state after the click; it is always false for read-only
     * clicks.
     */
    public static interface GroupSelectListener {
        public void onGroupSelectChanged(TalkGroupVO group,
                boolean requestSelected, boolean selectable, boolean readOnly);
    }
}
