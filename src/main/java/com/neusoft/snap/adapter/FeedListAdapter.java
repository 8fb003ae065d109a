/*
 * Binds a list of feed items to list rows, filling each row's avatar, author, text, image, badge,
 * time, scope, location and attachment, and wiring its click targets. getView reuses rows through
 * a ViewHolder kept in the row tag and reads every value from the shared feedList by position.
 * Four boolean arrays indexed by position hold like and favourite state plus a one-shot animation
 * flag. The click listeners flip these, call FeedCodeFetcher with a relative path, update the item
 * when the returned code is not "-1" and call notifyDataSetChanged, so the next getView redraws
 * the icons and plays the animation. Row, link, avatar, location and image clicks start other
 * activities through the context.
 */
package com.neusoft.snap.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.LocationMapActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.feed.FeedDetailActivity;
import com.neusoft.snap.activities.feed.PersonalNewHomePageActivity;
import com.neusoft.snap.activities.feed.TopicActivity;
import com.neusoft.snap.utils.FeedCodeFetcher;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.utils.mention.LinkInfo;
import com.neusoft.snap.utils.mention.LinkListener;
import com.neusoft.snap.utils.mention.MentionHighlighter;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.FeedListVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class FeedListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<FeedListVO> feedList;

	private Context context;
	/**
	 * Like state per list position, set from each item's support flag in getView and flipped by
	 * SupportClickListener; all four arrays are sized to 5000 entries and indexed directly by
	 * position.
	 */
	private boolean[] supportStates;
	private boolean[] favoriteStates;
	/**
	 * One-shot animation requests: a click clears every entry and sets its own position, and
	 * getView plays the animation for that row once and then resets the flag.
	 */
	private boolean[] supportAnimating;
	private boolean[] favoriteAnimating;
	private Animation favorAnimation;
	/**
	 * Shared by the mention listener and UserClickListener, each of which replaces it with a new
	 * Intent before use.
	 */
	Intent intent;
	/**
	 * Text shown in the like counter for the row being bound, recomputed on every getView call.
	 */
	private String supportText;
	/**
	 * Relative request paths passed to FeedCodeFetcher.requestFeedCode together with the feed id.
	 */
	private String supportUrl = "feed/support";
	private String unsupportUrl = "feed/unsupport";
	private String favoriteDeclareUrl = "feed/favorite/declare";
	private String favoriteCancelUrl = "feed/favorite/cancel";
	/**
	 * Chooses how a row or link click opens the detail screen: 1 casts the context to Activity, 0
	 * to FragmentActivity, and any other value makes those clicks do nothing.
	 */
	private int mode;
	private boolean isPersonal = false;
	private boolean fromContact = false;
	private DisplayImageOptions imageOptions;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Reassigned on every getView call, so it only ever refers to the holder of the row currently
	 * being bound.
	 */
	ViewHolder holder = null;
	private String timeText;

	/**
	 * Leaves isPersonal and fromContact false; the image options use the no-argument memory and
	 * disk cache builder calls, unlike the other constructor.
	 */
	public FeedListAdapter(Context context, ArrayList<FeedListVO> feedList, int mode) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.feedList = feedList;
		this.supportStates = new boolean[5000];
		this.favoriteStates = new boolean[5000];
		this.supportAnimating = new boolean[5000];
		this.favoriteAnimating = new boolean[5000];

		// Every image state (loading, empty URI, failure) shows the same transparent drawable, and
		// images are decoded with power-of-two subsampling in RGB_565 to keep memory low.
		this.imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.tranparent).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		this.favorAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_favor);
		this.mode = mode;
	}

	/**
	 * Same setup as the other constructor plus the two flags that are forwarded as extras when a
	 * row, link or avatar is clicked.
	 */
	public FeedListAdapter(Context context, ArrayList<FeedListVO> feedList, int mode, boolean isPersonal, boolean fromContact) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.feedList = feedList;
		this.supportStates = new boolean[5000];
		this.favoriteStates = new boolean[5000];
		this.supportAnimating = new boolean[5000];
		this.favoriteAnimating = new boolean[5000];

		this.imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.tranparent).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		this.favorAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_favor);
		this.mode = mode;
		this.isPersonal = isPersonal;
		this.fromContact = fromContact;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty; the other methods read feedList without a null check,
		// so they are only reached when it is set.
		return feedList == null ? 0 : feedList.size();
	}

	@Override
	public Object getItem(int position) {
		return feedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has no recycled view; otherwise the holder
		// stored in the tag is reused and every field below must be reset, since it still shows
		// the previous item.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_feed_list, parent, false);
			holder = new ViewHolder();

			holder.portrait = (CircleImageView) convertView.findViewById(R.id.portraitFeed);
			holder.itemName = (TextView) convertView.findViewById(R.id.itemNameFeed);
			holder.favorLayout = (RelativeLayout) convertView.findViewById(R.id.favorLout);
			holder.favorIcon = (ImageView) convertView.findViewById(R.id.favorImg);
			holder.favorText = (TextView) convertView.findViewById(R.id.favorTxt);
			holder.contentText = (TextView) convertView.findViewById(R.id.feedTxt);
			holder.feedImage = (ImageView) convertView.findViewById(R.id.feedImg);
			holder.feedFlag = (ImageView) convertView.findViewById(R.id.feedFlag);
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.commentLout);
			holder.commentText = (TextView) convertView.findViewById(R.id.commentTxt);
			holder.commentIcon = (ImageView) convertView.findViewById(R.id.commentImg);
			holder.commentIconNot = (ImageView) convertView.findViewById(R.id.commentImgNot);
			holder.favoriteButton = (Button) convertView.findViewById(R.id.favoriteImg);
			holder.fromText = (TextView) convertView.findViewById(R.id.itemFromTxt);
			holder.locationLayout = (LinearLayout) convertView.findViewById(R.id.locationLout);
			holder.locationText = (TextView) convertView.findViewById(R.id.locTxt);
			holder.attachmentLayout = (RelativeLayout) convertView.findViewById(R.id.attchmentLout);
			holder.attachmentText = (TextView) convertView.findViewById(R.id.attachmentTxt);
			// These two lookups use the same ids as commentLayout and favorLayout, so each pair
			// refers to the same view.
			holder.commentClickLayout = (RelativeLayout) convertView.findViewById(R.id.commentLout);
			holder.favoriteLayout = (RelativeLayout) convertView.findViewById(R.id.favoriteLout);
			holder.favorClickLayout = (RelativeLayout) convertView.findViewById(R.id.favorLout);
			holder.timeText = (TextView) convertView.findViewById(R.id.itemTimeTxt);
			holder.userLayout = (RelativeLayout) convertView.findViewById(R.id.userLout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A zero count shows a text label instead of the number; any other value is shown as the
		// stored string.
		supportText = feedList.get(position).getSupportAmount().equals("0") ? "赞"
				: feedList.get(position).getSupportAmount();

		final String feedId = feedList.get(position).getFeedId();
		String avatarUrl = ApiUrls.getMiddleAvatarUrl(feedList.get(position).getUserId());

		// The server may send the literal text "null", so it is treated like an empty URL and the
		// default portrait is used.
		if (!"null".equals(avatarUrl) && !TextUtils.isEmpty(avatarUrl)) {
			imageLoader.displayImage(avatarUrl, holder.portrait, imageOptions);
		} else {
			holder.portrait.setBackgroundResource(R.drawable.icon_default_person_small);
		}
		// Question feeds always show a badge, chosen by whether a best answer exists (again
		// treating the text "null" as absent); other feeds start hidden and only show a badge for
		// commend types p1 to p5.
		if ("Microblog_Published_Question".equals(feedList.get(position).getFeedType())) {
			holder.feedFlag.setBackgroundResource(R.drawable.ask);
			if ("null".equals(feedList.get(position).getBestAnswer())
					|| TextUtils.isEmpty(feedList.get(position).getBestAnswer())) {
				holder.feedFlag.setBackgroundResource(R.drawable.ask);
			} else {
				holder.feedFlag.setBackgroundResource(R.drawable.ask_anwsered);
			}
			holder.feedFlag.setVisibility(View.VISIBLE);
		} else {
			holder.feedFlag.setVisibility(View.GONE);
			// An unrecognised non-empty commend type matches no branch, so the badge keeps the
			// GONE set just above.
			if ("null".equals(feedList.get(position).getCommendType())
					|| !TextUtils.isEmpty(feedList.get(position).getCommendType())) {
				if ("p1".equals(feedList.get(position).getCommendType())) {
					holder.feedFlag.setBackgroundResource(R.drawable.popgood);
					holder.feedFlag.setVisibility(View.VISIBLE);
				} else if ("p2".equals(feedList.get(position).getCommendType())) {
					holder.feedFlag.setBackgroundResource(R.drawable.popcup);
					holder.feedFlag.setVisibility(View.VISIBLE);
				} else if ("p3".equals(feedList.get(position).getCommendType())) {
					holder.feedFlag.setBackgroundResource(R.drawable.popstar);
					holder.feedFlag.setVisibility(View.VISIBLE);
				} else if ("p4".equals(feedList.get(position).getCommendType())) {
					holder.feedFlag.setBackgroundResource(R.drawable.popsound);
					holder.feedFlag.setVisibility(View.VISIBLE);
				} else if ("p5".equals(feedList.get(position).getCommendType())) {
					holder.feedFlag.setBackgroundResource(R.drawable.popmoney);
					holder.feedFlag.setVisibility(View.VISIBLE);
				}
			} else {
				holder.feedFlag.setVisibility(View.GONE);
			}
		}

		if (!TextUtils.isEmpty(feedList.get(position).getMthumbnailUrl())) {
			holder.feedImage.setVisibility(View.VISIBLE);
			imageLoader.displayImage(feedList.get(position).getMthumbnailUrl(), holder.feedImage, imageOptions);
			// The listener is attached only when a thumbnail exists; the full image URL, not the
			// thumbnail, is sent to the pager as a one-element array opened at index 0.
			holder.feedImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> imageurls = new ArrayList<String>();
					imageurls.add(feedList.get(position).getImageUrl().toString());
					String[] urls = imageurls.toArray(new String[imageurls.size()]);
					Intent intent = new Intent(context, ImagePagerActivity.class);
					intent.putExtra("image_urls", urls);
					intent.putExtra("position", 0);
					context.startActivity(intent);
				}
			});
		} else {
			holder.feedImage.setVisibility(View.GONE);
		}

		holder.commentText.setText(
				feedList.get(position).getCommentAmount().equals("0") ? "评论" : feedList.get(position).getCommentAmount());

		holder.favorText.setText(supportText);
		holder.itemName.setText(feedList.get(position).getUserName());
		holder.contentText.setText(feedList.get(position).getContent());

		// If the TextView turned the content into a Spannable, as it does when links are
		// recognised, its URL spans are swapped for FeedContentSpan so tapping a link opens the
		// feed detail instead of the URL.
		CharSequence text = holder.contentText.getText();
		// The position is stored on the TextView because FeedContentSpan receives only the clicked
		// widget and reads the row from this tag.
		holder.contentText.setTag(position);
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) text;
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Clearing every span copied from the original text keeps only the replacement spans
			// added in the loop below.
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				FeedContentSpan myURLSpan = new FeedContentSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			holder.contentText.setText(style);
		}

		// Receives the raw item content plus callbacks that open a user's home page or a topic
		// screen for a clicked mention or topic.
		MentionHighlighter.highlight(holder.contentText, feedList.get(position).getContent(), new LinkListener() {

			@Override
			public void onUserClick(LinkInfo info) {
				intent = new Intent();
				intent.putExtra("userId", info.getUserId());
				intent.setClass(context, PersonalNewHomePageActivity.class);
				context.startActivity(intent);
			}

			@Override
			public void onTopicClick(LinkInfo info) {
				intent = new Intent();
				intent.putExtra("topic", info.getTopic());
				intent.setClass(context, TopicActivity.class);
				context.startActivity(intent);
			}
		});

		// Create time is either the literal just-now label or a numeric timestamp string; anything
		// else fails in Long.valueOf.
		if (!"刚刚".equals(feedList.get(position).getCreateTime())) {
			// The timestamp is first formatted by TimeUtils and that string is then turned into a
			// relative time label for display.
			timeText = TimeUtils.formatTimestamp(Long.valueOf(feedList.get(position).getCreateTime()));
			holder.timeText.setText(StringUtils.formatRelativeTime(timeText));
		} else {
			timeText = "刚刚";
			holder.timeText.setText(timeText);
		}

		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// Both branches send the item's resource id and row position with result request
				// code 0, so the host activity can find the row when the detail screen returns.
				if (mode == 1) {
					intent = new Intent();
					intent.putExtra("id", feedList.get(position).getResourceId());
					intent.putExtra("pos", position);
					if (isPersonal) {
						intent.putExtra("isPersonalStr", true);
					}
					// 判断是否为联系人
					if (fromContact) {
						intent.putExtra("isFromContact", true);
					}
					intent.setClass(context, FeedDetailActivity.class);
					((Activity) context).startActivityForResult(intent, 0);
				} else if (mode == 0) {
					Log.e("点击跳转到动态详情", "回调出去" + position);
					intent = new Intent();
					intent.putExtra("id", feedList.get(position).getResourceId());
					intent.putExtra("pos", position);
					if (isPersonal) {
						intent.putExtra("isPersonalStr", true);
					}
					// 判断是否为联系人
					if (fromContact) {
						intent.putExtra("isFromContact", true);
					}
					Log.e("点赞和收藏数据", feedList.get(position).getFavoriteFlag() + " "
							+ feedList.get(position).getSupportFlag() + " " + feedList.get(position).getSupportAmount()
							+ " 评论数量: " + feedList.get(position).getCommentAmount());
					intent.setClass(context, FeedDetailActivity.class);
					((FragmentActivity) context).startActivityForResult(intent, 0);
				}
			}
		});

		// The comment count must be a numeric string here; any count above zero shows the filled
		// icon, and zero shows the alternate one.
		if (Integer.valueOf(feedList.get(position).getCommentAmount()) > 0) {
			holder.commentIcon.setVisibility(View.VISIBLE);
			holder.commentIconNot.setVisibility(View.GONE);
		} else {
			holder.commentIcon.setVisibility(View.GONE);
			holder.commentIconNot.setVisibility(View.VISIBLE);
		}

		// The like state array is resynced from the item on every bind, so after a successful
		// click updates the item, the next redraw reads the new flag from there.
		if ("true".equals(feedList.get(position).getSupportFlag())) {
			supportStates[position] = true;
			holder.favorIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favor_gray));
		} else {
			supportStates[position] = false;
			holder.favorIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favor_blue));
		}

		// Plays only on the row whose flag a click just set, then resets the flag so later rebinds
		// of that row do not animate again.
		if (supportAnimating[position]) {
			holder.favorIcon.startAnimation(favorAnimation);
			supportAnimating[position] = false;
		}

		if (favoriteAnimating[position]) {
			holder.favoriteButton.startAnimation(favorAnimation);
			favoriteAnimating[position] = false;
		}

		if ("true".equals(feedList.get(position).getFavoriteFlag())) {
			favoriteStates[position] = true;
			holder.favoriteButton.setBackgroundResource(R.drawable.favorite_yellow);
		} else {
			favoriteStates[position] = false;
			holder.favoriteButton.setBackgroundResource(R.drawable.favorite_gray);
		}

		// The literal text "null" hides the scope line; scope type "02" and "03" add a group or
		// department prefix, and any other type shows the bare name.
		if ("null".equals(feedList.get(position).getScopeName())) {
			holder.fromText.setVisibility(View.GONE);
		} else {
			holder.fromText.setVisibility(View.VISIBLE);
			if ("02".equals(feedList.get(position).getScopeType())) {
				holder.fromText.setText("来自群组  " + feedList.get(position).getScopeName());
			} else if ("03".equals(feedList.get(position).getScopeType())) {
				holder.fromText.setText("来自部门  " + feedList.get(position).getScopeName());
			} else {
				holder.fromText.setText(feedList.get(position).getScopeName());
			}
		}

		// Both the text "null" and a real null hide the location block.
		if (!"null".equals(feedList.get(position).getPositionDes()) && feedList.get(position).getPositionDes() != null) {
			holder.locationLayout.setVisibility(View.VISIBLE);
			holder.locationText.setText(feedList.get(position).getPositionDes());
		} else {
			holder.locationLayout.setVisibility(View.GONE);
		}

		if ("null".equals(feedList.get(position).getAttachment())
				|| feedList.get(position).getAttachment() == null
				|| TextUtils.isEmpty(feedList.get(position).getAttachment())) {
			holder.attachmentLayout.setVisibility(View.GONE);
		} else {
			holder.attachmentLayout.setVisibility(View.VISIBLE);
			holder.attachmentText.setText(feedList.get(position).getAttachment());
		}

		// Listeners are rebuilt on every bind so they capture this row's position and feed id
		// rather than those of the item the recycled view showed before.
		holder.favorClickLayout.setOnClickListener(new SupportClickListener(position, feedId));

		holder.favoriteButton.setOnClickListener(new FavoriteClickListener(position, feedId));

		holder.favoriteLayout.setOnClickListener(new FavoriteClickListener(position, feedId));

		holder.portrait.setOnClickListener(new UserClickListener(position));

		holder.itemName.setOnClickListener(new UserClickListener(position));

		holder.locationLayout.setOnClickListener(new LocationClickListener(position));

		holder.locationText.setOnClickListener(new LocationClickListener(position));

		return convertView;
	}

	/**
	 * Opens the map screen for the item, parsing its latitude and longitude strings with
	 * Double.valueOf, so both must hold numbers.
	 */
	private class LocationClickListener implements OnClickListener {

		private int position;

		public LocationClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			FeedListVO feed = feedList.get(position);
			intent.putExtra("latitude", Double.valueOf(feed.getLatitude()));
			intent.putExtra("longitude", Double.valueOf(feed.getLongitude()));
			intent.putExtra("address", feed.getPositionDes());
			intent.setClass(context, LocationMapActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens the author's contact detail page when the adapter is personal, otherwise the author's
	 * personal home page, and then refreshes the list.
	 */
	private class UserClickListener implements OnClickListener {

		private int position;

		public UserClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (isPersonal) {
				intent = new Intent();
				intent.putExtra("userId", feedList.get(position).getUserId());
				// Messaging is disabled when the author is the signed-in user, compared by user
				// id.
				if (UserConfigManager.getInstance().getCurrentUser().getUserId().equals(feedList.get(position).getUserId())) {
					intent.putExtra("canSendMsg", false);
				} else {
					intent.putExtra("canSendMsg", true);
				}
				intent.putExtra("isFromPersonal", true);
				intent.setClass(context, ContactDetailInfoActivity.class);
				context.startActivity(intent);

				notifyDataSetChanged();
			} else {
				intent = new Intent();
				intent.putExtra("userId", feedList.get(position).getUserId());
				intent.putExtra("userName", feedList.get(position).getUserName());

				Log.e("----userId---", feedList.get(position).getUserId());
				Log.e("----userName---", feedList.get(position).getUserName());
				intent.setClass(context, PersonalNewHomePageActivity.class);
				context.startActivity(intent);

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Toggles the like on one feed item, asks the server through FeedCodeFetcher and updates the
	 * item's flag and count on success before refreshing the list.
	 */
	private class SupportClickListener implements View.OnClickListener {

		private int position;
		private String feedId;
		/**
		 * Captured when the row is bound, so the count change is computed from the value shown at
		 * bind time, not from a later one.
		 */
		private String supportAmount;

		public SupportClickListener(int position, String feedId) {
			this.position = position;
			this.feedId = feedId;
			supportAmount = feedList.get(position).getSupportAmount();
		}

		@Override
		public void onClick(View v) {

			// The state is flipped before the request, so the branch below sends a like when the
			// row was unliked and an unlike when it was liked.
			supportStates[position] = !supportStates[position];

			// Clearing both animation arrays makes sure only the clicked row animates on the next
			// redraw, even if an earlier request was never consumed.
			for (int j = 0; j < supportAnimating.length; j++) {
				supportAnimating[j] = false;
				favoriteAnimating[j] = false;
			}
			supportAnimating[position] = true;

			if (supportStates[position]) {
				String code = FeedCodeFetcher.requestFeedCode(context, supportUrl, feedId);
				// A code of "-1" is treated as failure and the item is left unchanged; in this
				// branch the flipped state stays as it is and is resynced from the item on the
				// next bind.
				if ("-1".equals(code)) {
					Toast.makeText(context, "点赞失败",Toast.LENGTH_SHORT).show();
				} else {
					feedList.get(position).setSupportFlag("true");
					int amount = 0;
					// For example, a bound count of "3" is stored as "4"; a count of "0" also
					// parses as 0 and becomes "1", and the text label check leaves amount at 0.
					if (!supportAmount.equals("赞")) {
						amount = Integer.valueOf(supportAmount);
					}
					feedList.get(position).setSupportAmount(String.valueOf(amount + 1));
					Log.e("adapter点击点赞", "点赞成功 " + feedList.get(position).getSupportAmount());
				}

			} else {
				String code = FeedCodeFetcher.requestFeedCode(context, unsupportUrl, feedId);
				if ("-1".equals(code)) {
					// On failure the flip is undone, so the state again matches the item's
					// unchanged flag.
					supportStates[position] = supportStates[position] ? false : true;
					Toast.makeText(context, "取消赞失败",Toast.LENGTH_SHORT).show();
				} else {
					feedList.get(position).setSupportFlag("false");
					// Here the bound count is parsed directly, so a bound "3" is stored as "2".
					feedList.get(position)
							.setSupportAmount(String.valueOf(Integer.valueOf(supportAmount) - 1));
					Log.e("adapter点击点赞", "取消点赞成功 " + feedList.get(position).getSupportAmount());
				}
			}

			// Redraws every visible row, which reapplies the item flags and plays the pending
			// animation on this row.
			notifyDataSetChanged();
		}
	}

	/**
	 * Toggles the favourite mark on one feed item through FeedCodeFetcher, setting the item's flag
	 * only when the returned code is not "-1".
	 */
	private class FavoriteClickListener implements OnClickListener {

		private int position;
		private String feedId;

		public FavoriteClickListener(int position, String feedId) {
			this.position = position;
			this.feedId = feedId;
		}

		@Override
		public void onClick(View v) {
			for (int j = 0; j < supportAnimating.length; j++) {
				supportAnimating[j] = false;
				favoriteAnimating[j] = false;
			}
			favoriteAnimating[position] = true;

			// Flipped before the request so the new state selects declare or cancel; both failure
			// branches flip it back.
			favoriteStates[position] = !favoriteStates[position];

			if (favoriteStates[position]) {
				String code = FeedCodeFetcher.requestFeedCode(context, favoriteDeclareUrl, feedId);
				if ("-1".equals(code)) {
					Toast.makeText(context, "收藏失败",Toast.LENGTH_SHORT).show();
					favoriteStates[position] = favoriteStates[position] ? false : true;
				} else {
					feedList.get(position).setFavoriteFlag("true");

				}
			} else {
				String code = FeedCodeFetcher.requestFeedCode(context, favoriteCancelUrl, feedId);
				if ("-1".equals(code)) {
					favoriteStates[position] = favoriteStates[position] ? false : true;
					Toast.makeText(context, "取消收藏失败",Toast.LENGTH_SHORT).show();
				} else {
					feedList.get(position).setFavoriteFlag("false");
				}
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the row's child views so a recycled row needs no new findViewById calls.
	 */
	private class ViewHolder {
		CircleImageView portrait;
		TextView itemName;
		RelativeLayout favorLayout;
		ImageView favorIcon;
		TextView favorText;
		TextView contentText;
		ImageView feedImage;
		ImageView feedFlag;
		RelativeLayout commentLayout;
		TextView commentText;
		Button favoriteButton;
		ImageView commentIcon;
		ImageView commentIconNot;
		TextView fromText;
		LinearLayout locationLayout;
		TextView locationText;
		RelativeLayout attachmentLayout;
		TextView attachmentText;
		RelativeLayout commentClickLayout;
		RelativeLayout favoriteLayout;
		RelativeLayout favorClickLayout;
		TextView timeText;
		RelativeLayout userLayout;
	}

	/**
	 * Replaces a URL span in the feed text so a tap opens the feed detail, the same way a row
	 * click does; the stored URL is not used when clicked.
	 */
	private class FeedContentSpan extends ClickableSpan {

		private String url;

		public FeedContentSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {

			// the content TextView carries its list position as tag
			int position = (Integer) widget.getTag();

			// The branches mirror the row click in getView, sending the resource id and position
			// and starting the detail screen for result with request code 0.
			Intent intent;
			if (mode == 1) {
				intent = new Intent();
				intent.putExtra("id", feedList.get(position).getResourceId());
				intent.putExtra("pos", position);
				if (isPersonal) {
					intent.putExtra("isPersonalStr", true);
				}
				// 判断是否为联系人
				if (fromContact) {
					intent.putExtra("isFromContact", true);
				}
				intent.setClass(context, FeedDetailActivity.class);
				((Activity) context).startActivityForResult(intent, 0);
			} else if (mode == 0) {
				Log.e("点击跳转到动态详情", "回调出去" + position);
				intent = new Intent();
				intent.putExtra("id", feedList.get(position).getResourceId());
				intent.putExtra("pos", position);
				if (isPersonal) {
					intent.putExtra("isPersonalStr", true);
				}
				// 判断是否为联系人
				if (fromContact) {
					intent.putExtra("isFromContact", true);
				}
				Log.e("点赞和收藏数据", feedList.get(position).getFavoriteFlag() + " " + feedList.get(position).getSupportFlag()
						+ " " + feedList.get(position).getSupportAmount() + " 评论数量: "
						+ feedList.get(position).getCommentAmount());
				intent.setClass(context, FeedDetailActivity.class);
				((FragmentActivity) context).startActivityForResult(intent, 0);
			}
		}

	}
}
