/*
 * Backs a list of chat participants, where each item is a map whose "name" value fills a text view
 * and whose "url" value is loaded as the avatar. getView inflates or reuses a row and stores its
 * views in the shared holder field, then calls loadAvatar. loadAvatar reads that same field, so it
 * must run right after holder is set for the row being bound.
 */
package com.neusoft.snap.pingan.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class MailChatAdapter extends BaseAdapter {
    // 布局填充器
    private LayoutInflater inflater;
    // 内容源
    List<HashMap<String, String>> items;
    private Context context;
    /**
     * Holds the views of the row currently being bound, and is overwritten on every getView call.
     */
    private ChatViewHolder holder = null;

    public MailChatAdapter(Context context, List<HashMap<String, String>> items) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        // loadAvatar replaces these options with its own on the first row bound.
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

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions in items.
        return position;
    }

    DisplayImageOptions displayOptions;

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        // 绑定视图
        if (convertView == null) {
            holder = new ChatViewHolder();
            convertView = inflater.inflate(R.layout.item_mail_chat, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_mail_chat_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.item_mail_chat_img);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }
        holder.nameView.setText(items.get(position).get("name"));
        // Must follow the holder update above, because loadAvatar draws into holder.avatarView.
        loadAvatar(items.get(position).get("url"));
        return convertView;
    }

    public class ChatViewHolder {
        public ImageView avatarView;
        public TextView nameView;
    }

    ImageLoader imageLoader;
    /**
     * 加载头像
     */
    public void loadAvatar(String url) {
        // Rebuilds the options on every call: a transparent stub while loading or for an empty
        // url, and the default person icon when loading fails.
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.tranparent)
                .showImageOnFail(R.drawable.icon_default_person_small)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.displayImage(
                url,
                holder.avatarView, displayOptions, new SimpleImageLoadingListener() {
                });
    }
}
