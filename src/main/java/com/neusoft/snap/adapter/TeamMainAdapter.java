/*
 * Renders a team feed that mixes discussion and meeting entries and handles taps on it. getView
 * binds each row by feed type and stores tags on three tappable areas. onClick uses those tags:
 * the row or its comment area opens the detail screen with the team id and feed id, and the praise
 * area sends a like or unlike request. On success the request flips the feed's state and redraws
 * the row if it still shows that feed. setTeamId should be called before rows are tapped.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapWrapLayout;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.snap.activities.group.team.TeamDiscussDetailActivity;
import com.neusoft.snap.reponse.TeamDiscussContentResponse;
import com.neusoft.snap.reponse.TeamMeetContent;
import com.neusoft.snap.reponse.team.inner.TeamDiscussContent;
import com.neusoft.snap.reponse.team.inner.TeamMainFeed;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.EmojiUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMainAdapter extends BaseAdapter implements View.OnClickListener {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater inflater;
	private Context context;
	private DisplayImageOptions displayOptions;
	/**
	 * Held by reference. toggleLike changes likeStatus and likeCount on the feed objects inside
	 * it.
	 */
	private List<TeamMainFeed> feeds;
	/**
	 * Sent with every detail-screen intent. It stays null until setTeamId is called.
	 */
	private String teamId;

	public TeamMainAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// One default person icon covers loading, empty URI and failure. Images are cached in
		// memory and on disk.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_person_small)
				.showImageForEmptyUri(R.drawable.icon_default_person_small).showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	static class ViewHolder {
		LinearLayout root;
		CircleImageView headImage;
		TextView oneView;
		TextView twoView;
		TextView dateView;
		TextView threeView;
		TextView contentView;
		SnapWrapLayout imagesLayout;// 图片
		LinearLayout praiseLayout;// 赞容器
		ImageView praiseIcon;// 点赞图标
		TextView praiseCountView;// 赞数
		LinearLayout commentLayout;// 评论容器
		TextView commentCountView;// 评论数
	}

	public void setFeeds(List<TeamMainFeed> feeds) {
		this.feeds = feeds;
		notifyDataSetChanged();
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	@Override
	public int getCount() {
		return feeds == null ? 0 : feeds.size();
	}

	@Override
	public Object getItem(int pos) {
		return feeds.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_team_main_layout, parent, false);
			findViews(holder, view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TeamMainFeed feed = feeds.get(pos);
		// The root and comment area carry the bare feed, and the praise area carries an ItemTag.
		// onClick casts by view id, so each tag type must match its id.
		holder.root.setTag(feed);
		// A fresh ItemTag on every bind means a recycled row's praise tag always points at the
		// feed it shows now. toggleLike compares against this tag.
		ItemTag tag = new ItemTag();
		tag.feed = feed;
		tag.holder = holder;
		holder.praiseLayout.setTag(tag);
		holder.commentLayout.setTag(feed);
		bindFeed(holder, feed);
		return view;
	}

	/**
	 * Pairs a feed with the row holder that displayed it, so a network callback can update that
	 * row.
	 */
	class ItemTag {
		TeamMainFeed feed;
		ViewHolder holder;
	}

	private void bindFeed(ViewHolder holder, TeamMainFeed feed) {
		// A feedType other than discussion or meeting leaves the text and images as the recycled
		// row last had them. Only the praise and comment counts are refreshed.
		if (TextUtils.equals(feed.feedType, "discussion")) {
			holder.imagesLayout.setVisibility(View.VISIBLE);
			bindDiscussion(holder, feed);
		} else if (TextUtils.equals(feed.feedType, "meeting")) {
			holder.imagesLayout.setVisibility(View.GONE);
			bindMeeting(holder, feed.bodyParameter);
		}
		int likeRes = feed.likeStatus ? R.drawable.team_praise : R.drawable.team_unpraise;
		holder.praiseIcon.setBackgroundResource(likeRes);
		holder.praiseCountView.setText(String.valueOf(feed.likeCount));
		holder.commentCountView.setText(String.valueOf(feed.commentCount));
	}

	private void bindMeeting(ViewHolder holder, String bodyParameter) {

		// When parsing yields null, nothing in the row is updated here.
		TeamMeetContent content = JsonUtils.fromJson(bodyParameter, TeamMeetContent.class);

		if (content != null) {

			int res = R.drawable.icon_meeting;
			// Cancelling any pending avatar load stops a late discussion avatar from landing on
			// this meeting row. Clearing the drawable lets the background icon show.
			imageLoader.cancelDisplayTask(holder.headImage);
			holder.headImage.setImageDrawable(null);
			// "0" picks the cancelled icon, "2" the ended icon, and any other value the plain
			// meeting icon. A null meetingSwitch throws.
			if (content.meetingSwitch.equals("0")) {
				res = R.drawable.icon_meeting_cancel;
			} else if (content.meetingSwitch.equals("2")) {
				res = R.drawable.icon_meeting_end;
			}
			holder.headImage.setBackgroundResource(res);
			holder.oneView.setText(content.meetingName);
			String create = content.userName;
			holder.twoView.setText(create);
			String date = DateUtils.formatTime(content.createTime, "MM-dd");
			holder.dateView.setText(date);
			String createDate = DateUtils.formatTime(content.time, "MM-dd HH:mm");
			// For example, "03-07 14:05 Room A". A null place is appended as the text "null".
			String text = createDate + " " + content.place;
			holder.threeView.setText(text);
			holder.contentView.setText(content.contentDisplay);
		}

	}

	private void bindDiscussion(ViewHolder holder, TeamMainFeed feed) {
		String imageurl = ApiUrls.getSmallAvatarUrl(feed.sourceUserId);
		// Clears any meeting icon left in the background by a recycled row, so it does not show
		// behind the avatar.
		holder.headImage.setBackgroundResource(0);
		imageLoader.displayImage(imageurl, holder.headImage, displayOptions);
		holder.oneView.setText(feed.sourceUserName);
		holder.twoView.setText(feed.sourceUserPosition);
		// createTime is a string parsed as a long. A non-numeric value throws
		// NumberFormatException.
		String create = DateUtils.formatTime(Long.valueOf(feed.createTime), "MM-dd");
		holder.dateView.setText(create);
		// Joined with a slash, for example company "A" and dept "B" give "A/B".
		String company = feed.sourceUserCompany + "/" + feed.sourceUserDept;
		holder.threeView.setText(company);
		TeamDiscussContentResponse discussion = JsonUtils.fromJson(feed.bodyParameter,
				TeamDiscussContentResponse.class);
		if (discussion != null && discussion.content != null) {
			TeamDiscussContent content = discussion.content;
			SpannableString textSpan = EmojiUtils.parseEmoji(context, content.text);
			holder.contentView.setText(textSpan);
			// Image thumbnails are rebuilt on every bind, so a recycled row never keeps another
			// feed's pictures.
			holder.imagesLayout.removeAllViews();
			// split drops trailing empty parts, so "a.jpg,b.jpg," gives two ImageViews. Each name
			// is turned into a URL through ApiUrls.getMobileImageUrl.
			if (!TextUtils.isEmpty(content.imgList) && content.imgList.split(",").length > 0) {
				holder.imagesLayout.setVisibility(View.VISIBLE);
				if (holder.imagesLayout.getChildCount() == 0) {
					String[] images = content.imgList.split(",");
					for (String one : images) {
						ImageView imageView = new ImageView(context);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.imagesLayout.addView(imageView);
						String url = ApiUrls.getMobileImageUrl(one);
						imageLoader.displayImage(url, imageView);
					}
				}
			} else {
				holder.imagesLayout.setVisibility(View.GONE);
			}
		} else {
			// A body that fails to parse, or has no content, blanks the text and hides the image
			// area.
			holder.contentView.setText("");
			holder.imagesLayout.removeAllViews();
			holder.imagesLayout.setVisibility(View.GONE);
		}
	}

	private void findViews(ViewHolder holder, View view) {
		holder.root = (LinearLayout) view.findViewById(R.id.item_team_main_root);
		holder.headImage = (CircleImageView) view.findViewById(R.id.item_team_main_head_img);
		holder.oneView = (TextView) view.findViewById(R.id.item_team_main_one);
		holder.twoView = (TextView) view.findViewById(R.id.item_team_main_two);
		holder.dateView = (TextView) view.findViewById(R.id.item_team_main_date);
		holder.threeView = (TextView) view.findViewById(R.id.item_team_main_three);
		holder.contentView = (TextView) view.findViewById(R.id.item_team_main_content);
		holder.imagesLayout = (SnapWrapLayout) view.findViewById(R.id.item_team_main_imgs_layout);
		holder.praiseLayout = (LinearLayout) view.findViewById(R.id.item_team_main_praise_layout);
		holder.praiseIcon = (ImageView) view.findViewById(R.id.item_team_main_praise_iv);
		holder.praiseCountView = (TextView) view.findViewById(R.id.item_team_main_praise_num);
		holder.commentLayout = (LinearLayout) view.findViewById(R.id.item_team_main_comment_layout);
		holder.commentCountView = (TextView) view.findViewById(R.id.item_team_main_comment_num);
		// The adapter itself handles clicks. It is attached once per inflated view, and the tags
		// set in getView supply the per-row data.
		holder.root.setOnClickListener(this);
		holder.praiseLayout.setOnClickListener(this);
		holder.commentLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.item_team_main_root:
			case R.id.item_team_main_comment_layout:
				TeamMainFeed feed = (TeamMainFeed) view.getTag();
				Intent intent = new Intent(context, TeamDiscussDetailActivity.class);
				intent.putExtra("TEAM_TEAM_ID", teamId);
				intent.putExtra("TEAM_DISCUSS_ID", feed.id);
				// TEAM_TYPE is true for discussions and false for any other feed type, such as
				// meetings.
				intent.putExtra("TEAM_TYPE", TextUtils.equals(feed.feedType, "discussion"));
				context.startActivity(intent);
				break;
			case R.id.item_team_main_praise_layout:
				// When offline, a toast is shown and no request is sent.
				if (NetworkUtils.isNetworkAvailable()) {
					ItemTag tag = (ItemTag) view.getTag();
					toggleLike(tag.feed, tag.holder);
				} else {
					ToastUtils.showToast(context, context.getString(R.string.network_error));
				}
				break;
		}
	}

	/**
	 * The current likeStatus picks the URL: the support URL when not liked, the cancel URL when
	 * liked. Only a response code of "0" changes state. Any other code leaves everything as it
	 * was, with no message.
	 */
	private void toggleLike(final TeamMainFeed feed, final ViewHolder holder) {
		RequestParams params = new RequestParams();
		params.put("resourceId", feed.id);
		String oldUrl = ApiUrls.getDiscussionSupportUrl();
		if (feed.likeStatus) {
			oldUrl = ApiUrls.getDiscussionCancelSupportUrl();
		}
		// Copied into a final local so the anonymous handler can use it.
		final String url = oldUrl;
		ApiClient.postWithTenant(url, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A response without "code" throws JSONException, which is caught below and
					// only printed.
					String code = response.getString("code");
					if (TextUtils.equals(code, "0")) {
						feed.likeStatus = !feed.likeStatus;
						// The stored count is moved by one. For example, 5 becomes 6 when liking
						// and 4 when unliking.
						feed.likeCount += feed.likeStatus ? 1 : -1;
						// The row is redrawn only while it still shows this feed.
						ItemTag current = (ItemTag) holder.praiseLayout.getTag();
						if (current != null && current.feed == feed) {
							int likeRes = feed.likeStatus ? R.drawable.team_praise : R.drawable.team_unpraise;
							holder.praiseIcon.setBackgroundResource(likeRes);
							holder.praiseCountView.setText(String.valueOf(feed.likeCount));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Shows the failure content text as a toast. The feed and row keep their previous
				// like state.
				ToastUtils.showToast(context, content);
			}
		});
	}
}
