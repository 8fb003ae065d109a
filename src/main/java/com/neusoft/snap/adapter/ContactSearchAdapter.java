/*
 * Backs a search-results list of contacts: it highlights the search keyword in each row's name,
 * department and position, and a tap either opens the contact's detail page or, when built
 * checkable, toggles a per-user check mark. Callers load results with setContacts, then may seed
 * marks with setSelected or syncChecked, and switch between detail and selection presentation with
 * setDetailMode. Check state lives in checkedStates, keyed by user id. getView paints each select
 * box from it, and the shared checkClickListener flips it and reports every change through
 * SelectListener.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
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
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 简介：查询联系人和选人功能中，搜索后的联系人集合。
 */
public class ContactSearchAdapter extends BaseAdapter{
    private Context context;
    /**
     * Starts true, so a checkable adapter hides select boxes and reports taps as detail-mode taps
     * until setDetailMode(false) is called.
     */
    private boolean detailMode = true;
    private boolean checkable = false;
    /**
     * Maps user id to checked flag. resetChecks, setSelected, deselect and clicks write entries,
     * but nothing removes them, so ids from earlier result lists stay in the map.
     */
    private HashMap<String,Boolean> checkedStates = new HashMap<>();
    /**
     * Holds the last list given to setSelected; it is read only there, for the contains test.
     */
    private ArrayList<SelectBaseVO> selectedItems = new ArrayList<>();
    private List<ContactsInfoVO> contacts = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    private String keyword;
    private SelectListener listener;

