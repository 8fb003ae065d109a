/*
 * Binds received mails to swipeable rows showing the sender's avatar, name, short date, title,
 * snippet, star, unread dot and attachment count. Each row's SwipeLayout gets a SwipeListener and
 * a StateListener, kept in a SwipeTag under R.id.sl, so a reused row can point them at its new
 * position. openedPosition records the row whose layout was last fully opened. It decides whether
 * a row tap opens the mail or only clears that record, and onInit uses it to set each layout's
 * open or closed state. Delete, star and row taps are passed to the OnItemActionListener.
 */
package com.neusoft.snap.pingan.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.pingan.mail.vo.ReceListVo;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SimpleSwipeListener;
import com.neusoft.snap.views.SwipeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MailListAdapter extends BaseAdapter {

    private int typeOne = 1;
    private int typeTwo = 2;
    private int typeThree = 3;
    private int typeFour = 4;

    // 布局填充器
    private LayoutInflater inflater;
    // 内容源
    private List<ReceListVo> mails;
    private Context context;
    private ViewHolder holder = null;

    /**
     * A value of 1 shows the unread dot for unread mails. Any other value hides every dot.
     */
    private int readFilter;

    /**
     * Marks that no row is open.
     */
    public final int emptyPosition = -1;
    /**
     * Adapter position of the row whose swipe layout was last fully opened, or emptyPosition.
     */
    private int openedPosition = emptyPosition;
    /**
     * Every SwipeLayout inflated by this adapter. closeOtherLayouts walks this set to close all of
     * them but one.
     */
    private Set<SwipeLayout> openedLayouts = new HashSet<>();
    /**
     * Must be set before any row, star or delete button is tapped, because it is called directly.
     */
    private OnItemActionListener itemActionListener = null;

    public MailListAdapter(Context context, List<ReceListVo> mails, int readFilter) {
        super();
        this.mails = mails;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.readFilter = readFilter;
        // loadAvatar replaces these options on the first bind.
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

    public void setOnItemActionListener(OnItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    @Override
    public int getCount() {
        return mails.size();
    }

    @Override
    public Object getItem(int position) {
        return mails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    DisplayImageOptions displayOptions;

    @Override
    public View getView(final int position,  View convertView, ViewGroup parent) {
        // 绑定视图
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_mail_list, null);
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.item_mail_list_sl);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.item_mail_list_delete);
            holder.unreadDot = (ImageView) convertView.findViewById(R.id.item_mail_list_point);
            holder.starContainer = (LinearLayout) convertView.findViewById(R.id.item_mail_list_star_lin);
            holder.starImage = (ImageView) convertView.findViewById(R.id.item_mail_list_star_img);
            holder.optionContainer = (LinearLayout) convertView.findViewById(R.id.item_mail_list_option_lin);
            holder.optionNum = (TextView) convertView.findViewById(R.id.item_mail_list_option_num);
            holder.starIndicator = (ImageView) convertView.findViewById(R.id.item_mail_list_star_show);
            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.item_mail_list_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_mail_list_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_mail_list_time);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_mail_list_tittle);
            holder.contentView = (TextView) convertView.findViewById(R.id.item_mail_list_content);
            // The listeners are created once per inflated row and kept in the tag. The else branch
            // only updates their positions, so listeners never pile up on a reused layout.
            if (holder.swipeLayout != null) {
                StateListener stateListener = new StateListener(position);
                SwipeListener swipeListener = new SwipeListener(position);
                holder.swipeLayout.addSwipeListener(swipeListener);
                holder.swipeLayout.addSwipeInitListener(stateListener);
                holder.swipeLayout.setTag(R.id.sl, new SwipeTag(position, swipeListener, stateListener));
                // Each inflated layout is added once, and reused rows are already in the set.
                openedLayouts.add(holder.swipeLayout);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            if (holder.swipeLayout != null) {
                // Points the existing listeners at the new position, so swipe state follows the
                // mail now shown rather than the one shown before.
                SwipeTag tag = (SwipeTag) holder.swipeLayout.getTag(R.id.sl);
                tag.swipeListener.setPosition(position);
                tag.stateListener.setPosition(position);
                tag.position = position;
            }
        }

        // 设置资源
        ReceListVo receListVo = mails.get(position);
        // Must run after holder is set for this row, because loadAvatar draws into
        // holder.avatarView.
        loadAvatar(ApiUrls.getMiddleAvatarUrl(receListVo.getFromUserId()));
        holder.nameView.setText(receListVo.getFromName());
        // When the time has at least 10 characters, characters 5 to 9 are kept, for example the
        // "MM-dd" part of a "yyyy-MM-dd HH:mm" value. Shorter strings are shown as they are.
        if(receListVo.getSendTime().length()>=10) {
            holder.timeView.setText(receListVo.getSendTime().substring(5, 10));
        } else {
            holder.timeView.setText(receListVo.getSendTime());
        }
        if(receListVo.getIsStar()) {
            holder.starIndicator.setVisibility(View.VISIBLE);
            holder.starImage.setImageDrawable(context.getResources().getDrawable(R.drawable.mail_star_selete));
        } else {
            // INVISIBLE keeps the indicator's space in the row.
            holder.starIndicator.setVisibility(View.INVISIBLE);
            holder.starImage.setImageDrawable(context.getResources().getDrawable(R.drawable.mail_star_no_selete));
        }
        holder.titleView.setText(receListVo.getTitle());
        holder.contentView.setText(receListVo.getContent());
        if(readFilter==1&&!receListVo.getIsRead()) {
            holder.unreadDot.setVisibility(View.VISIBLE);
        } else {
            holder.unreadDot.setVisibility(View.GONE);
        }
        if(receListVo.getHasAttachment()) {
            holder.optionContainer.setVisibility(View.VISIBLE);
            holder.optionNum.setText(String.valueOf(receListVo.getAttachmentNum()));
        } else {
            // INVISIBLE rather than GONE keeps the attachment area's space in the row.
            holder.optionContainer.setVisibility(View.INVISIBLE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deletion is reported first. resetOpenedPosition then clears the open record
                // if this row held it, and refreshes the list.
                itemActionListener.onDelete(position);
                resetOpenedPosition(position);
            }
        });
        holder.starContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemActionListener.onStar(position);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a row is recorded as open, a tap on any row only clears openedPosition
                // instead of opening a mail.
                if (openedPosition == emptyPosition) {
                    // Skips positions past the end of mails, since a captured position can outlive
                    // a removed item.
                    if(mails.size()>position) {
                        itemActionListener.onItemClick(position);
                    }
                } else {
                    openedPosition = emptyPosition;
                }

            }
        });
        return convertView;
    }

    ImageLoader imageLoader;
    /**
     * 加载头像
     */
    public void loadAvatar(String url) {
        imageLoader = ImageLoader.getInstance();
        // Rebuilt on every call: a transparent stub while loading or for an empty url, and the
        // default person icon when loading fails.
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


    public class ViewHolder {
        public SwipeLayout swipeLayout;
        public TextView deleteButton;
        public ImageView unreadDot;
        public LinearLayout starContainer;
        public ImageView starImage;
        public LinearLayout optionContainer;
        public TextView optionNum;
        public ImageView starIndicator;
        public CircleImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;
    }

    public interface OnItemActionListener {
        void onDelete(int position);
        void onStar(int position);
        void onItemClick(int position);
    }

    /**
     * Clears openedPosition only when it names the given row. The list is refreshed in either
     * case, so rows are rebound against the current mails.
     */
    public void resetOpenedPosition(int position) {
        if (openedPosition == position) {
            openedPosition = emptyPosition;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Tag kept on each SwipeLayout under R.id.sl. It holds the listeners and position that must be
     * updated when the row is reused.
     */
    class SwipeTag {
        SwipeListener swipeListener;
        StateListener stateListener;
        int position;

        SwipeTag(int position, SwipeListener swipeListener, StateListener stateListener) {
            this.swipeListener = swipeListener;
            this.stateListener = stateListener;
            this.position = position;
        }
    }

    class SwipeListener extends SimpleSwipeListener {
        private int position;

        SwipeListener(int position) {
            this.position = position;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            // A starting swipe clears the record, and onOpen sets it again once the layout is
            // fully open.
            openedPosition = emptyPosition;
        }

        @Override
        public void onClose(SwipeLayout layout) {
            // Closing a layout also closes every other layout in openedLayouts.
            closeOtherLayouts(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // The other layouts are closed first, and then this row's position is recorded as
            // opened.
            closeOtherLayouts(layout);
            openedPosition = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * When a layout reports its init, this snaps it open or closed without animation to match
     * openedPosition, so a reused view shows the state of the mail it now holds.
     */
    class StateListener implements SwipeLayout.SwipeInitListener {
        private int position;

        StateListener(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onInit(SwipeLayout layout) {
            if (openedPosition == position) {
                // For example, when openedPosition is 3, the layout bound to position 3 opens and
                // every other one closes.
                layout.open(false, false);
            } else {
                layout.close(false, false);
            }
        }
    }

    /**
     * Closes every tracked layout except the given one. Because rows are reused, the set holds one
     * entry per inflated row view.
     */
    public void closeOtherLayouts(SwipeLayout layout) {
        for (Iterator<SwipeLayout> it = openedLayouts.iterator(); it.hasNext();) {
            SwipeLayout temp = it.next();
            if (temp != layout) {
                temp.close();
            }
        }
    }
}
