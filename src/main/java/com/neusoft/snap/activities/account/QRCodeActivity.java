/*
 * Shows a personal or a group QR card, chosen by the intent extras that initData reads after it
 * sets up the image loader. Both show methods fill the same header views and draw a QR bitmap
 * whose text joins a type tag, a payload and the tenant id with commas. The group branch stores
 * groupQRCodeVO and groupCoverUrl in fields. The action button later reads those fields to build a
 * group card message and forward it to contacts. The save button draws the whole root layout into
 * a bitmap and saves it to the photo album.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.AppPreferences;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.GroupCardVO;
import com.neusoft.snap.vo.GroupQRCodeVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yongchun.library.utils.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends NmafFragmentActivity {

	/**
	 * Set only in the group branch of initData, so it stays null for personal cards and the action
	 * button then does nothing.
	 */
	private GroupQRCodeVO groupQRCodeVO;

	private TextView titleView;
	private ImageView backButton;
	private View rootLayout;
	private ImageView headImage;
	private View teamIcon;
	private TextView nameView;
	private ImageView sexIcon;
	private TextView secondLineView;
	private ImageView qrCodeImage;
	private TextView hintView;
	private Button saveButton;
	private Button actionButton;

	private ImageLoader imageLoader;
	/**
	 * Built in initData: it uses the default person icon for empty or failed URLs, caches in
	 * memory and on disk, and decodes at a power-of-two sample size in RGB_565.
	 */
	private DisplayImageOptions imageOptions;

	/**
	 * Computed in showGroupInfo and reused by toGroupCardVO, so the shared card shows the same
	 * avatar as this screen.
	 */
	private String groupCoverUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_qrcoed);
		// findViews must run first, because bindListeners and initData both use the view fields it
		// assigns.
		findViews();
		bindListeners();
		initData();
	}

	private void initData() {
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_default_person_small)
				.showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		Intent intent = getIntent();
		// A missing extra means a personal card.
		boolean isPersonal = intent.getBooleanExtra(
				"QR_CODE_IS_PERSONAL", true);

		if (isPersonal) {
			PersonalInfoVO personalInfoVO = (PersonalInfoVO) intent
					.getSerializableExtra("QR_CODE_PERSONAL_INFO");
			// If the expected extra is absent, no show method runs and the views keep their layout
			// defaults.
			if (personalInfoVO != null) {
				showPersonalInfo(personalInfoVO);
			}
		} else {
			groupQRCodeVO = (GroupQRCodeVO) intent
					.getSerializableExtra("QR_CODE_GROUP_INFO");
			if (groupQRCodeVO != null) {
				showGroupInfo(groupQRCodeVO);
			}
		}
	}

	private void showGroupInfo(GroupQRCodeVO groupQRCodeVO) {
		titleView.setText(getString(R.string.group_qr_code));

		// Only group type "3" shows the team icon and prefers avatarId. For example, type "3" with
		// a blank avatarId, or any other type, falls back to the discussion group avatar built
		// from groupId.
		if (TextUtils.equals(groupQRCodeVO.groupType, "3")) {
			teamIcon.setVisibility(View.VISIBLE);
			if (StringUtils.isBlank(groupQRCodeVO.avatarId)) {
				groupCoverUrl = ApiUrls
						.getDiscussionGroupAvatarUrl(groupQRCodeVO.groupId);
			} else {
				groupCoverUrl = ApiUrls
						.getSmallAvatarUrl(groupQRCodeVO.avatarId);
			}
		} else {
			groupCoverUrl = ApiUrls
					.getDiscussionGroupAvatarUrl(groupQRCodeVO.groupId);
		}
		imageLoader.displayImage(groupCoverUrl, headImage, imageOptions);
		// The header views are reused with roles swapped: the name line holds the member count in
		// small gray text, and the second line holds the group name in larger black text.
		sexIcon.setVisibility(View.GONE);

		// A count of 12 gives "12人".
		String groupMemberCount = groupQRCodeVO.groupMemberCount + "人";
		nameView.setText(groupMemberCount);
		nameView.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
		nameView.setTextSize(14);
		secondLineView.setText(groupQRCodeVO.groupName);
		secondLineView.setTextColor(ContextCompat.getColor(this, R.color.black));
		secondLineView.setTextSize(18);

		// QR payload: card type, group JSON and tenant id, comma separated
		Bitmap bitmap = ImageUtils2.createQrCode(
				"GroupQRCard"
						+ ","
						+ buildGroupQRCodeJson(groupQRCodeVO)
						+ ","
						+ AppPreferences.getInstance().getTenantId(),
				ScreenUtils.dip2px(this, 180.0F),
				ScreenUtils.dip2px(this, 180.0F));
		qrCodeImage.setImageBitmap(bitmap);
		hintView.setText("扫描上方二维码，申请加入群组");

		// Only the action button is made visible here; the save button keeps the visibility its
		// layout gives it.
		actionButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Expects groupType to be a decimal integer string, stored as a JSON number, e.g.
	 * {"groupId":"g1","groupType":3}. If put throws JSONException, the empty string is returned
	 * and the QR text becomes "GroupQRCard,,<tenant>".
	 */
	private String buildGroupQRCodeJson(GroupQRCodeVO groupQRCodeVO) {
		String json = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("groupId", groupQRCodeVO.groupId);
			jsonObject.put("groupType", Integer.parseInt(groupQRCodeVO.groupType));
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void showPersonalInfo(PersonalInfoVO personalInfoVO) {
		titleView.setText("我的二维码");

		// Uses the same ImageLoader singleton as the field, with the medium-size avatar looked up
		// by user id.
		String url = ApiUrls.getMiddleAvatarUrl(personalInfoVO.getUserId());
		ImageLoader.getInstance().displayImage(url, headImage, imageOptions);
		nameView.setText(personalInfoVO.getUserName());
		sexIcon.setVisibility(View.GONE);
		// The icon is picked even though the view stays hidden: "男" selects the man icon, and any
		// other value, null included, selects the woman icon.
		sexIcon.setImageResource(TextUtils.equals("男",
				personalInfoVO.getGender()) ? R.drawable.icon_man
				: R.drawable.icon_woman);
		// A blank position shows the placeholder "暂无".
		secondLineView.setText(StringUtils
				.defaultIfBlank(personalInfoVO.getPos(), "暂无"));

		// QR payload: card type, user id and tenant id, comma separated
		Bitmap bitmap = ImageUtils2.createQrCode(
				"QRCard"
						+ ","
						+ personalInfoVO.getUserId()
						+ ","
						+ AppPreferences.getInstance().getTenantId(),
				ScreenUtils.dip2px(this, 210.0F),
				ScreenUtils.dip2px(this, 210.0F));
		qrCodeImage.setImageBitmap(bitmap);
		hintView.setText("扫描上方二维码，加为好友");

		// A personal card hides both buttons, so saving and sharing are available only on a group
		// card.
		saveButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Renders the root layout as it is now into an ARGB_8888 bitmap of its current
				// size, so the saved image matches the screen, header included.
				Bitmap bitmap = Bitmap.createBitmap(rootLayout.getWidth(),
						rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				rootLayout.draw(canvas);
				ImageUtils2.saveBitmapToAlbum(QRCodeActivity.this, bitmap,
						new ImCallback() {

							@Override
							public void onSuccess(Object result) {
								// The success toast uses the application context and names the
								// AppPaths image directory; the failure toast uses the activity.
								String path = AppPaths.getImageDir().getAbsolutePath();
								ToastUtils.showToast(SnapApplication.appContext,
										"图片已保存至" + path + "文件夹");
							}

							@Override
							public void onFailure(int code, String message) {
								ToastUtils.showToast(QRCodeActivity.this, "图片保存失败");
							}
						});
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null for personal cards, which hide this button anyway.
				if (groupQRCodeVO != null) {
					shareGroupCard(groupQRCodeVO);
				}
			}
		});
	}

	private void findViews() {
		rootLayout = findViewById(R.id.qrcode_root_layout);
		titleView = (TextView) findViewById(R.id.qrcode_title);
		backButton = (ImageView) findViewById(R.id.my_qrcode_back_iv);
		headImage = (ImageView) findViewById(R.id.qrcode_head_img);
		teamIcon = findViewById(R.id.qrcode_team_icon);
		nameView = (TextView) findViewById(R.id.qrcode_name);
		sexIcon = (ImageView) findViewById(R.id.qrcode_sex);
		secondLineView = (TextView) findViewById(R.id.qrcode_second_line);
		qrCodeImage = (ImageView) findViewById(R.id.qrcode_qrcode);
		hintView = (TextView) findViewById(R.id.qrcode_hint);
		saveButton = (Button) findViewById(R.id.qrcode_save_btn);
		actionButton = (Button) findViewById(R.id.qrcode_btn);
	}

	/**
	 * Nests the group card JSON as the info of a file bean tagged "GroupQRCard", inside a base
	 * bean inside a body bean. It then hands that body to the contact forwarding helper with the
	 * other two arguments null.
	 */
	private void shareGroupCard(GroupQRCodeVO groupQRCodeVO) {
		ReceivedMessageBodyBean bodyBean = new ReceivedMessageBodyBean();
		ReceivedMessageBaseBean msgBaseBean = new ReceivedMessageBaseBean();
		ReceivedMessageFileBean fileBean = new ReceivedMessageFileBean();
		fileBean.setInfo(JsonUtils.toJson(toGroupCardVO(groupQRCodeVO)));
		fileBean.setFrom("GroupQRCard");
		msgBaseBean.setFmfb(fileBean);
		bodyBean.setMessage(msgBaseBean);
		ContactHelper.forwardMessageToContacts(getActivity(), null, null, bodyBean);
	}

	/**
	 * Reads groupCoverUrl from the field. A non-null groupQRCodeVO means showGroupInfo has run, so
	 * the URL is already set.
	 */
	private GroupCardVO toGroupCardVO(GroupQRCodeVO groupQRCodeVO) {
		GroupCardVO groupCardVO = new GroupCardVO();
		groupCardVO.groupId = groupQRCodeVO.groupId;
		groupCardVO.groupCoverUrl = groupCoverUrl;
		groupCardVO.groupName = groupQRCodeVO.groupName;
		groupCardVO.groupType = Integer.parseInt(groupQRCodeVO.groupType);
		groupCardVO.groupCount = groupQRCodeVO.groupMemberCount;
		return groupCardVO;
	}
}
