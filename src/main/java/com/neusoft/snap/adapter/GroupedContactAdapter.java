/*
 * Feeds a pinned-section contact list grouped by each contact's sort letters, with each starred
 * friend shown twice: once in its letter group and once in a star group. The constructor rewrites
 * the list to add the star copies, then builds the sorted section titles with "#" last. Every
 * section and item lookup rescans the whole list by title through getContactsInSection. Rows show
 * only the name, or with setShowDetails(true) also the department and position with the keyword
 * highlighted, and a tap opens the contact's detail page.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupedContactAdapter extends PinnedSectionAdapter {
	private Context context;
	/**
	 * Holds the sorted section titles, with "#" always in the last slot; indices into this array
	 * are the section indices the base class passes in.
	 */
	private String[] sectionTitles = new String[] {};
	private List<ContactsInfoVO> contacts;
	private boolean[][] highlighted;
	private final int noSelection = -1;
	private int pressedPosition = noSelection;
	private int sectionCount = 0;
	private boolean showDetails = false;
	private String keyword = "";
	private boolean showEmptyHead = true;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	/**
	 * The list must not be null, since buildSections reads its size. addStarFriendCopies changes
	 * the list in place, so the caller's list gains the star copies too.
	 */
	public GroupedContactAdapter(Context context, List<ContactsInfoVO> contacts) {
		this.context = context;
		this.contacts = addStarFriendCopies(contacts);
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_default_person_small)
				.showImageOnLoading(R.drawable.icon_default_person_small)
				.showImageOnFail(R.drawable.icon_default_person_small)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		//生成分组标题
		buildSections(this.contacts);
		this.sectionCount = sectionTitles.length;
		highlighted = new boolean[sectionCount][contacts.size()];
	}

	/**
	 * Removes any entries already titled "1星标好友", then appends a copy of each starred friend under
	 * that title. Because of this, running it twice on the same list still gives one copy per
	 * starred friend. Example: [A(star), B] becomes [A(star), B, copy of A titled "1星标好友"]. A null
	 * or empty list is returned untouched.
	 */
	private List<ContactsInfoVO> addStarFriendCopies(List<ContactsInfoVO> contacts) {
		List<ContactsInfoVO> clones = null;

		if (contacts != null && !contacts.isEmpty()) {
			clones = new ArrayList<>();

			Iterator<ContactsInfoVO> it = contacts.iterator();
			while(it.hasNext()) {
				ContactsInfoVO item = it.next();
				if (TextUtils.equals("1星标好友", item.getSortLetters())) {
					it.remove();
				} else if (item.getStarFriend()) {
					ContactsInfoVO clone = item.copy();
					clone.setSortLetters("1星标好友");
					clones.add(clone);
				}
			}

			if (!clones.isEmpty()) {
				contacts.addAll(clones);
			}
		}

		return contacts;
	}

	public void setShowEmptyHead(boolean showEmptyHead) {
		this.showEmptyHead = showEmptyHead;
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	/**
	 * These setters only store the value; the list needs notifyDataSetChanged to show it.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public Object getItemInSection(int sectionIndex, int itemIndex) {
		// Returns the item index itself, not the contact.
		return itemIndex;
	}

	@Override
	public long getItemIdInSection(int sectionIndex, int itemIndex) {
		return itemIndex;
	}

	@Override
	public int computeSectionCount() {
		return sectionCount;
	}

	/**
	 * Each call filters the whole contact list, so the cost grows with the list size for every row
	 * and header.
	 */
	@Override
	public int getItemCountInSection(int sectionIndex) {
		int count = 0;
		if (sectionCount > 0) {
			count = getContactsInSection(sectionTitles[sectionIndex]).size();
		}
		return count;
	}

	@Override
	public View getItemView(int sectionIndex, int itemIndex, View convertView, ViewGroup container) {
		// Computes the flat list position, counting one header row per section. In section 0 it is
		// itemIndex + 1. In later sections it is the sum of the earlier section counts, plus
		// itemIndex, plus sectionIndex + 1 headers. With counts [2, 3], section 1 item 0 gives 2 +
		// 1 + 0 + 1 = 4, which comes after header 0, two items and header 1.
		int position = 0;
		for (int i = 0; i <= sectionIndex; i++) {
			if (sectionIndex == 0) {
				position += itemIndex + 1;
			} else if (i == sectionIndex) {
				position += itemIndex;
			} else {
				position += getItemCountInSection(i);
			}

			if (sectionIndex != 0) {
				position++;
			}
		}

		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, container, false);
			holder.avatar = (CircleImageView)convertView.findViewById(R.id.departmem_icon);
			holder.nameText = (TextView)convertView.findViewById(R.id.user_name);
			holder.posText = (TextView)convertView.findViewById(R.id.user_pos);
			holder.deptText = (TextView)convertView.findViewById(R.id.user_dept);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		String name = "";
		String dept = "";
		String pos = "";
		String avatarUrl = "";
		// If the lookup fails, the empty defaults are shown instead of crashing the row.
		try{
			ContactsInfoVO userInfo = getContactsInSection(sectionTitles[sectionIndex]).get(itemIndex);
			name = userInfo.getUserName();
			dept = userInfo.getDeptInfos();
			pos = userInfo.getPos();
			avatarUrl = userInfo.getAvatarUrl();
		}catch (Exception e){
			e.printStackTrace();
		}
		if (showDetails) {
			holder.nameText.setVisibility(View.VISIBLE);
			holder.deptText.setVisibility(View.VISIBLE);
			holder.posText.setVisibility(View.VISIBLE);
			// Highlights the same way as the search list: the first case-insensitive hit of
			// keyword in each field turns green, and any exception falls back to plain text in all
			// three fields.
			try{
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
				holder.deptText.setText(dept);
				holder.nameText.setText(name);
				holder.posText.setText(pos);
				e.printStackTrace();
			}

		} else {
			// Compact mode shows only the name and applies no highlight.
			holder.nameText.setVisibility(View.VISIBLE);
			holder.deptText.setVisibility(View.GONE);
			holder.posText.setVisibility(View.GONE);
			holder.nameText.setText(name);
		}

		loadAvatar(avatarUrl,holder.avatar);
		convertView.setOnClickListener(new ItemClickListener(sectionIndex, itemIndex));
		if (sectionIndex < highlighted.length && itemIndex < highlighted[sectionIndex].length
				&& highlighted[sectionIndex][itemIndex]){
			clearPressed(position);
			highlighted[sectionIndex][itemIndex] = false;
		}
		return convertView;
	}

	/**
	 * Headers are inflated fresh on every call and convertView is ignored. A section with no
	 * contacts, such as a "#" group that no contact uses, gets the blank head layout. With
	 * showEmptyHead false, every section gets the blank head.
	 */
	@Override
	public View getSectionView(int sectionIndex, View convertView, ViewGroup container) {
		int count = getItemCountInSection(sectionIndex);
		View headViewNull = null;
		if(count>0){
			headViewNull = LayoutInflater.from(context).inflate(R.layout.groups_list_head, container, false);
			TextView list_head_name = (TextView)headViewNull.findViewById(R.id.group_head_name);
			String text = sectionTitles[sectionIndex];
			// The leading "1" only makes the star title sort first in string order, and it is
			// dropped from the shown title.
			if (TextUtils.equals(text, "1星标好友")) {
				text = "星标好友";
			}
			list_head_name.setText(text);
			if(!showEmptyHead){
				headViewNull = LayoutInflater.from(context).inflate(R.layout.groups_list_null_head, container,false);
			}
		}else {
			headViewNull = LayoutInflater.from(context).inflate(R.layout.groups_list_null_head, container,false);
		}

		return headViewNull;
	}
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
	/**
	 * The map keys supply the distinct sort letters; the stored index is never read. Null and "#"
	 * keys are skipped, the rest are sorted, and a "#" slot is appended, so "#" is present even
	 * when no contact uses it. Example: the titles B, #, A and 1星标好友 give [1星标好友, A, B, #].
	 */
	private void buildSections(List<ContactsInfoVO> friendInfoEntityList){
		HashMap<String, Integer> sectionInfo = new HashMap<String, Integer>();
		int listSize = friendInfoEntityList.size();

		for (int i = 0; i < listSize; i++) {
			ContactsInfoVO friendInfo = friendInfoEntityList.get(i);
			sectionInfo.put(friendInfo.getSortLetters(), i);
		}

		Iterator<String> it = sectionInfo.keySet().iterator();
		ArrayList<String> sectionTitleList = new ArrayList<String>();

		while (it.hasNext()) {
			String key = it.next();
			
			if(key != null && !key.equals("#")){
				sectionTitleList.add(key);
			}
		}
		Collections.sort(sectionTitleList);

		// 添加#
		this.sectionTitles = new String[sectionTitleList.size() + 1];
		// toArray fills the first size() slots of the larger array, leaving the last slot free for
		// "#".
		sectionTitleList.toArray(this.sectionTitles);

		// 将#移到最后一位
		this.sectionTitles[this.sectionTitles.length - 1] = "#";
	}

	/**
	 * A linear scan that keeps list order, so the items within a section appear in the same order
	 * as in the contact list.
	 */
	private List<ContactsInfoVO> getContactsInSection(String sectionTitle){
		List<ContactsInfoVO> friendInfoEntities = new ArrayList<ContactsInfoVO>();
		int size = this.contacts.size();
		for(int i=0;i<size;i++){
			ContactsInfoVO friendInfo = this.contacts.get(i);
			if(sectionTitle.equals(friendInfo.getSortLetters())){
				friendInfoEntities.add(friendInfo);
			}
		}
		
		return friendInfoEntities;
	}
			
	private void clearPressed(int position) {
		if (pressedPosition == position) {
			pressedPosition = noSelection;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 每个item绑定的click接口
	 */
	private class ItemClickListener implements View.OnClickListener{
		private int sectionIndex = 0;
		private int itemIndex = 0;
		
		ItemClickListener(int sectionIndex, int itemIndex){
			this.sectionIndex = sectionIndex;
			this.itemIndex = itemIndex;
		}

		@Override
		public void onClick(View v) {
			if (pressedPosition == noSelection) {
				ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
				args.setFromContact(true);
				// The contact is looked up again by section and item index at click time, so the
				// lookup reflects the list as it is then.
				args.setUserId(getContactsInSection(sectionTitles[sectionIndex]).get(itemIndex).getUserId());
				ContactHelper.openContactDetail(context,args);
			}else{
				//清除item按压颜色
				pressedPosition = noSelection;
				notifyDataSetChanged();
			}
		}
	}

	private class ViewHolder{
		CircleImageView avatar;
		TextView nameText;
		TextView posText;
		TextView deptText;
	}
}
