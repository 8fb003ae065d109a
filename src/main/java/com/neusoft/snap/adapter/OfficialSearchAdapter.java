/*
 * Shows official-account search results and opens an account's detail screen on tap. It colours
 * the first case-insensitive match of the search keyword in each account's name and introduction.
 * setData replaces the owned result list and the keyword, can truncate to the first three results,
 * and refreshes the view. getView binds the text with highlight spans, then loads the avatar
 * asynchronously. A tag check makes sure a recycled row shows only its own account's image.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountDetailActivity;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.OfficialAccountsVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class OfficialSearchAdapter extends BaseAdapter {

    private Context context;
    private List<OfficialAccountsVO> accounts = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Replaced on each setData, and getView reads it for every row, so all rows highlight the
     * latest search.
     */
    private String keyword;
    private DisplayImageOptions displayOptions;

    public OfficialSearchAdapter(Context context, String keyword) {
        this.context = context;
        this.keyword = keyword;

        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
    }

    /**
     * With limit true, a list longer than three is cut to its first three entries; for example,
     * five results show the first three. Otherwise every entry is copied. A null list throws after
     * the clear, which leaves the adapter empty.
     */
    public void setData(List<OfficialAccountsVO> accounts, boolean limit, String keyword) {
        this.keyword = keyword;
        this.accounts.clear();
        if (limit && accounts.size() > 3) {
            for (int i = 0; i < 3; i++) {
                this.accounts.add(accounts.get(i));
            }
        } else {
            this.accounts.addAll(accounts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OfficialSearchHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.official_search_item, null);
            holder = new OfficialSearchHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.ivAvatar);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.intro = (TextView) convertView.findViewById(R.id.tvIntro);
            convertView.setTag(holder);
        } else {
            holder = (OfficialSearchHolder) convertView.getTag();
        }
        OfficialAccountsVO vo = accounts.get(position);
        String name = vo.getName();
        String intro = vo.getIntroduction();
        try {
            //机构名称中的关键词字体颜色变
            int index = name.toLowerCase().indexOf(keyword.toLowerCase());
            if (index > -1) {
                SpannableStringBuilder style = new SpannableStringBuilder(name);
                style.setSpan(new ForegroundColorSpan(Color.GREEN), index,
                        index + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.name.setText(style);
            } else {
                holder.name.setText(name);
            }

            //机构简介中的关键词字体颜色变
            int indexIntro = intro.toLowerCase().indexOf(keyword.toLowerCase());
            if (indexIntro > -1) {
                SpannableStringBuilder stylei = new SpannableStringBuilder(intro);
                stylei.setSpan(new ForegroundColorSpan(Color.GREEN), indexIntro,
                        indexIntro + keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.intro.setText(stylei);
            } else {
                holder.intro.setText(intro);
            }
        } catch (Exception e) {
            holder.name.setText(name);
            holder.intro.setText(intro);
            e.printStackTrace();
        }

        final String iconUrl = ApiUrls.getUserLargeAvatarUrl(accounts.get(position).getAvatar());
        // The default picture is set first, so the row has an image while the asynchronous load
        // runs or when there is no URL.
        holder.avatar.setImageResource(R.drawable.icon_default_person_small);
        if (StringUtils.isNotBlank(iconUrl)) {
            final ImageView avatarView = holder.avatar;
            // Tags the view with the URL just requested. The callbacks compare against it, so a
            // load started for this row's previous account is ignored once the row is reused.
            holder.avatar.setTag(R.id.tag_msg, iconUrl);
            imageLoader.loadImage(iconUrl, displayOptions,
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                      FailReason failReason) {
                            if (imageUri.equals(avatarView
                                    .getTag(R.id.tag_msg))) {
                                avatarView
                                        .setImageResource(R.drawable.icon_default_person_small);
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
        } else {
            // Clearing the tag makes any load still running from this view's earlier binding fail
            // the tag check.
            holder.avatar.setTag(R.id.tag_msg, null);
            holder.avatar.setImageResource(R.drawable.icon_default_person_small);
        }
        // The listener captures position and reads accounts at click time, so it opens whatever
        // account is at that index then.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfficialAccountDetailActivity.start(context, accounts.get(position).getId());
            }
        });
        return convertView;
    }

    class OfficialSearchHolder {
        private CircleImageView avatar;
        private TextView name;
        private TextView intro;
    }

}
