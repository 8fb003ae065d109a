/*
 * Shows saved (collected) items, choosing a row layout per item by inspecting the item's message
 * JSON. getItemViewType sorts each message into a code from 0 to 7, and getView inflates or reuses
 * a holder for that code and fills it. getView also writes the code and the parsed pieces (text,
 * file bean, article) back onto the CollectionResponse. That same object is set as the row root's
 * tag, so onClick passes the enriched item to CollectionDetailActivity. Data arrives only through
 * updateCollections; until then the list is null and getCount reports 0.
 */
package com.neusoft.snap.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageMsgJsonBean;
import com.neusoft.snap.activities.account.CollectionDetailActivity;
import com.neusoft.snap.reponse.CollectionResponse;
import com.neusoft.snap.reponse.TeamDiscussContentResponse;
import com.neusoft.snap.reponse.team.inner.TeamDiscussContent;
import com.neusoft.snap.reponse.team.inner.TeamMainFeed;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.EmojiUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private List<CollectionResponse> collections;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater inflater;
	private DisplayImageOptions personOptions;
	private DisplayImageOptions urlOptions;

	public CollectionAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		// Avatar options: an empty or failed URI shows the default person icon. Both option sets
		// cache in memory and on disk, decode with power-of-two downsampling and use RGB_565 (2
		// bytes per pixel instead of 4) to cut bitmap memory.
		personOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_default_person_small).showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Same settings, but the fallback is the web-link icon; used for link previews and
		// public-account article icons.
		urlOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.item_collection_web_url).showImageOnFail(R.drawable.item_collection_web_url).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void updateCollections(List<CollectionResponse> collections) {
		this.collections = collections;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return collections == null ? 0 : collections.size();
	}

	@Override
	public Object getItem(int position) {
		return collections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every code getItemViewType can return so the list view recycles rows only
		// among rows of the same layout; code 2 has a slot and a layout here but is never returned
		// by getItemViewType.
		return 8;
	}

	/**
	 * 收藏消息类型
	 *  0 普通文本
	 *  1 缩略图
	 *  2 大图
	 *  3 文件
	 *  4 语音
	 *  5 企信团队
	 *  6 网页地址
	 *  7 公众号消息
	 */
	@Override
	public int getItemViewType(int position) {
		// Stays 0 in the fall-through cases: a msgJson whose type is not "url", a file whose
		// "from" matches none of the three values, and any JSON parse failure.
		int type = 0;
		String message = collections.get(position).message;
		JSONObject messageTmp;
		try {
			/**
			 * 文本消息中存储msgJson 并且type字段为"url"
			 */
			messageTmp = new JSONObject(message);
			if(messageTmp.has("msgJson")){
				if(messageTmp.has("type")){
					String msgType = messageTmp.getString("type");
					if(TextUtils.equals(msgType, "url")){
						type = 6;//网页地址
					}
				}
			} else if (messageTmp.has("file")) {
				// The "from" field picks the kind, e.g. {"file":{"from":"CloudFile",...}} gives 3.
				ReceivedMessageFileBean receivedMessageFileBean = JsonUtils.fromJson(messageTmp.get("file").toString(), ReceivedMessageFileBean.class);
				if(receivedMessageFileBean != null){
					if(TextUtils.equals(receivedMessageFileBean.getFrom(), "file")){
						type = 4;//语音
					} else if(TextUtils.equals(receivedMessageFileBean.getFrom(), "CloudFile")){
						type = 3;//文件
					} else if(TextUtils.equals(receivedMessageFileBean.getFrom(), "image")){
						type = 1;//缩略图
					}
				} else {
					// When no file bean comes back, the "file" value is parsed again as an object
					// and its "content" is tried as a public-account article. A non-null article
					// gives 7; otherwise the item counts as a team post (5). If "file" is not an
					// object or lacks "content", the JSONException leaves the type at 0.
					OfficialAccountsMsgVO officialAccountsMsgVO = JsonUtils.fromJson((new JSONObject(messageTmp.get("file").toString())).get("content").toString(), OfficialAccountsMsgVO.class);
					if(officialAccountsMsgVO != null){
						type = 7;//公众号消息
					} else {
						type = 5;//企信团队
					}
				}
			}else {
				type = 0;//普通文本
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WebUrlViewHolder weburlHolder = null;
		ImageViewHolder imageHolder = null;
		FileViewHolder fileHolder = null;
		TextViewHolder textHolder = null;
		TeamMainViewHolder teamMainHolder = null;

		// Computed from the same message the list view used when it chose this position's view
		// type, so the holder casts below match the recycled layout.
		int type = getItemViewType(position);
		// New rows: codes 1 and 2 share the image layout, and 3, 4 and 7 share the file layout.
		// Every code except 5 goes through initCommonViews, so bindCommon can fill the shared
		// header.
		if (convertView == null) {
			switch (type) {
				case 0:
					textHolder = new TextViewHolder();
					convertView = inflater.inflate(R.layout.item_collection_text, parent, false);
					initCommonViews(convertView, textHolder);
					textHolder.contentView = convertView.findViewById(R.id.item_collect_text_content);
					convertView.setTag(textHolder);
					break;
				case 1:
				case 2:
					imageHolder = new ImageViewHolder();
					convertView = inflater.inflate(R.layout.item_collection_img, parent, false);
					initCommonViews(convertView, imageHolder);
					imageHolder.contentView = convertView.findViewById(R.id.item_collect_img_content);
					convertView.setTag(imageHolder);
					break;
				case 7:
				case 3:
				case 4:
					fileHolder = new FileViewHolder();
					convertView = inflater.inflate(R.layout.item_collection_file, parent, false);
					initCommonViews(convertView, fileHolder);
					fileHolder.iconView = convertView.findViewById(R.id.item_collect_file_icon);
					fileHolder.topView = convertView.findViewById(R.id.item_collect_file_top);
					fileHolder.bottomView = convertView.findViewById(R.id.item_collect_file_bottom);
					convertView.setTag(fileHolder);
					break;

				case 6:
					weburlHolder = new WebUrlViewHolder();
					convertView = inflater.inflate(R.layout.item_collection_web_url, parent, false);
					initCommonViews(convertView, weburlHolder);
					weburlHolder.titleView2 = convertView.findViewById(R.id.item_collect_web_url_title);
					weburlHolder.urlView = convertView.findViewById(R.id.item_collect_web_url_url);
					weburlHolder.contentView = convertView.findViewById(R.id.item_collect_web_url_content);
					weburlHolder.iconView = convertView.findViewById(R.id.item_collect_web_url_icon);
					convertView.setTag(weburlHolder);
					break;
				case 5:
					teamMainHolder = new TeamMainViewHolder();
					convertView = inflater.inflate(R.layout.item_team_main_layout, parent, false);
					initTeamMainViews(teamMainHolder, convertView);
					convertView.setTag(teamMainHolder);
					break;
			}
		} else {
			// The list view passes only a convertView created for the same view type, so each tag
			// cast matches its holder class.
			switch (type) {
				case 6:
					weburlHolder = (WebUrlViewHolder) convertView.getTag();
					break;
				case 1:
				case 2:
					imageHolder = (ImageViewHolder) convertView.getTag();
					break;
				case 7:
				case 4:
				case 3:
					fileHolder = (FileViewHolder) convertView.getTag();
					break;
				case 0:
					textHolder = (TextViewHolder) convertView.getTag();
					break;
				case 5:
					teamMainHolder = (TeamMainViewHolder) convertView.getTag();
					break;
			}
		}
		CollectionResponse collection_item = collections.get(position);
		// The code is kept on the item itself, which onClick later passes to the detail screen.
		collection_item.collectType = type;
		try {
			JSONObject messageTmp = new JSONObject(collection_item.message);
			switch (type) {
				case 0: {
					// bindCommon runs first, so the header is filled even if reading "msg" below
					// throws and skips the rest.
					bindCommon(textHolder, collection_item);
					String message = messageTmp.getString("msg");
					textHolder.contentView.setText(message);
					collection_item.textMsg = message;
				}
				break;
				case 1: {
					bindCommon(imageHolder, collection_item);
					ReceivedMessageFileBean receivedMessageFileBean = JsonUtils.fromJson(messageTmp.get("file").toString(), ReceivedMessageFileBean.class);
					if (receivedMessageFileBean != null) {
						// Only the thumbnail is loaded here; the whole bean is kept on the item
						// for the detail screen.
						imageLoader.displayImage(receivedMessageFileBean.getThumbnailPath(), imageHolder.contentView, personOptions);
						collection_item.msgFileBean = receivedMessageFileBean;
					}
				}
				break;
				case 2: {
					// Code 2 gets only the common header and no image content.
					bindCommon(imageHolder, collection_item);
				}
				break;
				case 3: {
					bindCommon(fileHolder, collection_item);
					ReceivedMessageFileBean receivedMessageFileBean = JsonUtils.fromJson(messageTmp.get("file").toString(), ReceivedMessageFileBean.class);
					if (receivedMessageFileBean != null) {
						fileHolder.iconView.setImageResource(R.drawable.item_collection_file);
						// The file name is wrapped in 《》, and the size is formatted by
						// StringUtils.formatFileSize.
						String name = "《" + receivedMessageFileBean.getName() + "》";
						fileHolder.topView.setText(name);
						fileHolder.bottomView.setText(StringUtils.formatFileSize(receivedMessageFileBean.getSize()));
						collection_item.msgFileBean = receivedMessageFileBean;
					}
				}
				break;
				case 7:
					OfficialAccountsMsgVO officialAccountsMsgVO = JsonUtils.fromJson((new JSONObject(messageTmp.get("file").toString())).get("content").toString(), OfficialAccountsMsgVO.class);
					if(officialAccountsMsgVO!=null){
						// articleVO must be set before bindCommon, which reads the public-account
						// avatar from it when the item type is "public_account_article".
						collection_item.articleVO = officialAccountsMsgVO;
						bindCommon(fileHolder, collection_item);
						fileHolder.rootLayout.setTag(collection_item);
						imageLoader.displayImage(ApiUrls.getImageUrlById(officialAccountsMsgVO.getAvatar()), fileHolder.iconView, urlOptions);
						fileHolder.topView.setText(officialAccountsMsgVO.getTitle());
						fileHolder.bottomView.setText(officialAccountsMsgVO.getBrief());
					}
					break;
				case 4: {
					bindCommon(fileHolder, collection_item);
					ReceivedMessageFileBean receivedMessageFileBean = JsonUtils.fromJson(messageTmp.get("file").toString(), ReceivedMessageFileBean.class);
					if (receivedMessageFileBean != null) {
						fileHolder.iconView.setImageResource(R.drawable.item_collection_voice);
						fileHolder.topView.setText("语音");
						// Duration followed by a double quote, e.g. 12 becomes 12".
						fileHolder.bottomView.setText(receivedMessageFileBean.getSecond() + "\"");
						collection_item.msgFileBean = receivedMessageFileBean;
					}
				}
				break;
				case 6: {
					bindCommon(weburlHolder, collection_item);
					// "msg" holds the link text itself, while the title, description and icon URL
					// come from the msgJson object.
					String msgTmp = messageTmp.getString("msg");
					ReceivedMessageMsgJsonBean messageMsgJson = JsonUtils.fromJson(messageTmp.get("msgJson").toString(), ReceivedMessageMsgJsonBean.class);
					if (messageMsgJson != null) {
						weburlHolder.titleView2.setText(messageMsgJson.title);
						weburlHolder.urlView.setText(msgTmp);
						weburlHolder.contentView.setText(messageMsgJson.description);
						imageLoader.displayImage(messageMsgJson.avatar, weburlHolder.iconView, urlOptions);
					}
				}
				break;
				case 5:
					// Team posts use their own holder without the common header fields, so
					// bindCommon is not called; sender details come through buildTeamFeed instead.
					TeamMainFeed feed = buildTeamFeed(collection_item);
					bindTeamMain(teamMainHolder, feed);
					break;
			}
		} catch (JSONException e) {
			// A missing key or malformed JSON leaves the row partly bound, and it is still
			// returned.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Builds a feed from the sender fields and the message JSON. A missing "id" throws
	 * JSONException, which getView catches.
	 */
	private TeamMainFeed buildTeamFeed(CollectionResponse item) throws JSONException {
		TeamMainFeed feed = new TeamMainFeed();
		feed.sourceUserId = item.sender;
		feed.sourceUserName = item.senderName;
		feed.sourceUserPosition = item.senderPosition;
		feed.sourceUserDept = item.senderDept;
		feed.sourceUserCompany = item.senderCompany;
		JSONObject originData = new JSONObject(item.message);
		// optJSONObject gives null instead of throwing when "msgJson" is absent, and bodyParameter
		// is then left unset.
		JSONObject teamBody = originData.optJSONObject("msgJson");
		if (teamBody != null) {
			feed.bodyParameter = teamBody.toString();
		}
		feed.teamId = item.discussionGroupId;
		feed.discussId = originData.getString("id");
		return feed;
	}

	/**
	 * Fills a team-post row from the feed and tags the root with the feed. The body JSON is parsed
	 * as TeamDiscussContentResponse to get the emoji-parsed text and the image list.
	 */
	private void bindTeamMain(TeamMainViewHolder holder, TeamMainFeed feed) {
		holder.rootLayout.setTag(feed);

		String headUrl = ApiUrls.getSmallAvatarUrl(feed.sourceUserId);

		imageLoader.displayImage(headUrl, holder.headView, personOptions);
		holder.nameView.setText(feed.sourceUserName);
		holder.positionView.setText(feed.sourceUserPosition);
		holder.iconView.setVisibility(View.VISIBLE);        // 默认显示图标
		// Shows "company/dept" only when both parts are non-empty, e.g. "A/B"; otherwise the text
		// is cleared so a reused row keeps no old value.
		if (!TextUtils.isEmpty(feed.sourceUserCompany) && !TextUtils.isEmpty(feed.sourceUserDept)) {
			String companyDeptStr = feed.sourceUserCompany + "/" + feed.sourceUserDept;
			holder.companyView.setText(companyDeptStr);
		} else {
			holder.companyView.setText("");
		}
		TeamDiscussContentResponse response = JsonUtils.fromJson(feed.bodyParameter, TeamDiscussContentResponse.class);
		if (response != null && response.content != null) {
			TeamDiscussContent teamDiscussContent = response.content;
			// 设置具体内容
			SpannableString sa = EmojiUtils.parseEmoji(activity, teamDiscussContent.text);
			holder.contentView.setText(sa);

			// 设置配图
			if (!TextUtils.isEmpty(teamDiscussContent.imgList) && teamDiscussContent.imgList.split(",").length > 0) {
				holder.imagesLayout.setVisibility(View.VISIBLE);
				// view重用问题
				holder.imagesLayout.removeAllViews();
				if (holder.imagesLayout.getChildCount() == 0) {
					for (String s : teamDiscussContent.imgList.split(",")) {
						ImageView imgView = new ImageView(activity);
						imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.imagesLayout.addView(imgView);

						// Each comma-separated entry is passed to ApiUrls.getMobileImageUrl to
						// build the URL loaded into its own view.
						String picUrl = ApiUrls.getMobileImageUrl(s);
						imageLoader.displayImage(picUrl, imgView);
					}
				}
			} else { // 考虑到view重用的因素，需要动态隐藏
				holder.imagesLayout.setVisibility(View.GONE);
			}
		}
		// Divider, praise and comment areas are hidden for every team row in this list.
		holder.lineView.setVisibility(View.GONE);
		holder.praiseLayout.setVisibility(View.GONE);
		holder.commentLayout.setVisibility(View.GONE);
	}

	/**
	 * Fills the header shared by the four BaseViewHolder layouts and tags the root with the item,
	 * which onClick reads back.
	 */
	private void bindCommon(BaseViewHolder vHolder, CollectionResponse collection_item) {
		vHolder.rootLayout.setTag(collection_item);
		String url;
		// Public-account articles take the avatar from the article and show "introduce" in the
		// department line; other items use the sender's avatar and department.
		if(TextUtils.equals(collection_item.type, "public_account_article")){
			url = ApiUrls.getUserMiddleAvatarUrl(collection_item.articleVO.getPubAccountAvatar());
			vHolder.deptView.setVisibility(View.VISIBLE);
			vHolder.deptView.setText(collection_item.introduce);
		} else {
			url = ApiUrls.getMiddleAvatarUrl(collection_item.sender);
			vHolder.deptView.setVisibility(View.VISIBLE);
			vHolder.deptView.setText(collection_item.senderDept);
		}
		String Department = collection_item.discussionGroupName;
		String senderPosition = collection_item.senderPosition;
		String Name = collection_item.senderName;
		if (TextUtils.isEmpty(Department)) {
			Department = "";
		}
		imageLoader.displayImage(url, vHolder.headIcon, personOptions);
		vHolder.titleView.setText(Name);
		vHolder.positionView.setText(senderPosition);
		vHolder.teamTextView.setText(Department);
		// The team icon is visible only for type "teamGroup" and set to GONE otherwise, so
		// recycled rows are reset.
		vHolder.teamIcon.setVisibility(TextUtils.equals(collection_item.type, "teamGroup") ? View.VISIBLE : View.GONE);
		// Prefixes "收藏于：" to the save time formatted with the pattern yyyy年MM月dd日.
		String time = "收藏于：" + DateUtils.formatTime(collection_item.time, "yyyy年MM月dd日");
		vHolder.timeView.setText(time);

		// Only the first remark is shown; when the list is null or empty, or the first entry is
		// empty, both the remark and its divider are hidden.
		if (collection_item.remarks == null || collection_item.remarks.size() <= 0 || TextUtils.isEmpty(collection_item.remarks.get(0))) {
			vHolder.remarkView.setVisibility(View.GONE);
			vHolder.lineView.setVisibility(View.GONE);
		} else {
			String remarkTemp = "备注：" + collection_item.remarks.get(0);
			vHolder.remarkView.setText(remarkTemp);
			vHolder.remarkView.setVisibility(View.VISIBLE);
			vHolder.lineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every layout passed here must contain these ids; the root gets this adapter as its click
	 * listener.
	 */
	private void initCommonViews(View convertView, BaseViewHolder baseViewHolder) {
		baseViewHolder.rootLayout = convertView.findViewById(R.id.item_collect_root);
		baseViewHolder.rootLayout.setOnClickListener(this);
		baseViewHolder.headIcon = convertView.findViewById(R.id.item_collect_head);
		baseViewHolder.titleView = convertView.findViewById(R.id.item_collect_title);
		baseViewHolder.positionView = convertView.findViewById(R.id.item_collect_position);
		baseViewHolder.teamTextView = convertView.findViewById(R.id.item_collect_team_text);
		baseViewHolder.teamIcon = convertView.findViewById(R.id.item_collect_team_icon);
		baseViewHolder.deptView = convertView.findViewById(R.id.item_collect_dept);
		baseViewHolder.timeView = convertView.findViewById(R.id.item_collect_time);
		baseViewHolder.lineView = convertView.findViewById(R.id.item_collect_line);
		baseViewHolder.remarkView = convertView.findViewById(R.id.item_collect_remark);
	}

	private void initTeamMainViews(TeamMainViewHolder holder, View convertView) {
		holder.rootLayout = convertView.findViewById(R.id.item_team_main_root);
		// The team root also uses this adapter as its listener, but onClick acts only on the
		// item_collect_root id.
		holder.rootLayout.setOnClickListener(this);
		holder.headView = convertView.findViewById(R.id.item_team_main_head_img);
		holder.nameView = convertView.findViewById(R.id.item_team_main_one);
		holder.positionView = convertView.findViewById(R.id.item_team_main_two);
		holder.iconView = convertView.findViewById(R.id.item_team_main_icon);
		holder.dateView = convertView.findViewById(R.id.item_team_main_date);
		holder.companyView = convertView.findViewById(R.id.item_team_main_three);
		holder.contentView = convertView.findViewById(R.id.item_team_main_content);
		holder.imagesLayout = convertView.findViewById(R.id.item_team_main_imgs_layout);
		holder.praiseLayout = convertView.findViewById(R.id.item_team_main_praise_layout);
		holder.praiseIcon = convertView.findViewById(R.id.item_team_main_praise_iv);
		holder.praiseNumView = convertView.findViewById(R.id.item_team_main_praise_num);
		holder.commentNumView = convertView.findViewById(R.id.item_team_main_comment_num);
		holder.commentLayout = convertView.findViewById(R.id.item_team_main_comment_layout);
		holder.lineView = convertView.findViewById(R.id.item_team_main_line);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_collect_root:
				// The tag is the CollectionResponse set by bindCommon; passing it as an extra
				// needs it to be Serializable or Parcelable.
				CollectionResponse collectionResponse = (CollectionResponse) v.getTag();
				if (collectionResponse != null) {
					Intent intent = new Intent(activity, CollectionDetailActivity.class);
					intent.putExtra("COLLECTION_DETAIL", collectionResponse);
					activity.startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Header views shared by text, image, file and link rows, which lets one bindCommon serve all
	 * four.
	 */
	static class BaseViewHolder {
		LinearLayout rootLayout;
		ImageView headIcon;
		TextView titleView;
		TextView positionView;
		TextView teamTextView;
		ImageView teamIcon;
		TextView deptView;
		TextView timeView;
		View lineView;
		TextView remarkView;
	}

	private static class TextViewHolder extends BaseViewHolder {
		TextView contentView; // 普通文本
	}

	private static class ImageViewHolder extends BaseViewHolder {
		ImageView contentView; // 收藏图片内容
	}

	private static class FileViewHolder extends BaseViewHolder {
		ImageView iconView; // Icon
		TextView topView;
		TextView bottomView;
	}

	private static class WebUrlViewHolder extends BaseViewHolder {
		TextView titleView2; // 网页标题
		TextView urlView; // 链接地址
		TextView contentView; // 网页描述
		ImageView iconView;
	}

	/**
	 * Separate from BaseViewHolder because the team layout has its own header views; filled by
	 * initTeamMainViews and bindTeamMain.
	 */
	private static class TeamMainViewHolder {
		LinearLayout rootLayout;
		CircleImageView headView;
		TextView nameView;
		TextView positionView;
		ImageView iconView;
		TextView dateView;
		TextView companyView;
		TextView contentView;
		SnapWrapLayout imagesLayout;
		LinearLayout praiseLayout;
		ImageView praiseIcon;
		TextView praiseNumView;
		LinearLayout commentLayout;
		TextView commentNumView;
		View lineView;
	}
}
