/*
 * Collects certification details on one form and submits them through MemCertifyPresenter. Each
 * row opens its own picker. The name and ID edit screens and the birthday screen return through
 * onActivityResult. Sex, nation, political status and institution come from a bottom popup that
 * the presenter fills via showCertifyData and that onItemClick reads. Hometown, current address
 * and job title arrive as WenLianRegistMsg UI events. Every choice goes both to its TextView and
 * to the shared updateRequest, which validateInput checks before a confirm dialog lets
 * submitCertify add the user, organisation and attachment data and send it.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.MessageDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.util.ImageUtils2;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.certify.CertifyEditActivity;
import com.neusoft.snap.certify.CertifyResultActivity;
import com.neusoft.snap.certify.MemCertifyInfo.adapter.CertifyAdapter;
import com.neusoft.snap.certify.MemCertifyInfo.listactivity.MemCerifyFirstListActivity;
import com.neusoft.snap.certify.MemCertifyInfo.vo.AttachmentRequest;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyDataResVo;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;
import com.neusoft.snap.certify.MemCertifyInfo.vo.MemCertifyUpdateRequest;
import com.neusoft.snap.nanjingwenlian.commontab.TempImageConfig;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.DateUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.ImageSourceDialogFragment;
import com.neusoft.snap.vo.ImageVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MemCertifyInfoActivity extends SnapBaseMvpActivity implements View.OnClickListener, CertifyAdapter.OnItemClickListener,
        MemCertifyInfoContract.MemCertifyInfoView, TempImageConfig.PathCallback {

    private SnapTitleBar titleBar;

    private LinearLayout photoLayout;

    private CircleImageView photoIv;

    private TextView photoTv;

    private LinearLayout certifyInfoLayout;

    private LinearLayout nameLayout;

    private TextView nameTv;

    private LinearLayout idLayout;

    private TextView idTv;

    private LinearLayout sexLayout;

    private TextView sexTv;


    private LinearLayout nationLayout;

    private TextView nationTv;


    private LinearLayout birthDayLayout;

    private TextView birthDayTv;

    private LinearLayout polityLayout;

    private TextView polityTv;


    private LinearLayout birthPlaceLayout;

    private TextView birthPlaceTv;

    private LinearLayout addressLayout;

    private TextView addressTv;

    private LinearLayout jobTitleLayout;

    private TextView jobTitleTv;

    private LinearLayout institutionLayout;

    private TextView institutionTv;

    private LinearLayout dataLayout;

    private TextView dataTv;

    private Button submitButton;

    /**
     * One popup content view and its recycler are built once and reused by every dictionary popup.
     * Only the adapter and the PopupWindow wrapper are replaced on each tap.
     */
    private View popupView;
    private PopupWindow popupWindow;
    private RecyclerView cerifyRecycler;

    private ImageSourceDialogFragment photoDialog;

    /**
     * Adapter of the popup opened most recently; showCertifyData fills whichever one is current.
     */
    private CertifyAdapter dictAdapter;

    /**
     * Every picker writes into this one request; it is read only by validateInput and sent by
     * submitCertify.
     */
    private MemCertifyUpdateRequest updateRequest = new MemCertifyUpdateRequest();

    /**
     * Qualification photos returned by AddPhotoActivity. It is null until the first result and is
     * passed back to that screen so it starts from the current selection.
     */
    private ArrayList<ImageVO> photoList;

    /**
     * Taken from the launching intent and copied into the request on submit. getStringExtra gives
     * null when the extra is absent.
     */
    private String orgDict;

    private View scrollView;

    @Override
    public com.neusoft.androidlib.mvp.MvpPresenter createPresenter() {
        // The presenter gets this activity as its view, and the casts of presenter to
        // MemCertifyPresenter below rely on this being the type created.
        return buildPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mem_certify_info);
        initViews();
        bindListeners();
        readOrgDict(savedInstanceState);
    }

    public MemCertifyPresenter buildPresenter() {
        return new MemCertifyPresenter(this);
    }

    public void readOrgDict(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Always re-read from the launching intent; the saved state bundle is not consulted.
        orgDict = intent.getStringExtra("orgDict");
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.mem_certify_info_title_bar);
        titleBar.setTitle("认证信息");
        photoLayout = (LinearLayout) findViewById(R.id.mem_certify_info_photo_layout);
        certifyInfoLayout = (LinearLayout) findViewById(R.id.certify_info);
        photoTv = (TextView) findViewById(R.id.mem_certify_info_photo_tv);
        photoIv = (CircleImageView) findViewById(R.id.mem_certify_info_photo_iv);
        nameLayout = (LinearLayout) findViewById(R.id.mem_certify_info_name_layout);
        nameTv = (TextView) findViewById(R.id.mem_certify_info_name);
        idLayout = (LinearLayout) findViewById(R.id.mem_certify_info_id_layout);
        idTv = (TextView) findViewById(R.id.mem_certify_info_id);
        sexLayout = (LinearLayout) findViewById(R.id.mem_certify_info_sex_layout);
        sexTv = (TextView) findViewById(R.id.mem_certify_info_sex);
        nationLayout = (LinearLayout) findViewById(R.id.mem_certify_info_nation_layout);
        nationTv = (TextView) findViewById(R.id.mem_certify_info_nation);
        birthDayLayout = (LinearLayout) findViewById(R.id.mem_certify_info_birth_day_layout);
        birthDayTv = (TextView) findViewById(R.id.mem_certify_info_birth_day);
        polityLayout = (LinearLayout) findViewById(R.id.mem_certify_info_polity_layout);
        polityTv = (TextView) findViewById(R.id.mem_certify_info_polity);
        birthPlaceLayout = (LinearLayout) findViewById(R.id.mem_certify_info_birth_place_layout);
        birthPlaceTv = (TextView) findViewById(R.id.mem_certify_info_birth_place);
        addressLayout = (LinearLayout) findViewById(R.id.mem_certify_info_address_layout);
        addressTv = (TextView) findViewById(R.id.mem_certify_info_address);
        jobTitleLayout = (LinearLayout) findViewById(R.id.mem_certify_info_job_title_layout);
        jobTitleTv = (TextView) findViewById(R.id.mem_certify_info_job_title);
        institutionLayout = (LinearLayout) findViewById(R.id.mem_certify_info_institution_layout);
        institutionTv = (TextView) findViewById(R.id.mem_certify_info_institution);
        dataLayout = (LinearLayout) findViewById(R.id.mem_certify_info_data_layout);
        dataTv = (TextView) findViewById(R.id.mem_certify_info_data);
        submitButton = (Button) findViewById(R.id.mem_certify_info_submit);
        // 拍照或选照片
        photoDialog = new ImageSourceDialogFragment();
        // Setting this activity as the callback routes the picked photo's file path to
        // onPathResult.
        photoDialog.setCallback(this);
        photoDialog.setCropSize(960, 640);

        // 初始化选择POPUPWINDOW界面
        initPopup();
    }

    private void initPopup() {
        // Inflated without a parent because a PopupWindow hosts it. createPopupWindow wraps it
        // anew each time a dictionary row is tapped.
        popupView = LayoutInflater.from(this).inflate(R.layout.cerify_pop_win, null, false);
        cerifyRecycler = (RecyclerView) popupView.findViewById(R.id.cerify_recycler);
        cerifyRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The nation, political status and institution popups are anchored to this view.
        scrollView = findViewById(R.id.scroll_view);
    }

    public void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemCertifyInfoActivity.this.finish();
            }
        });
        photoLayout.setOnClickListener(this);
        photoIv.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        idLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        nationLayout.setOnClickListener(this);

        birthDayLayout.setOnClickListener(this);
        polityLayout.setOnClickListener(this);
        birthPlaceLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        jobTitleLayout.setOnClickListener(this);
        institutionLayout.setOnClickListener(this);

        dataLayout.setOnClickListener(this);

        submitButton.setOnClickListener(this);

    }

    public static void start(Context context, String orgDict) {
        Intent intent = new Intent();
        intent.setClass(context, MemCertifyInfoActivity.class);
        // readOrgDict reads back this extra under the same key.
        intent.putExtra("orgDict", orgDict);
        context.startActivity(intent);
    }

    @Override
    public void showMessage(String message) {
        ToastUtils.showToast(this, message);
    }

    @Override
    public void showCertifyData(String code, CertifyDataResVo dataResVo) {
        List<CertifyInfoVo> data = dataResVo.getData();
        // The code argument is not used. The list goes to the adapter of the popup opened last,
        // and null or empty data returns early, leaving that popup as it was.
        if (data == null) {
            return;
        }
        if (dataResVo.getData() == null || data.isEmpty()) {
            return;
        }
        dictAdapter.setItems(data);
    }

    @Override
    public void showResultDialog(String message) {
        // 显示自定义的提示框
        final MessageDialog messageDlg = new MessageDialog(getActivity());
        messageDlg.setMessage(message);
        messageDlg.setCancelable(true);
        messageDlg.setCanceledOnTouchOutside(true);
        messageDlg.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // 如果对话框还显示
                if (messageDlg.isShowing()) {
                    messageDlg.dismiss();
                    CertifyResultActivity.start(MemCertifyInfoActivity.this, false);
                    finish();
                }
            }
        });
        if (!messageDlg.isShowing()) {
            messageDlg.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mem_certify_info_photo_layout:
                // 选择照片
                if (!photoDialog.isAdded()) {
                    // Adding the same fragment instance twice throws, so show is skipped while it
                    // is already added.
                    photoDialog.show(getSupportFragmentManager(), "change_photo");
                }
                break;
            case R.id.mem_certify_info_photo_iv:
                // 查看已上传的照片
                String[] strings = {updateRequest.getAttachmentPath()};
                // Previews the profile photo from the server URL that onPathResult stored in
                // updateRequest.
                Intent intent = new Intent(this.getActivity(), ImagePagerActivity.class);
                intent.putExtra("image_urls", strings);
                intent.putExtra("position", 0);
                startActivity(intent);
                break;
            case R.id.mem_certify_info_name_layout:
                // The current text is passed so editing starts from it. Request code 102 brings
                // the new name back to onActivityResult.
                CertifyEditActivity.start(this, "姓名", nameTv.getText().toString(), false, 102, 0);
                break;
            case R.id.mem_certify_info_id_layout:
                // Request code 103 brings the ID number back the same way.
                CertifyEditActivity.start(this, "身份证号", idTv.getText().toString(), false, 103, 101);
                break;
            case R.id.mem_certify_info_sex_layout:
                ((MemCertifyPresenter) presenter).loadDict(3, this);
                // Every dictionary popup follows one pattern. It asks the presenter for the
                // dictionary type (3 here; 4, 6 and 10 below), puts a fresh CertifyAdapter of that
                // type on the shared recycler, wraps the shared view in a new PopupWindow of a
                // type-specific height and shows it at the bottom.
                int height = (int) getResources().getDimension(R.dimen.pop_sex_height);
                dictAdapter = new CertifyAdapter(3, this);
                cerifyRecycler.setAdapter(dictAdapter);
                dictAdapter.setOnItemClickListener(this);
                popupWindow = createPopupWindow(popupView, height);
                // Only this popup is anchored to the window's root view; the others use
                // scrollView.
                popupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.mem_certify_info_nation_layout:
                ((MemCertifyPresenter) presenter).loadDict(4, this);
                int popupHeight = (int) getResources().getDimension(R.dimen.pop_window_height);
                dictAdapter = new CertifyAdapter(4, this);
                cerifyRecycler.setAdapter(dictAdapter);
                dictAdapter.setOnItemClickListener(this);
                popupWindow = createPopupWindow(popupView, popupHeight);
                popupWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.mem_certify_info_birth_day_layout:
                Intent intent1 = new Intent();
                intent1.setClass(this.getActivity(), BirthdayTimeActivity.class);
                // Request code 4 returns the chosen date string to onActivityResult.
                startActivityForResult(intent1, 4);
                break;
            case R.id.mem_certify_info_polity_layout:
                int height1 = (int) getResources().getDimension(R.dimen.pop_window_height);
                ((MemCertifyPresenter) presenter).loadDict(6, this);
                dictAdapter = new CertifyAdapter(6, this);
                cerifyRecycler.setAdapter(dictAdapter);
                dictAdapter.setOnItemClickListener(this);
                popupWindow = createPopupWindow(popupView, height1);
                popupWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.mem_certify_info_birth_place_layout:   //籍贯
                // The list screen is told the type by a string (7, 8 and 9 for these three rows).
                // No result is awaited, and these fields are filled only by
                // updateWenLianRegistMsg.
                Intent birthPlace = new Intent(this.getActivity(), MemCerifyFirstListActivity.class);
                birthPlace.putExtra("title", "籍贯");
                birthPlace.putExtra("type", "7");
                startActivity(birthPlace);
                break;
            case R.id.mem_certify_info_address_layout:  //所居住地
                Intent address = new Intent(this.getActivity(), MemCerifyFirstListActivity.class);
                address.putExtra("title", "现所在地");
                address.putExtra("type", "8");
                startActivity(address);
                break;
            case R.id.mem_certify_info_job_title_layout:
                Intent jobTitle = new Intent(this.getActivity(), MemCerifyFirstListActivity.class);
                jobTitle.putExtra("title", "职称");
                jobTitle.putExtra("type", "9");
                startActivity(jobTitle);
                break;
            case R.id.mem_certify_info_institution_layout:
                int institutionHeight = (int) getResources().getDimension(R.dimen.pop_institution_height);
                ((MemCertifyPresenter) presenter).loadDict(10, this);
                dictAdapter = new CertifyAdapter(10, this);
                cerifyRecycler.setAdapter(dictAdapter);
                dictAdapter.setOnItemClickListener(this);
                popupWindow = createPopupWindow(popupView, institutionHeight);
                popupWindow.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.mem_certify_info_data_layout:   //资质材料（照片列表）
                Intent addPhoto = new Intent(this, AddPhotoActivity.class);
                addPhoto.putExtra("ADD_PHOTO", photoList);
                // Request code 101 returns the updated list under the same ADD_PHOTO key.
                startActivityForResult(addPhoto, 101);
                break;
            case R.id.mem_certify_info_submit:
                // Nothing is sent until every field passes. Confirming calls submitCertify, while
                // cancelling finishes the whole activity, not only the dialog.
                if (validateInput()) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setTitle("提交");
                    confirmDialog.setMessage("确定提交?");
                    confirmDialog.setCancelText("取消");
                    confirmDialog.setConfirmText("确定");
                    confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            submitCertify();
                        }
                    });

                    confirmDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            finish();
                        }
                    });

                    confirmDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks fields in form order and stops at the first gap, so only one toast naming that field
     * is shown. The birthday is tested on its TextView, the qualification photos on photoList and
     * the rest on updateRequest.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(updateRequest.getAttachmentPath())) {
            showMessage("请上传照片");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getUserName())) {
            showMessage("请输入姓名");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getUserIdentityCode())) {
            showMessage("请输入身份证号");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getUserSexDict())) {
            showMessage("请选择性别");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getNationDict())) {
            showMessage("请选择民族");
            return false;
        }

        if (TextUtils.isEmpty(birthDayTv.getText())) {
            showMessage("请选择出生日期");
            return false;
        }

        if (TextUtils.isEmpty(updateRequest.getPoliticalStatusDict())) {
            showMessage("请选择政治面貌");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getHometownDict())) {
            showMessage("请选择籍贯");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getCurrentAddressDict())) {
            showMessage("请选择现所在地");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getTitleTypeDict())) {
            showMessage("请选择职称");
            return false;
        }
        if (TextUtils.isEmpty(updateRequest.getSystemTypeDict())) {
            showMessage("请选择体制情况");
            return false;
        }
        if (photoList == null || photoList.isEmpty()) {
            showMessage("请上传资质材料");
            return false;
        }
        return true;
    }

    private void submitCertify() {
        // Fills the parts not chosen on the form just before sending: the user id and mobile
        // number from UserConfigManager, the orgDict from the launching intent, and one attachment
        // per qualification photo.
        updateRequest.setUserId(UserConfigManager.getInstance().getUserId4());
        updateRequest.setOrgDict(orgDict);
        updateRequest.setUserMobilephone(UserConfigManager.getInstance().getCurrentUser().getMobilephone());
        updateRequest.setResources(buildAttachments(photoList));
        ((MemCertifyPresenter) presenter).submitCertify(updateRequest);
    }

    /**
     * Maps each uploaded image id, in photoList order, to an attachment whose name is the id plus
     * ".jpg" and whose path is ApiUrls.getOriginalAvatarUrl of the id. For example, id a1 becomes
     * a1.jpg.
     */
    private List<AttachmentRequest> buildAttachments(ArrayList<ImageVO> photoList) {
        List<AttachmentRequest> resources = new ArrayList<>();
        for (ImageVO imageVO : photoList) {
            AttachmentRequest attachment = new AttachmentRequest();
            attachment.setAttachmentName(imageVO.getImageId() + ".jpg");
            attachment.setAttachmentPath(ApiUrls.getOriginalAvatarUrl(imageVO.getImageId()));
            resources.add(attachment);
        }
        return resources;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored entirely, including those meant for the photo
        // dialog.
        if (Activity.RESULT_OK == resultCode) {
            if (4 == requestCode && data != null) {
                String targetDate = data.getStringExtra("result_from_edit");
                // An empty string leaves the field unchanged. Otherwise the text is shown as
                // returned and stored in the request parsed with pattern yyyy-MM-dd.
                if (!targetDate.isEmpty()) {
                    birthDayTv.setText(targetDate);
                    updateRequest.setUserBirthday(DateUtils.parseDate(targetDate, "yyyy-MM-dd"));
                }
            } else if (101 == requestCode) {
                // The returned list replaces the previous one. The row shows its size, so three
                // photos read 3张, and it stays blank for none.
                photoList = (ArrayList<ImageVO>) data.getSerializableExtra("ADD_PHOTO");
                if (photoList == null || photoList.isEmpty()) {
                    dataTv.setText("");
                } else {
                    dataTv.setText(photoList.size() + "张");
                }
            } else if (102 == requestCode) {
                // The returned value is both shown and stored, so validateInput sees it.
                nameTv.setText(data.getStringExtra("RETURN_VALUE"));
                updateRequest.setUserName(data.getStringExtra("RETURN_VALUE"));
            } else if (103 == requestCode) {
                idTv.setText(data.getStringExtra("RETURN_VALUE"));
                updateRequest.setUserIdentityCode(data.getStringExtra("RETURN_VALUE"));
            } else if (photoDialog != null) {
                photoDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public PopupWindow createPopupWindow(View view, int height) {
        // Builds a focusable, full-width popup of the given height that closes on an outside tap.
        // It dims the activity to alpha 0.3 when created, before it is shown, and DismissListener
        // restores full alpha when it closes.
        PopupWindow popupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, height, true);
        // A background drawable is set because outside touches dismiss a PopupWindow only when it
        // has one on older platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.view_change_animstyle);
        CommonUtils.setWindowAlpha(this, 0.3f);
        popupWindow.setOnDismissListener(new DismissListener());
        popupWindow.update();
        return popupWindow;
    }

    @Override
    public void onPathResult(final String path) {
        if (photoDialog != null) {
            // dismissAllowingStateLoss avoids an exception if the activity state has already been
            // saved when the path arrives.
            photoDialog.dismissAllowingStateLoss();
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            showMessage(getString(R.string.network_error));
        } else {
            final File file = new File(path);
            // Upload comes first. The preview and request fields change only in onSuccess, so a
            // failed upload leaves the earlier photo and path in place.
            ImageUtils2.uploadAvatar(file, new ImageUtils2.UploadCallback() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(String imageId) {
                    hideLoading();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    // The preview is decoded at full size from the local file and rotated by
                    // ImageUtils2 using the same path. The request instead stores
                    // ApiUrls.getMiddleAvatarUrl of imageId and the name imageId plus ".jpg".
                    Bitmap sampleBitmap = BitmapFactory.decodeFile(path, opts);
                    Bitmap bitmap = ImageUtils2.rotateBitmap(path, sampleBitmap);
                    photoIv.setVisibility(View.VISIBLE);
                    photoIv.setImageBitmap(bitmap);
                    photoTv.setVisibility(View.GONE);
                    updateRequest.setAttachmentPath(ApiUrls.getMiddleAvatarUrl(imageId));
                    updateRequest.setAttachmentName(imageId + ".jpg");
                }

                @Override
                public void onFailure(String errorInfo) {
                    hideLoading();
                    showMessage("上传失败");
                }

                @Override
                public void onFinish() {
                    hideLoading();
                }
            });
        }
    }

    /**
     * Restores the 0.3 dimming set in createPopupWindow, whether the popup closes by selection or
     * by an outside tap.
     */
    private class DismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            CommonUtils.setWindowAlpha(MemCertifyInfoActivity.this, 1.0f);
        }
    }

    @Override
    public void showProgress(boolean pullToRefresh) {
        // The pullToRefresh flag is ignored; both variants use the same loading indicator.
        showLoading();
    }

    @Override
    public void hideProgress(boolean pullToRefresh) {
        hideLoading();
    }

    @Override
    public void onItemClick(int code, int position, CertifyInfoVo infoVo) {
        // Switches on the same type values 3, 4, 6 and 10 that onClick gives loadDict and the
        // adapters. Each case shows the dictionary name and stores its code, and other values
        // change nothing but still close the popup.
        switch (code) {
            case 3:
                sexTv.setText(infoVo.getDictName());
                updateRequest.setUserSexDict(infoVo.getDictCode());
                break;
            case 4:
                nationTv.setText(infoVo.getDictName());
                updateRequest.setNationDict(infoVo.getDictCode());
                break;
            case 6:
                polityTv.setText(infoVo.getDictName());
                updateRequest.setPoliticalStatusDict(infoVo.getDictCode());
                break;
            case 10:
                institutionTv.setText(infoVo.getDictName());
                updateRequest.setSystemTypeDict(infoVo.getDictCode());
                break;
            default:
                break;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @UIEventHandler(UIEventType.WenLianRegistMsg)
    public void updateWenLianRegistMsg(final UIEvent event) {
        // The event handler may run off the main thread, so the view and request updates are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CertifyInfoVo infoVo = (CertifyInfoVo) event.getData("cerify_info");
                // cerify_type picks the field: palace sets the hometown, now_palace the current
                // address and job the job title. The title and name are joined with "-", so A and
                // B show as A-B, and only the dictionary code is stored.
                if (event.getString("cerify_type").equals("palace")) {
                    String content = event.getString("cerify_title");
                    birthPlaceTv.setText(content + "-" + infoVo.getDictName());
                    updateRequest.setHometownDict(infoVo.getDictCode());
                } else if (event.getString("cerify_type").equals("now_palace")) {
                    String content = event.getString("cerify_title");
                    addressTv.setText(content + "-" + infoVo.getDictName());
                    updateRequest.setCurrentAddressDict(infoVo.getDictCode());
                } else if (event.getString("cerify_type").equals("job")) {
                    String title = event.getString("cerify_title");
                    // When the job title and the chosen name are equal, the title is shown once
                    // instead of A-A.
                    if (TextUtils.equals(title, infoVo.getDictName())) {
                        jobTitleTv.setText(event.getString("cerify_title"));
                    } else {
                        jobTitleTv.setText(event.getString("cerify_title") + "-" + infoVo.getDictName());
                    }
                    updateRequest.setTitleTypeDict(infoVo.getDictCode());
                }

            }
        });
    }

}
