/*
 * Shows the signed-in user's profile and lets the user edit the fields the server marks as
 * editable. When the network is up, the profile is fetched from user/obtain, stored through
 * UserConfigManager and announced with an UpdateUserInfoMsg event; when it is down, the stored
 * copy is shown instead. Four lookup tables, keyed by the server's field names, connect clicked
 * row ids, whole rows, edit arrows and value labels. Text fields are edited in EditInfoActivity
 * under request code 5, and the result is written back into personalInfo by reflection. Gender
 * uses an inline RadioGroup that is sent to the server when it closes. A new avatar flows from the
 * image-source dialog through onPathResult, uploadAvatar and updateAvatar, and success changes the
 * result code that exit and back return.
 */
package com.neusoft.snap.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig.PathCallback;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.ClickUtils;
import com.neusoft.snap.utils.JsonParams;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles the avatar, head image, QR row and every field row; the PathCallback
 * side receives the image path chosen in the image-source dialog.
 */
public class UserInfoActivity extends NmafFragmentActivity implements
		View.OnClickListener, PathCallback {

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private PersonalInfoVO personalInfo;

	/**
	 * Holds the names of the fields the server allows this user to edit, taken from the loaded
	 * profile; while it is null, no row opens an editor or the gender picker.
	 */
	private List<String> modifiedFields;

	private ImageSourceDialogFragment photoPickerDialog;

	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	/**
	 * Passed to setResult on exit or back. It starts at -1, the same value as Activity.RESULT_OK,
	 * and becomes -8 only after updateAvatar gets code 0.
	 */
	private int resultCode = -1;

	private SnapTitleBar titleBar;

	private View avatarLayout;
	private TextView avatarHintText;
	private CircleImageView headImage;

	private RelativeLayout nameLayout;
	private TextView nameText;
	private TextView nameArrow;

	private RelativeLayout genderLayout;
	private TextView genderText;
	private TextView genderArrow;

	private RelativeLayout qrCodeLayout;

	private RelativeLayout introduceLayout;
	private TextView introduceText;
	private TextView introduceArrow;

	private RelativeLayout mobilePhoneLayout;
	private TextView mobilePhoneText;
	private TextView mobilePhoneArrow;

	private RelativeLayout telephoneLayout;
	private TextView telephoneText;
	private TextView telephoneArrow;

	private RelativeLayout emailLayout;
	private TextView emailText;
	private TextView emailArrow;

	private RelativeLayout faxLayout;
	private TextView faxText;
	private TextView faxArrow;

	private RelativeLayout workPlaceLayout;
	private TextView workPlaceText;
	private TextView workPlaceArrow;

	private RelativeLayout companyLayout;
	private TextView companyText;
	private TextView companyArrow;

	// 部门
	private LinearLayout departmentLayout;

	// 对外部门
	private TextView outerLabel;
	private LinearLayout outerLayout;

	// 所属岗位
	private RelativeLayout postLayout;
	private TextView postText;

	// 进度条
	private RelativeLayout progressBar;

	// 性别选择控件
	private RadioGroup genderGroup;
	private RadioButton manButton;
	private RadioButton womanButton;

	/**
	 * Read once in loadUserInfo; dispatchTouchEvent uses it to decide which touches close the
	 * gender picker.
	 */
	private int screenHeight;

	// 控件id和字段名称对应的map
	private SparseArray<String> fieldNameByViewId = new SparseArray<String>();

	// 字段名称和栏目箭头控件对应的map
	private HashMap<String, TextView> valueViews = new HashMap<String, TextView>();
	// 显示后台返回字段名称和栏目整体布局对应的map
	private HashMap<String, RelativeLayout> layoutViews = new HashMap<String, RelativeLayout>();

	// 字段名称和显示字段值的控件对应的map
	private HashMap<String, TextView> fieldTextViews = new HashMap<String, TextView>();

	/**
	 * Turns the "result" object of the user/obtain response into a PersonalInfoVO.
	 */
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		// bindViews must run first, because bindListeners and loadUserInfo both dereference the
		// view fields it assigns.
		bindViews();
		bindListeners();
		loadUserInfo();
		loadAnimations();
	}

	/**
	 * 加载个人信息数据
	 */
	private void loadUserInfo() {
		// The lookup tables are filled before any profile is shown, because showPersonalInfo reads
		// valueViews and layoutViews, and onClick and onActivityResult read the other two.
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		initFieldNames();
		initValueViews();
		initLayoutViews();
		initFieldTextViews();

		String userId = UserConfigManager.getInstance().getCurrentUser()
				.getUserId();
		// Online path: the server copy is saved with saveCurrentUser before it is shown, and that
		// stored copy is what the offline branch below reads on a later visit.
		if (NetworkUtils.isNetworkAvailable()) {// 网络可用，向服务器请求个人信息数据
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			ApiClient.getApi("user/obtain", params, new JsonResponseHandler() {
				@Override
				public void onStart() {
					showLoading();
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					hideLoading();
					try {
						// A missing "result" key, a parse error, or any exception raised while
						// showing the profile lands in the catch, which shows the getdataunsuccess
						// toast and skips the broadcast.
						PersonalInfoVO personalInfo = gson.fromJson(response
								.getJSONObject("result").toString(),
								PersonalInfoVO.class);
						UserConfigManager.getInstance().saveCurrentUser(
								JsonUtils.toJson(personalInfo));
						showPersonalInfo(personalInfo);
						// 发送用户信息更新事件
						UIEvent uiEvent = new UIEvent();
						// Tells listeners registered with UIEventManager that the stored current
						// user was replaced.
						uiEvent.setType(UIEventType.UpdateUserInfoMsg);
						UIEventManager.getInstance().broadcast(uiEvent);
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showToast(UserInfoActivity.this, R.string.getdataunsuccess);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// Only the loading indicator is removed here, so personalInfo stays null and
					// onClick ignores every tap.
					hideLoading();
				}
			});
		} else { // 没有网络，直接从本地取出personalInfo数据
			// Offline path: shows whatever profile was last stored through saveCurrentUser and
			// then warns about the network.
			PersonalInfoVO personalInfo = UserConfigManager.getInstance()
					.getCurrentUser();
			showPersonalInfo(personalInfo);
			ToastUtils.showToast(this, R.string.network_error);
		}
		// 头像
		String avatarUrl = ApiUrls.getMiddleAvatarUrl(UserConfigManager
				.getInstance().getUserId4());
		// The avatar loads in both branches and does not depend on the profile request; its URL is
		// keyed by getUserId4 rather than getUserId.
		imageLoader.displayImage(avatarUrl, headImage);
		avatarHintText.setText(getResources().getString(R.string.avatar));
		try {
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The keys used in all four tables are the server's field names, so they must match the
	 * entries of modifiedFields and notShowFields. readFieldValue and onActivityResult also use
	 * them as declared field names of PersonalInfoVO through reflection.
	 */
	private void initFieldTextViews() {
		fieldTextViews.put("name", nameText);
		fieldTextViews.put("gender", genderText);
		fieldTextViews.put("introduce", introduceText);
		fieldTextViews.put("mobilephone", mobilePhoneText);
		fieldTextViews.put("telephone", telephoneText);
		fieldTextViews.put("email", emailText);
		fieldTextViews.put("fax", faxText);
		fieldTextViews.put("workPlace", workPlaceText);
		fieldTextViews.put("company", companyText);
	}

	/**
	 * Whole rows, which the notShowFields list can hide.
	 */
	private void initLayoutViews() {
		layoutViews.put("name", nameLayout);
		layoutViews.put("gender", genderLayout);
		layoutViews.put("introduce", introduceLayout);
		layoutViews.put("mobilephone", mobilePhoneLayout);
		layoutViews.put("telephone", telephoneLayout);
		layoutViews.put("email", emailLayout);
		layoutViews.put("fax", faxLayout);
		layoutViews.put("workPlace", workPlaceLayout);
		layoutViews.put("company", companyLayout);
	}

	/**
	 * Arrow markers, which are made visible only for fields listed in modifiedFields.
	 */
	private void initValueViews() {
		valueViews.put("name", nameArrow);
		valueViews.put("gender", genderArrow);
		valueViews.put("introduce", introduceArrow);
		valueViews.put("mobilephone", mobilePhoneArrow);
		valueViews.put("telephone", telephoneArrow);
		valueViews.put("email", emailArrow);
		valueViews.put("fax", faxArrow);
		valueViews.put("workPlace", workPlaceArrow);
		valueViews.put("company", companyArrow);
	}

	/**
	 * Maps a clicked row id to its field name. Ids missing here, such as the avatar, the head
	 * image and the QR row, end onClick after their own branch.
	 */
	private void initFieldNames() {
		fieldNameByViewId.put(R.id.detail_info_name_layout, "name");
		fieldNameByViewId.put(R.id.detail_info_sex_layout, "gender");
		fieldNameByViewId.put(R.id.detail_info_sign_layout, "introduce");
		fieldNameByViewId.put(R.id.detail_info_phone_layout, "mobilephone");
		fieldNameByViewId.put(R.id.detail_info_work_phone_layout, "telephone");
		fieldNameByViewId.put(R.id.detail_info_email_layout, "email");
		fieldNameByViewId.put(R.id.detail_info_fax_layout, "fax");
		fieldNameByViewId.put(R.id.detail_info_address_layout, "workPlace");
		fieldNameByViewId.put(R.id.detail_info_company_layout, "company");
	}

	/**
	 * 绑定监听器
	 */
	private void bindListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the title-bar back action through exit, so it behaves like the hardware
				// back key.
				UserInfoActivity.this.exit();
			}
		});
		headImage.setOnClickListener(this);
		avatarLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		qrCodeLayout.setOnClickListener(this);
		introduceLayout.setOnClickListener(this);
		mobilePhoneLayout.setOnClickListener(this);
		telephoneLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		faxLayout.setOnClickListener(this);
		workPlaceLayout.setOnClickListener(this);
		companyLayout.setOnClickListener(this);
		genderGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (personalInfo != null) {
							// The selection is written into personalInfo at once, before any
							// server call. hideGenderPicker later sends it, or reverts it to the
							// label's text. Checking detail_info_sex_man gives "男"; any other
							// checked id gives "女".
							String newGender = checkedId == R.id.detail_info_sex_man ? "男"
									: "女";
							personalInfo.setGender(newGender);
						}
					}
				});
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		avatarLayout = findViewById(R.id.user_info_avatar_layout);
		avatarHintText = (TextView) findViewById(R.id.detail_info_head_img_tv);
		headImage = (CircleImageView) findViewById(R.id.detail_info_head_img);

		nameLayout = (RelativeLayout) findViewById(R.id.detail_info_name_layout);
		nameText = (TextView) findViewById(R.id.detail_info_name);
		nameArrow = (TextView) findViewById(R.id.detail_info_name_arrow);

		genderLayout = (RelativeLayout) findViewById(R.id.detail_info_sex_layout);
		genderText = (TextView) findViewById(R.id.detail_info_sex);
		genderArrow = (TextView) findViewById(R.id.detail_info_sex_arrow);

		qrCodeLayout = (RelativeLayout) findViewById(R.id.detail_info_qrcode_layout);

		introduceLayout = (RelativeLayout) findViewById(R.id.detail_info_sign_layout);
		introduceText = (TextView) findViewById(R.id.detail_info_sign);
		introduceArrow = (TextView) findViewById(R.id.detail_info_sign_arrow);

		mobilePhoneLayout = (RelativeLayout) findViewById(R.id.detail_info_phone_layout);
		mobilePhoneText = (TextView) findViewById(R.id.detail_info_phone);
		mobilePhoneArrow = (TextView) findViewById(R.id.detail_info_phone_arrow);

		telephoneLayout = (RelativeLayout) findViewById(R.id.detail_info_work_phone_layout);
		telephoneText = (TextView) findViewById(R.id.detail_info_work_phone);
		telephoneArrow = (TextView) findViewById(R.id.detail_info_work_phone_arrow);

		emailLayout = (RelativeLayout) findViewById(R.id.detail_info_email_layout);
		emailText = (TextView) findViewById(R.id.detail_info_email);
		emailArrow = (TextView) findViewById(R.id.detail_info_email_arrow);

		faxLayout = (RelativeLayout) findViewById(R.id.detail_info_fax_layout);
		faxText = (TextView) findViewById(R.id.detail_info_fax);
		faxArrow = (TextView) findViewById(R.id.detail_info_fax_arrow);

		workPlaceLayout = (RelativeLayout) findViewById(R.id.detail_info_address_layout);
		workPlaceText = (TextView) findViewById(R.id.detail_info_address);
		workPlaceArrow = (TextView) findViewById(R.id.detail_info_address_arrow);

		companyLayout = (RelativeLayout) findViewById(R.id.detail_info_company_layout);
		companyText = (TextView) findViewById(R.id.detail_info_company);
		companyArrow = (TextView) findViewById(R.id.detail_info_company_arrow);

		// 部门
		departmentLayout = (LinearLayout) findViewById(R.id.detail_info_dep_layout);

		// 对外部门
		outerLabel = (TextView) findViewById(R.id.detail_info_outer_lable);
		outerLayout = (LinearLayout) findViewById(R.id.detail_info_out_layout);

		// 岗位
		postLayout = (RelativeLayout) findViewById(R.id.outPostLayout);
		postText = (TextView) findViewById(R.id.postName);

		progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

		// 性别
		genderGroup = (RadioGroup) findViewById(R.id.detail_info_sex_group);
		manButton = (RadioButton) findViewById(R.id.detail_info_sex_man);
		womanButton = (RadioButton) findViewById(R.id.detail_info_sex_woman);

		// 图片选择器
		photoPickerDialog = new ImageSourceDialogFragment();
		// The dialog reports the final image path back through onPathResult; the crop size 960 by
		// 640 is handed to it as given.
		photoPickerDialog.setCallback(UserInfoActivity.this);
		photoPickerDialog.setCropSize(960, 640);
	}

	/**
	 * 显示个人信息
	 */
	private void showPersonalInfo(PersonalInfoVO personalInfo) {
		// Keeping the profile and its modifiedFields in fields is what lets onClick,
		// onActivityResult and hideGenderPicker work on it later.
		this.personalInfo = personalInfo;
		modifiedFields = personalInfo.getModifiedFields();
		if (modifiedFields != null) {
			for (String fieldName : modifiedFields) {
				// Names without a matching row are skipped. For example, modifiedFields ["name",
				// "avatar"] reveals only the name arrow.
				if (valueViews.containsKey(fieldName)) {
					valueViews.get(fieldName).setVisibility(View.VISIBLE);
				}
			}
		}
		// Rows named in notShowFields are removed from the layout entirely (GONE), not just left
		// blank.
		List<String> notShowFields = personalInfo.getNotShowFields();
		if(notShowFields!=null){
			for (String fieldName : notShowFields) {
				if(layoutViews.containsKey(fieldName)){
					layoutViews.get(fieldName).setVisibility(View.GONE);
				}
			}
		}
		nameText.setText(personalInfo.getUserName());
		// A null or empty gender is shown as ""; the other labels receive the values as returned.
		genderText.setText(TextUtils.isEmpty(personalInfo.getGender()) ? ""
				: personalInfo.getGender());
		introduceText.setText(personalInfo.getIntroduce());
		mobilePhoneText.setText(personalInfo.getMobilephone());
		telephoneText.setText(personalInfo.getTelephone());
		emailText.setText(personalInfo.getEmail());
		faxText.setText(personalInfo.getFax());
		workPlaceText.setText(personalInfo.getWorkPlace());
		companyText.setText(personalInfo.getCompany());

		// 不同类型的用户显示不同的栏目
		if (personalInfo.getType() == 0) {
			// Type 0 profiles hide the company row and list their departments.
			companyLayout.setVisibility(View.GONE);
			showDepartments(personalInfo.getDeptInfos());

		} else {
			// Every other type hides the introduce, work place, outer-department label and
			// department rows, and shows the post row with getPos instead.
			introduceLayout.setVisibility(View.GONE);
			workPlaceLayout.setVisibility(View.GONE);
			outerLabel.setVisibility(View.GONE);
			departmentLayout.setVisibility(View.GONE);
			postLayout.setVisibility(View.VISIBLE);
			postText.setText(personalInfo.getPos());
		}

		// 显示对外部门
		showOuterDepartments(personalInfo.getOuterDepts());
	}

	/**
	 * 显示对外部门
	 */
	private void showOuterDepartments(List<PersonalInfoVO.OuterDepInfo> outerDepts) {
		// Appends one inflated row to outerLayout for each entry; a null or empty list only hides
		// the outer label.
		if (outerDepts != null && !outerDepts.isEmpty()) {
			for (PersonalInfoVO.OuterDepInfo outerDept : outerDepts) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.detail_info_out_layout, null);
				TextView areaLabel = ((TextView) view
						.findViewById(R.id.detail_info_area_lable));
				TextView orgValue = ((TextView) view
						.findViewById(R.id.detail_info_org_value));
				TextView positionValue = ((TextView) view
						.findViewById(R.id.detail_info_out_position_value));
				// 对外组织区域
				areaLabel
						.setText(TextUtils.isEmpty(outerDept.orgRoot) ? ""
								: outerDept.orgRoot);
				// 对外组织信息
				orgValue.setText((TextUtils.isEmpty(outerDept.parentDept) ? ""
						: outerDept.parentDept)
						+ "-"
						+ (TextUtils.isEmpty(outerDept.dept) ? ""
								: outerDept.dept));
				// 对外职位信息
				positionValue
						.setText(TextUtils.isEmpty(outerDept.position) ? ""
								: outerDept.position);
				outerLayout.addView(view);
			}
		} else {
			outerLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示部门信息
	 */
	private void showDepartments(List<PersonalInfoVO.DepInfo> deptInfos) {
		// With two entries, one whose deptType is "enterprise" and one with any other type, the
		// first gets the enterprise icon and the second the part-time icon. A single entry hides
		// the icon. A null or empty list adds nothing.
		if (deptInfos != null && !deptInfos.isEmpty()) {
			int num = deptInfos.size();

			for (PersonalInfoVO.DepInfo depInfo : deptInfos) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.detail_info_dep_layout, null);
				TextView name = ((TextView) view
						.findViewById(R.id.detail_info_dep_value));
				ImageView icon = ((ImageView) view
						.findViewById(R.id.detail_info_dep_icon));
				TextView position = ((TextView) view
						.findViewById(R.id.detail_info_dep_position_value));

				// 根据不同的deptType显示不同的部门icon
				if (num > 1) {
					if (TextUtils.equals("enterprise", depInfo.deptType)) {
						icon.setBackgroundResource(R.drawable.detail_info_dep_enterprise);

					} else {// 兼职部门
						icon.setBackgroundResource(R.drawable.detail_info_dep_part_time);
					}

				} else if (deptInfos.size() == 1) {
					// 总共只有一条时不显示部门图标
					icon.setVisibility(View.GONE);
				}

				// Empty parts become "", so an entry with neither part shows just "-".
				name.setText((TextUtils.isEmpty(depInfo.parentDept) ? ""
						: depInfo.parentDept)
						+ "-"
						+ (TextUtils.isEmpty(depInfo.dept) ? "" : depInfo.dept));
				position.setText(TextUtils.isEmpty(depInfo.position) ? ""
						: depInfo.position);
				departmentLayout.addView(view);
			}
		}
	}

	/**
	 * 加载动画
	 */
	private void loadAnimations() {
		// slideInAnimation plays when onClick opens the gender picker, and slideOutAnimation plays
		// when hideGenderPicker closes it.
		slideInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_feed_panel);
		slideOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_feed_panel_disapear);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results for request code 5, the EditInfoActivity started in onClick, are
		// applied here. They are dropped if no profile has been loaded.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 5:
				if (personalInfo == null)
					return;
				String fieldName = data.getStringExtra("edit_field_name");
				String fieldValue = data
						.getStringExtra("edit_field_value");
				// The label is updated before the reflective write, so it shows the new value even
				// if that write throws.
				fieldTextViews.get(fieldName).setText(fieldValue);
				Field field;
				try {
					// The returned field name must be a declared String field of PersonalInfoVO.
					// If the field is missing or inaccessible, the exception is only logged and
					// nothing is saved.
					field = personalInfo.getClass()
							.getDeclaredField(fieldName);
					field.setAccessible(true);
					field.set(personalInfo, fieldValue);
					UserConfigManager
							.getInstance()
							.saveCurrentUser(JsonUtils.toJson(personalInfo));
					// 如果用户名被改变则发送用户信息更新事件
					if (TextUtils.equals(fieldName, "name")) {
						// Only a name edit is broadcast; other edited fields are saved without an
						// event.
						UIEvent uiEvent = new UIEvent();
						uiEvent.setType(UIEventType.UpdateUserInfoMsg);
						UIEventManager.getInstance().broadcast(uiEvent);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// Every result is forwarded to the dialog, including code 5 handled above and results that
		// were not OK.
		photoPickerDialog.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 上传头像
	 * 
	 * @param imageFile
	 *            上传头像的文件
	 */
	public void uploadAvatar(final File imageFile) {
		// Without a network, no request is made: a toast appears and the progress bar is hidden.
		if (!NetworkUtils.isNetworkAvailable()) {
			ToastUtils.showToast(this,
					getResources().getString(R.string.network_error));
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			RequestParams params = new RequestParams();
			String userId = UserConfigManager.getInstance().getCurrentUser()
					.getUserId();
			params.put("id", userId);
			// The request carries the user id, avatarType "user", a "name" value of "image", and
			// the file under "image".
			params.put("avatarType", "user");
			params.put("name", "image");
			try {
				// A FileNotFoundException is only logged, and the request is still sent.
				params.put("image", imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			ApiClient.postTenantApi(this, "mobile/avatar/upload", params,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							try {
								int code = response.getInt("code");
								if (0 == code) {
									String userId = UserConfigManager
											.getInstance().getCurrentUser()
											.getUserId();
									// All four avatar sizes for this user id go through
									// refreshImageCache before updateAvatar runs.
									ClickUtils
											.refreshImageCache(ApiUrls.getSmallAvatarUrl(userId));
									ClickUtils
											.refreshImageCache(ApiUrls.getMiddleAvatarUrl(userId));
									ClickUtils
											.refreshImageCache(ApiUrls.getLargeAvatarUrl(userId));
									ClickUtils
											.refreshImageCache(ApiUrls.getOriginalAvatarUrl(userId));
									// The server-side avatar record is updated only after the
									// upload returns code 0; any other code reports a failure.
									updateAvatar(imageFile.getAbsolutePath());
								} else {
									showAvatarUploadFailed();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showAvatarUploadFailed();
							} catch (Exception e) {
								// Any other exception in this block, including one from the cache
								// refresh or from starting updateAvatar, also produces the failure
								// toast.
								e.printStackTrace();
								showAvatarUploadFailed();
							}
						}

						@Override
						public void onFailure(Throwable error, String title) {
							// A transport failure hides the progress bar without showing a toast.
							if (progressBar != null) {
								progressBar.setVisibility(View.INVISIBLE);
							}
						}

						// This is empty, so after a successful upload the progress bar stays
						// visible until updateAvatar's onFinish hides it.
						@Override
						public void onFinish() {
						}
					});
		}

	}

	/**
	 * Shared by the paths for a non-zero code, a JSONException and any other exception.
	 */
	private void showAvatarUploadFailed() {
		ToastUtils.showToast(this,
				getResources().getString(R.string.changephotounsuccess));
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The prefix is "JPEG_" followed by the time in yyyyMMdd_HHmmss and "_". createTempFile adds a
	 * unique part and ".jpg" and creates the file under Environment.getDataDirectory(). Any
	 * IOException goes to the caller.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File imageFile = null;
		String storageDir = Environment.getDataDirectory().getPath();
		File file = new File(storageDir);
		imageFile = File.createTempFile(imageFileName, ".jpg", file);
		return imageFile;
	}

	/**
	 * 更新个人头像
	 */
	public void updateAvatar(final String imagePath) {
		JsonParams params = new JsonParams();
		String apiUrl = ApiUrls.getImageUrlById();
		// replaceBuffer resets the URL to the image base returned by getImageUrlById, and append
		// adds the endpoint path.
		params.replaceBuffer(apiUrl).append("avatar/user/update");
		params.putString("id", UserConfigManager.getInstance()
				.getCurrentUser().getUserId());
		params.putString("deviceType", "android");
		params.post(new JsonResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (0 == code) {
						// -8 marks a changed avatar; exit and onBackPressed return it through
						// setResult.
						UserInfoActivity.this.resultCode = -8;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Decodes the picked file at full resolution, then ImageUtils2.rotateBitmap
						// corrects its orientation before display.
						opts.inSampleSize = 1;
						Bitmap bitmap = BitmapFactory.decodeFile(imagePath,
								opts);
						Bitmap newBitmap = ImageUtils2.rotateBitmap(imagePath,
								bitmap);
						// The head image shows the local file directly instead of reloading the
						// avatar URL.
						headImage.setImageBitmap(newBitmap);
						ToastUtils.showToast(
								UserInfoActivity.this,
								UserInfoActivity.this.getResources().getString(
										R.string.changephotosuccess));
					} else {
						ToastUtils.showToast(
								UserInfoActivity.this,
								UserInfoActivity.this
										.getResources()
										.getString(R.string.changephotounsuccess));
					}
				} catch (JSONException e) {
					// A JSONException is only logged, and no toast is shown.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String title) {
				// Both failure and finish hide the progress bar that uploadAvatar left visible.
				ToastUtils.showToast(
						UserInfoActivity.this,
						UserInfoActivity.this.getResources().getString(
								R.string.changephotounsuccess));
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFinish() {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}

		});
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored until showPersonalInfo has stored a profile, both on load failure and
		// while loading.
		if (personalInfo == null)
			return;
		int viewId = view.getId();
		/* 切换头像 */
		if (viewId == R.id.user_info_avatar_layout) {
			// The isAdded check keeps a repeated tap from adding the same fragment instance a
			// second time.
			if (!photoPickerDialog.isAdded()) {
				photoPickerDialog.show(getSupportFragmentManager(),
						"change_photo");
			}
		} else if (viewId == R.id.detail_info_head_img) {
			List<String> avatarURLs = new ArrayList<String>();
			String userId = UserConfigManager.getInstance().getCurrentUser()
					.getUserId();
			// Builds a one-element array holding the original-size avatar URL; position 0 opens it
			// in the pager.
			avatarURLs.add(ApiUrls.getOriginalAvatarUrl(userId));
			String[] urls = avatarURLs.toArray(new String[avatarURLs.size()]);
			Intent intent = new Intent(UserInfoActivity.this.getActivity(),
					ImagePagerActivity.class);
			intent.putExtra("image_urls", urls);
			intent.putExtra("position", 0);
			UserInfoActivity.this.startActivity(intent);
		} else if (viewId == R.id.detail_info_qrcode_layout) {
			Intent intentForQr = new Intent(this, QRCodeActivity.class);
			// The whole profile object is passed as an extra, so PersonalInfoVO must be a type
			// putExtra accepts.
			intentForQr.putExtra("QR_CODE_PERSONAL_INFO", personalInfo);
			startActivity(intentForQr);
		}
		// Runs after the branches above too; the avatar, head image and QR ids are not in the
		// table, so they return here.
		String fieldName = fieldNameByViewId.get(viewId);
		if (TextUtils.isEmpty(fieldName))
			return;
		// Rows not listed in modifiedFields do nothing. For gender, a stored "女" preselects the
		// woman button, and any other value, empty included, preselects the man button.
		if (modifiedFields != null && modifiedFields.contains(fieldName)) {
			if (TextUtils.equals(fieldName, "gender")) {
				// 性别
				if (TextUtils.equals(personalInfo.getGender(), "女")) {
					womanButton.setChecked(true);
				} else {
					manButton.setChecked(true);
				}
				genderGroup.setVisibility(View.VISIBLE);
				genderGroup.startAnimation(slideInAnimation);
			} else {
				Intent intent = new Intent(UserInfoActivity.this,
						EditInfoActivity.class);
				intent.putExtra("edit_field_name", fieldName);
				String fieldValue = readFieldValue(fieldName);
				intent.putExtra("edit_field_value", fieldValue);
				// Request code 5 is the one onActivityResult applies; the editor receives the
				// field name and its current value.
				UserInfoActivity.this.startActivityForResult(intent, 5);
			}
		}
	}

	/**
	 * Reads the named field reflectively. A null value, a missing field or an access error all
	 * yield "", so the editor starts empty; for example, "email" holding null gives "".
	 */
	private String readFieldValue(String fieldName) {
		Class<?> clazz = personalInfo.getClass();
		try {
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(personalInfo) == null ? "" : field
					.get(personalInfo).toString();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 隐藏性别选择器
	 */
	private void hideGenderPicker() {
		// Acts only while the picker is shown, so exit and onBackPressed can call it every time.
		// Closing always sends the gender held in personalInfo, even when the selection did not
		// change.
		if (genderGroup.isShown()) {
			genderGroup.setVisibility(View.GONE);
			genderGroup.startAnimation(slideOutAnimation);

			if (NetworkUtils.isNetworkAvailable() && personalInfo != null) {
				// The gender was already written into personalInfo by the radio listener, so this
				// URL carries the new choice.
				String uri = ApiUrls.getUserProfileUpdateFieldUrl("gender",
						personalInfo.getGender());
				ImHelper.getHttpClient().request(uri, null,
						new JsonResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								// The label and stored copy are updated only after the server
								// accepts the change; on failure personalInfo is reset to the
								// gender the label still shows.
								genderText.setText(personalInfo.getGender());
								UserConfigManager.getInstance().saveCurrentUser(
										JsonUtils.toJson(personalInfo));
							}

							@Override
							public void onFailure(Throwable error, String title) {
								personalInfo.setGender(genderText.getText().toString());
								ToastUtils.showToast(UserInfoActivity.this, "保存性别信息失败");
							}
						});
			} else {
				// Offline, the choice is reverted without a request. For example, if the label
				// shows "男" and the user picked "女", personalInfo goes back to "男".
				if (personalInfo != null) {
					personalInfo.setGender(genderText.getText().toString());
				}
				ToastUtils.showToast(UserInfoActivity.this, R.string.network_error);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are handled normally unless the gender picker is shown.
		if (!genderGroup.isShown())
			return super.dispatchTouchEvent(ev);
		// 性别选择器显示时，点击其上方100px以外的区域则关闭性别选择器
		if (ev.getY() < screenHeight - genderGroup.getHeight() - 100) {
			// With a 1920-pixel screen and a 300-pixel picker, the limit is 1920 - 300 - 100 =
			// 1520. A touch at y=1400 closes the picker and is consumed; a touch at y=1600 reaches
			// the views normally.
			hideGenderPicker();
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onPathResult(String path) {
		// The dialog's path is wrapped in a File and uploaded at once.
		File imageFile = null;
		imageFile = new File(path);
		uploadAvatar(imageFile);
	}

	public void exit() {
		// The first call while the image dialog is visible only dismisses it; the activity
		// finishes with resultCode on a later call.
		hideGenderPicker();
		if (photoPickerDialog.isVisible()) {
			photoPickerDialog.dismissAllowingStateLoss();
		} else {
			UserInfoActivity.this.setResult(resultCode);
			UserInfoActivity.this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Behaves like exit, but ends through super.onBackPressed instead of finish.
		hideGenderPicker();
		if (photoPickerDialog.isVisible()) {
			photoPickerDialog.dismissAllowingStateLoss();
		} else {
			UserInfoActivity.this.setResult(resultCode);
			super.onBackPressed();
		}
	}
}
