/*
 * Keeps its own copy of the chosen members. An adapter draws the copy as round avatars in a
 * sideways-scrolling row, and the confirm button sits to its right. setMembers replaces the copy,
 * and refreshBottomView updates the button's count text and enabled state and notifies the
 * adapter. setZeroMode changes only whether the button may be pressed with no members. Click
 * handling for the avatars and the button is handed in by the screen through the two setter
 * methods.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.vo.SelectBaseVO;
import com.neusoft.snap.vo.TalkGroupVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人界面底部栏: the avatars of the members chosen so far, in a row that scrolls sideways, and a
 * confirm button that shows their number. Tapping an avatar reports it to the item listener, so
 * the screen can drop it from its selection.
 */
public class SelectMembersBottomView extends LinearLayout {

    /**
     * The only list the adapter reads, filled solely by setMembers.
     */
    private final List<SelectBaseVO> members = new ArrayList<SelectBaseVO>();
    private final HorizontalScrollView scrollView;
    private final StretchedListView avatarList;
    private final Button saveButton;
    private final MemberAdapter adapter = new MemberAdapter();
    /**
     * With zero mode on, the confirm button works with no member chosen too.
     */
    private boolean zeroMode = false;

    public SelectMembersBottomView(Context context) {
        this(context, null);
    }

    public SelectMembersBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        if (getBackground() == null) {
            setBackgroundColor(Color.rgb(0xf5, 0xf5, 0xf5));
        }

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        avatarList = new StretchedListView(context);
        avatarList.setOrientation(HORIZONTAL);
        scrollView.addView(avatarList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the avatar row take whatever space the button leaves.
        addView(scrollView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        saveButton = new Button(context);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.leftMargin = dp(8);
        addView(saveButton, buttonParams);

        avatarList.setAdapter(adapter);
        // With no members yet the button reads 确定 and is disabled unless zero mode is on.
        refreshBottomView();
    }

    /**
     * Rounds a dp value to pixels: 36 dp at density 1.5 gives 54 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the given members; the list is copied, so later changes need another call or
     * {@link #refreshBottomView()} after this one.
     */
    public void setMembers(List<? extends SelectBaseVO> selected) {
        members.clear();
        // A null list clears the selection.
        if (selected != null) {
            members.addAll(selected);
        }
        refreshBottomView();
        // Posted so the scroll happens after the new avatars are laid out, bringing the right end
        // of the row into view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    public void setSaveButtonOnClickListener(OnClickListener listener) {
        saveButton.setOnClickListener(listener);
    }

    public void setOnItemClickListener(StretchedListView.OnItemClickListener listener) {
        avatarList.setOnItemClickListener(listener);
    }

    public void setZeroMode(boolean zeroMode) {
        this.zeroMode = zeroMode;
        refreshBottomView();
    }

    /**
     * Redraws the avatars and the button from the members last set.
     */
    public void refreshBottomView() {
        int count = members.size();
        // Three members give 确定(3); none gives the plain label.
        saveButton.setText(count > 0 ? "确定(" + count + ")" : "确定");
        // Enabled when at least one member is chosen, or with zero mode on.
        saveButton.setEnabled(count > 0 || zeroMode);
        adapter.notifyDataSetChanged();
    }

    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids are not tied to members.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled avatar view when one is given.
            CircleImageView avatar = convertView instanceof CircleImageView
                    ? (CircleImageView) convertView : new CircleImageView(getContext());
            if (convertView == null) {
                // New avatars are 36 dp squares with a 6 dp gap after each.
                LayoutParams params = new LayoutParams(dp(36), dp(36));
                params.rightMargin = dp(6);
                avatar.setLayoutParams(params);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            SelectBaseVO member = members.get(position);
            avatar.setContentDescription(member.getTargetName());
            // Group entries load a discussion-group avatar and all other entries a personal
            // avatar, each looked up by target id.
            String url = member instanceof TalkGroupVO
                    ? ApiUrls.getDiscussionGroupAvatarUrl(member.getTargetId())
                    : ApiUrls.getMiddleAvatarUrl(member.getTargetId());
            // The image is loaded only once the image loader has been initialised.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(url, avatar);
            }
            return avatar;
        }
    }
}
