/*
 * Shows a list of group join applications, one row per entry, each with an avatar, applicant
 * title, group name and either an accept button or a status label. setApplyList supplies the data
 * and getView recycles rows through a tag-held ViewHolder, binding each entry in bindViewHolder.
 * The adapter itself listens for accept-button clicks; the button carries the row's apply id as
 * its tag, which onClick reads to post an accept request. A successful request broadcasts a UI
 * event asking listeners to reload the list, and the adapter does not change its own data.
 */
package com.neusoft.snap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.LoadingDialog;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.reponse.ApplyGroupResponse;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Null until setApplyList is called; getCount reports zero rows in that case, so the list
	 * shows nothing.
	 */
	private ArrayList<ApplyGroupResponse> applyList;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private LoadingDialog loadingDialog;
	/**
	 * Read once in the constructor, so rows compare applicants against the user who was signed in
	 * when the adapter was built.
	 */
	private String currentUserId;

	static class ViewHolder{
		CircleImageView headImage;
		TextView titleText;
		TextView groupNameText;
		Button addButton;
		TextView statusText;
	}

	public GroupApplyAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Any missing or failed avatar, including an empty headUri, falls back to the group
		// placeholder drawable.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.contact_group)
				.showImageOnFail(R.drawable.contact_group)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		currentUserId = UserConfigManager.getInstance().getUserId4();
		loadingDialog = new LoadingDialog(context);
	}

	/**
	 * Keeps the caller's list by reference and redraws at once, so later changes to that list show
	 * only after another notify.
	 */
	public void setApplyList(ArrayList<ApplyGroupResponse> applyList){
		this.applyList = applyList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return applyList == null ? 0 : applyList.size();
	}

	@Override
	public Object getItem(int i) {
		return applyList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A new row gets its views looked up and its click listener set once; recycled rows reuse
		// the holder stored in the tag.
		if(view == null){
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.item_group_request, viewGroup, false);
			initViews(view, viewHolder);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		ApplyGroupResponse response = applyList.get(i);
		bindViewHolder(viewHolder, response);
		return view;
	}

	private void bindViewHolder(ViewHolder viewHolder, ApplyGroupResponse response){
		String headUri = "";
		// For the current user's own application, the group avatar is used. For anyone else's, the
		// applicant's avatar is used.
		if(TextUtils.equals(response.applyUserId, currentUserId)){
			// Group types other than "group" and "teamGroup" leave headUri empty, which the image
			// options turn into the placeholder.
			if("group".equals(response.groupType)){
				headUri = ApiUrls.getGroupAvatarUrl(response.groupId);
			} else if("teamGroup".equals(response.groupType)){
				// A teamGroup uses its own avatar key when one is present, for example a non-blank
				// avatar goes through getAvatarUrl, and a blank one falls back to the group
				// avatar.
				headUri = (StringUtils.isBlank(response.avatar)) ? ApiUrls
						.getGroupAvatarUrl(response.groupId) : ApiUrls
						.getAvatarUrl(response.avatar);
			}
		} else {
			headUri = ApiUrls.getAvatarUrl(response.applyUserId);
		}
		mImageLoader.displayImage(headUri, viewHolder.headImage, options);

		String title = response.applyUserName + "申请加入";
		viewHolder.titleText.setText(title);
		String groupName = response.groupName + "-团队群";
		viewHolder.groupNameText.setText(groupName);
		// Status "0" is the only case that shows the accept button; "1" through "5" hide it with
		// INVISIBLE, so it still takes up space, and show a fixed label instead.
		if(TextUtils.equals(response.status, "0")){
			viewHolder.addButton.setVisibility(View.VISIBLE);
			viewHolder.statusText.setVisibility(View.GONE);
		} else if(TextUtils.equals(response.status, "1")){
			viewHolder.addButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			// Statuses "1" and "4" show the same label, and only "5" uses the red colour rather
			// than gray.
			viewHolder.statusText
					.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
			viewHolder.statusText.setText("已同意");
		} else if(TextUtils.equals(response.status, "2")){
			viewHolder.addButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			viewHolder.statusText.setText("已拒绝");
			viewHolder.statusText
					.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
		} else if(TextUtils.equals(response.status, "3")){
			viewHolder.addButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			viewHolder.statusText
					.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
			viewHolder.statusText.setText("请等待");
		} else if(TextUtils.equals(response.status, "4")){
			viewHolder.addButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			viewHolder.statusText
					.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
			viewHolder.statusText.setText("已同意");
		} else if(TextUtils.equals(response.status, "5")){
			viewHolder.addButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			viewHolder.statusText
					.setTextColor(ContextCompat.getColor(context, R.color.group_request_refused_red_color));
			viewHolder.statusText.setText("被拒绝");
		}
		// The apply id is written on every bind, so a recycled button always carries the id of the
		// row it now shows.
		viewHolder.addButton.setTag(response.applyId);
	}

	private void initViews(View view, ViewHolder viewHolder){
		viewHolder.headImage = (CircleImageView) view.findViewById(R.id.item_group_request_head);
		viewHolder.titleText = (TextView) view.findViewById(R.id.item_group_request_title);
		viewHolder.groupNameText = (TextView) view.findViewById(R.id.item_group_request_group_name);
		viewHolder.addButton = (Button) view.findViewById(R.id.item_group_request_add);
		viewHolder.statusText = (TextView) view.findViewById(R.id.item_group_request_status);
		// One adapter instance serves every row's button, and the row is identified only by the
		// button's tag.
		viewHolder.addButton.setOnClickListener(this);
	}

	@Override
	public void onClick( View view) {
		// With no network the click only shows a toast and sends nothing.
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(context, context.getString(R.string.network_error));
		} else {
			switch (view.getId()){
				case R.id.item_group_request_add:
					Object object = view.getTag();
					String applyId = (String) object;
					// A null or empty tag sends no request.
					if(!TextUtils.isEmpty(applyId)){
						agreeApply(applyId);
					}
					break;
				default:
					break;
			}
		}
	}

	// Accepts the application (status "1") and refreshes the apply list on success
	private void agreeApply(String applyId){
		// Status "1" is sent with an empty message.
		RequestParams params = new RequestParams();
		params.put("applyId", applyId);
		params.put("status", "1");
		params.put("message", "");
		ApiClient.postWithTenant(ApiUrls.getHandleGroupApplyUrl(), params, new JsonResponseHandler(){
			@Override
			public void onStart() {
				loadingDialog.show();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				// The dialog is dismissed before parsing, so it closes even when the JSON is
				// malformed.
				loadingDialog.dismiss();
				try {
					// The server message is shown whatever the code; if "msg" or "code" is
					// missing, the JSONException skips the refresh broadcast.
					ToastUtils.showToast(context, jsonObject.getString("msg"));
					// Only code "0" counts as success and triggers the list refresh.
					if(TextUtils.equals("0", jsonObject.getString("code"))){
						UIEvent event = new UIEvent();
						event.setType(UIEventType.RefreshGroupApplyList);
						UIEventManager.getInstance().broadcast(event);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				// A failed request closes the dialog and shows nothing else.
				loadingDialog.dismiss();
			}
		});
	}
}
