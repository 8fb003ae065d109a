/*
 * Lists official accounts in alphabetical sections with pinned headers: one section per sort
 * letter, plus a trailing "#" section. Tapping a row opens that account's detail screen.
 * setAccounts copies the accounts, buildSections derives the sorted section names, and
 * sectionCount is then taken from them. The PinnedSectionAdapter callbacks ask for section counts,
 * headers and item rows. Each call to getItemCountInSection or getItemView rescans the whole list
 * for a matching sort letter. Avatars load asynchronously and are applied only if the view still
 * carries the URL that was requested.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.vo.OfficialAccountsVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfficialAccountAdapter extends PinnedSectionAdapter {

    private Context context;
    private List<OfficialAccountsVO> accounts = new ArrayList<OfficialAccountsVO>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    public OfficialAccountAdapter(Context context) {
        this.context = context;

        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnLoading(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
    }

    /**
     * Cached length of sections, set only in setAccounts right after buildSections. It stays 0
     * before the first setAccounts call.
     */
    private int sectionCount = 0;// 分组项总数
    private String[] sections = new String[] {};// 分组项名称

    /**
     * Returns the section names in display order, not a number.
     */
    public String[] getSectionCount() {
        return sections;
    }

    /**
     * Replaces the owned list with the given elements, rebuilds the sections, then refreshes the
     * view. The order matters: sectionCount must be read after buildSections has replaced the
     * array.
     */
    public void setAccounts(List<OfficialAccountsVO> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        buildSections(this.accounts);// 动态设置数组，标记分组标题
        sectionCount = sections.length;
        notifyDataSetChanged();
    }

    @Override
    public Object getItemInSection(int sectionPosition, int itemPosition) {
        return itemPosition;
    }

    @Override
    public long getItemIdInSection(int sectionPosition, int itemPosition) {
        return itemPosition;
    }

    @Override
    public int computeSectionCount() {
        return sectionCount;
    }

    @Override
    public int getItemCountInSection(int sectionIndex) {
        // Guards the array lookup before any sections exist. Otherwise the count is the number of
        // accounts whose sort letter equals the section name.
        return sectionCount > 0 ? getAccountsBySection(sections[sectionIndex]).size() : 0;
    }

    @Override
    public View getSectionView(int sectionIndex, View convertView, ViewGroup parent) {
        View view;
        // A section with no accounts, such as "#" when no account sorts there, gets the null-head
        // layout instead of a titled header.
        if (getItemCountInSection(sectionIndex) > 0) {
            view = LayoutInflater.from(context).inflate(R.layout.groups_list_head, parent, false);
            TextView groupHead = (TextView) view.findViewById(R.id.group_head_name);
            groupHead.setText(sections[sectionIndex]);
        } else {
            // 空分组使用空标题
            view = LayoutInflater.from(context).inflate(R.layout.groups_list_null_head, parent, false);
        }
        return view;
    }

    @Override
    public View getItemView(int sectionIndex, int itemIndex, View convertView,
                            ViewGroup parent) {
        OfficialAccountHolder holder = null;
        // The holder caches the avatar, row container and name on first inflation, and recycled
        // rows reuse it.
        if (convertView == null) {
            holder = new OfficialAccountHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_account_list, parent, false);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.ivAvatar);
            holder.itemView = (RelativeLayout) convertView.findViewById(R.id.itemView);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (OfficialAccountHolder) convertView.getTag();
        }
        // itemIndex indexes this section's filtered list, which keeps the accounts' original order
        // within the letter.
        final OfficialAccountsVO account = getAccountsBySection(sections[sectionIndex]).get(itemIndex);
        holder.name.setText(account.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialAccountDetailActivity.start(context, account.getId());
            }
        });
        // The URL goes on the avatar's tag before the load starts, and the default picture is set
        // at once. A recycled row therefore does not keep showing the previous account's avatar
        // while loading.
        final String iconUrl = ApiUrls.getUserLargeAvatarUrl(account.getAvatar());
        holder.avatar.setTag(R.id.tag_msg, iconUrl);
        holder.avatar.setImageResource(R.drawable.icon_default_person_small);
        if (StringUtils.isNotBlank(iconUrl)) {
            final ImageView avatarView = holder.avatar;
            holder.avatar.setTag(R.id.tag_msg, iconUrl);
            imageLoader.loadImage(iconUrl, displayOptions,
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                      FailReason failReason) {
                            // Acts only if the view's tag still equals the requested URL. If the
                            // row was rebound to another account in the meantime, the tag differs
                            // and this late result is dropped.
                            if (imageUri.equals(avatarView
                                    .getTag(R.id.tag_msg))) {
                                avatarView.setImageResource(R.drawable.icon_default_person_small);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                      View view, Bitmap loadedImage) {
                            if (imageUri.equals(avatarView
                                    .getTag(R.id.tag_msg))) {
                                avatarView.setImageBitmap(loadedImage);
                            }
                        }
                    });
        }
        return convertView;
    }

    /**
     * Linear scan that keeps list order. For example, with sort letters A, B, A it returns the
     * first and third accounts for section "A".
     */
    private List<OfficialAccountsVO> getAccountsBySection(String section) {
        List<OfficialAccountsVO> accounts = new ArrayList<OfficialAccountsVO>();
        int len = this.accounts.size();
        for (int i = 0; i < len; i++) {
            if (section.equals(this.accounts.get(i).getSortLetters())) {
                accounts.add(this.accounts.get(i));
            }
        }
        return accounts;
    }

    public void buildSections(List<OfficialAccountsVO> articles) {
        // Only the key set is used here: each distinct sort letter becomes one key, and the stored
        // index is never read.
        Map<String, Integer> preIndex = new HashMap<String, Integer>();
        int len = articles.size();
        for (int i = 0; i < len; i++) {
            preIndex.put(articles.get(i).getSortLetters(), i);
        }
        Iterator<String> iter = preIndex.keySet().iterator();
        List<String> sect = new ArrayList<String>();
        while (iter.hasNext()) {
            String key = iter.next();
            // "#" is left out here so sorting cannot place it among the letters; it is added after
            // the sort.
            if (!key.equals("#")) {
                sect.add(key);
            }
        }
        // Example: letters C, A, #, A give keys A and C after filtering, which sort to A, C and
        // end up as the array A, C, #.
        Collections.sort(sect);
        // "#" 分组始终排在最后
        sections = new String[sect.size() + 1];
        // The array has one spare slot, so toArray fills the letters in place and the last slot
        // then becomes "#", even when no account uses "#".
        sect.toArray(sections);
        sections[sections.length - 1] = "#";
    }

    class OfficialAccountHolder {
        private CircleImageView avatar;
        private RelativeLayout itemView;
        private TextView name;
    }
}