    public ContactSearchAdapter(Context context, boolean checkable){
        this.context = context;
        this.checkable = checkable;
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Replaces the shown rows with a copy of the given list; a null list empties the adapter. In
     * checkable mode every new contact is first marked unchecked, so setSelected or syncChecked
     * must run after this call for earlier picks to show.
     */
    public void setContacts(List<ContactsInfoVO> contacts, String keyword){
        this.keyword = keyword;
        this.contacts.clear();
        if(contacts != null){
            this.contacts.addAll(contacts);
            if(checkable){
                resetChecks();
            }
        }
        notifyDataSetChanged();
    }

    //重置所选
    public void resetChecks(){
        // Writes false for each current contact and leaves ids of other contacts as they were.
        if(contacts!=null && contacts.size()>0){
            for (int i = 0; i < contacts.size(); i++) {
                ContactsInfoVO contact = contacts.get(i);
                String userId = contact.getUserId();
                checkedStates.put(userId, false);
            }
        }
    }

    /**
     * A contact is marked checked when the given list contains it, which depends on the value
     * objects' equals. Nothing is unchecked here, so marks made by taps remain. A null list clears
     * selectedItems but keeps the marks and skips the redraw.
     */
    public void setSelected(List<SelectBaseVO> selected){
        selectedItems.clear();
        if(selected != null){
            selectedItems.addAll(selected);
            if(contacts!=null && contacts.size()>0){
                for (int i = 0; i < contacts.size(); i++) {
                    ContactsInfoVO contact = contacts.get(i);
                    String userId = contact.getUserId();
                    if(selectedItems.contains(contact)){
                        checkedStates.put(userId, true);
                    }
                }
            }
            notifyDataSetChanged();
        }

    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
        notifyDataSetChanged();
    }

    /**
     * The row only changes when this target id equals the user id used as the key.
     */
    public void deselect(SelectBaseVO contact){
        if(contact != null){
            checkedStates.put(contact.getTargetId(), false);
            notifyDataSetChanged();
        }
    }

    /**
     * Makes the marks mirror checkedItems. Each id already in the map becomes true when some
     * ContactsInfoVO in the list has that user id, and false otherwise. Ids missing from the map
     * are not added, and non-contact items are ignored. For example, {a:false, b:true} with the
     * list [a] becomes {a:true, b:false}.
     */
    public void syncChecked(ArrayList<SelectBaseVO> checkedItems){
        if(checkedItems != null){
            for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {
                String id = entry.getKey();
                boolean checked = false;
                for(SelectBaseVO checkedVO:checkedItems){
                    if(checkedVO instanceof ContactsInfoVO
                            && TextUtils.equals(id, ((ContactsInfoVO)checkedVO).getUserId())){
                        checked = true;
                        break;
                    }
                }
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so writing during the entrySet loop does not break the iteration.
                if(checked){
                    checkedStates.put(id, true);
                }else{
                    checkedStates.put(id, false);
                }
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactsInfoVO vo = contacts.get(position);
        SearchViewHolder holder;
        // Rows are recycled, and the holder caches the child views so findViewById runs once per
        // inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_search_item, null);
            holder = new SearchViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.departmem_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.posText = (TextView) convertView.findViewById(R.id.user_pos);
            holder.deptText = (TextView) convertView.findViewById(R.id.user_dept);
            holder.selectBox = (ImageView)convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        String name = vo.getUserName();
        String dept = vo.getDeptInfos();
        String pos = vo.getPos();
        if(checkable){
            if(detailMode){
                holder.selectBox.setVisibility(View.GONE);
            }else{
                holder.selectBox.setVisibility(View.VISIBLE);
                String id = vo.getUserId();
                // The signed-in user is drawn with an unselectable box, and checkClickListener
                // ignores taps on that row.
                if(TextUtils.equals(UserConfigManager.getInstance().getUserId4(),vo.getUserId())){
                    holder.selectBox.setBackgroundResource(R.drawable.addmem_noselect);
                }else if(checkedStates.containsKey(id) && checkedStates.get(id)){
                    // The containsKey test guards the unboxing of get, so ids without an entry
                    // fall through to the unchecked icon.
                    holder.selectBox.setBackgroundResource(R.drawable.addmem_green);
                }else {
                    holder.selectBox.setBackgroundResource(R.drawable.addmem_dark);
                }
            }
        }else {
            holder.selectBox.setVisibility(View.GONE);
        }
        try {
            // The match ignores case, and only the first hit in each field is coloured green over
            // keyword.length() characters. For the name "Li Wei" and the keyword "wei", indexOf
            // gives 3 and the span covers 3 to 6.
            int startPosition = name.toLowerCase().indexOf(keyword.toLowerCase());
            if(startPosition > -1){
                SpannableStringBuilder style=new SpannableStringBuilder(name);
                style.setSpan(new ForegroundColorSpan(Color.GREEN),startPosition,
                        startPosition + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(style);
            }else{
                holder.nameText.setText(name);
            }

            int startPosition2 = dept.toLowerCase().indexOf(keyword.toLowerCase());
            if(startPosition2 > -1){
                SpannableStringBuilder style2=new SpannableStringBuilder(dept);
                style2.setSpan(new ForegroundColorSpan(Color.GREEN),startPosition2,
                        startPosition2 + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.deptText.setText(style2);
            }else{
                holder.deptText.setText(dept);
            }

            int startPosition3 = pos.toLowerCase().indexOf(keyword.toLowerCase());
            if(startPosition3 > -1){
                SpannableStringBuilder style3=new SpannableStringBuilder(pos);
                style3.setSpan(new ForegroundColorSpan(Color.GREEN),startPosition3,
                        startPosition3 + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.posText.setText(style3);
            }else{
                holder.posText.setText(pos);
            }
        }catch (Exception e){
            // A null keyword or a null field throws above; all three texts are then set plain,
            // replacing any span already applied in this pass.
            holder.deptText.setText(dept);
            holder.nameText.setText(name);
            holder.posText.setText(pos);
            e.printStackTrace();
        }
       loadAvatar(vo.getAvatarUrl(), holder.avatar);
        if(checkable){
            // One listener serves every row, so the row's contact and select box travel as keyed
            // tags on the row view and are read back in checkClickListener.
            convertView.setTag(R.id.tag_msg, vo);
            convertView.setTag(R.id.iv_select, holder.selectBox);
            convertView.setOnClickListener(checkClickListener);
        }else {
            // Non-checkable rows open the detail page of the contact bound in this call.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
                    args.setFromContact(true);
                    args.setUserId(vo.getUserId());
                    ContactHelper.openContactDetail(context,args);
                }
            });

        }
        return convertView;
    }
    public void setListener(SelectListener listener) {
        this.listener = listener;
    }
    /**
     * In detail mode a tap only reports the contact, with isAdd false and fromDetailMode true, and
     * leaves the marks alone. Otherwise it flips the mark of any user except the signed-in one. It
     * then repaints only this row's box, without notifyDataSetChanged, and reports isAdd as the
     * new state.
     */
    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ContactsInfoVO contact = (ContactsInfoVO) v.getTag(R.id.tag_msg);
            ImageView selectBox = (ImageView) v.getTag(R.id.iv_select);
            if(detailMode){
                if(listener!=null){
                    listener.onItemChecked(contact,false,checkable,true);
                }
            }else {
                if(!TextUtils.equals(UserConfigManager.getInstance().getUserId4(),contact.getUserId())){
                    String id = contact.getUserId();
                    if(checkedStates.containsKey(id) && checkedStates.get(id)){
                        selectBox.setBackgroundResource(R.drawable.addmem_dark);
                        checkedStates.put(id,false);
                        if(listener!=null){
                            listener.onItemChecked(contact,false,checkable,false);
                        }
                    }else {
                        selectBox.setBackgroundResource(R.drawable.addmem_green);
                        checkedStates.put(id,true);
                        if(listener!=null){
                            listener.onItemChecked(contact,true,checkable,false);
                        }
                    }
                }
            }

        }
    };
    class SearchViewHolder {
        CircleImageView avatar;
        TextView nameText;
        TextView posText;
        TextView deptText;
        ImageView selectBox;
    }

    /**
     * isAdd is the new check state, checkable repeats the adapter's flag, and fromDetailMode
     * separates a detail-mode tap from a toggle.
     */
    public interface SelectListener{
        void onItemChecked(ContactsInfoVO vo,boolean isAdd,boolean checkable,boolean fromDetailMode);
    }
    /**
     * Loads the avatar through the shared ImageLoader with this adapter's options, which show the
     * default person icon for an empty url or a failed load and cache images in memory and on
     * disc.
     */
    private void loadAvatar(String avatarUrl, final ImageView headImg) {
        imageLoader.displayImage(avatarUrl,headImg,displayOptions,new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view)
            {
                super.onLoadingStarted(uri, view);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason)
            {
                super.onLoadingFailed(uri, view, failReason);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage)
            {
                super.onLoadingComplete(uri, view, loadedImage);
            }
        });
    }
}
