/*
 * A registration form where the user enters name, sex, institution, ID number and an optional
 * self-description, then submits them. onCreate binds views and listeners and asks the presenter
 * for the sex dictionary. When that reply arrives, showCertifyTypes builds the sex picker popup.
 * Name, ID and remark are edited in CertifyEditActivity and come back through onActivityResult,
 * keyed by request code. The institution is picked in OrganizationListActivity and arrives as
 * intent extras in onNewIntent. On submit, the fields are validated, the user confirms, and a
 * request is built and handed to the presenter. A successful reply shows a result dialog that
 * opens CertifyResultActivity and closes this screen.
 */
package com.neusoft.snap.certify.WorkerCertifyInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.MvpPresenter;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.ResultDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.certify.CertifyEditActivity;
import com.neusoft.snap.certify.CertifyResultActivity;
import com.neusoft.snap.certify.MemCertifyInfo.adapter.CertifyAdapter;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;
import com.neusoft.snap.utils.ToastUtils;

import java.util.List;

/**
 * 登记信息页面
 *
 */
public class WorkerCertifyInfoActivity extends SnapBaseMvpActivity implements View.OnClickListener, WorkerCertifyInfoContract.WorkerCertifyInfoView {

    private SnapTitleBar titleBar;
    private LinearLayout rootLayout;
    private LinearLayout nameLayout;
    private TextView nameText;
    private LinearLayout sexLayout;
    private TextView sexText;
    private LinearLayout institutionLayout;
    private TextView institutionText;
    private LinearLayout idLayout;
    private TextView idText;
    private View remarkLayout;
    private TextView remarkText;
    private Button submitButton;


    /**
     * This stays null until showCertifyTypes runs, so tapping the sex row does nothing before the
     * dictionary has loaded.
     */
    private PopupWindow sexPopup;
    /**
     * Holds the dictionary code of the chosen item. The request sends this code, not the name
     * shown in sexText.
     */
    private String selectedSexCode;
    /**
     * deptId and deptName are assigned only in onNewIntent. deptId is sent as userOrgDict, and
     * deptName is only displayed.
     */
    private String deptId;
    private String deptName;

    @Override
    public MvpPresenter createPresenter() {
        // The activity later casts presenter to WorkerCertifyInfoPresenter, which relies on this
        // method returning that type.
        return newPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_worker_certify_info);

        bindViews();

        bindListeners();

        // This must run after bindViews, because the presenter's reply handlers write into the
        // bound views.
        initData(savedInstanceState);
    }

    public WorkerCertifyInfoPresenter newPresenter() {
        return new WorkerCertifyInfoPresenter();
    }

    public void initData(Bundle savedInstanceState) {
        ((WorkerCertifyInfoPresenter) presenter).loadSexDict();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each extra is read only if it is present, so an intent that carries just one of them
        // keeps the earlier value of the other.
        if (intent.hasExtra("DEPT_ID_KEY")) {
            deptId = intent.getStringExtra("DEPT_ID_KEY");
        }

        if (intent.hasExtra("DEPT_NAME_KEY")) {
            deptName = intent.getStringExtra("DEPT_NAME_KEY");
        }

        // The institution label is refreshed from deptName on every new intent, even when neither
        // extra was present.
        institutionText.setText(deptName);
    }

    public void bindViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.worker_certify_edit_title_bar);
        rootLayout = (LinearLayout) findViewById(R.id.worker_certify_root_layout);
        nameLayout = (LinearLayout) findViewById(R.id.worker_certify_info_name_layout);
        nameText = (TextView) findViewById(R.id.worker_certify_info_name);
        sexLayout = (LinearLayout) findViewById(R.id.worker_certify_info_sex_layout);
        sexText = (TextView) findViewById(R.id.worker_certify_info_sex);
        institutionLayout = (LinearLayout) findViewById(R.id.worker_certify_info_institution_layout);
        institutionText = (TextView) findViewById(R.id.worker_certify_info_institution);
        idLayout = (LinearLayout) findViewById(R.id.worker_certify_info_id_layout);
        idText = (TextView) findViewById(R.id.worker_certify_info_id);
        remarkLayout = findViewById(R.id.worker_certify_remark_layout);
        remarkText = (TextView) findViewById(R.id.worker_certify_remark);
        submitButton = (Button) findViewById(R.id.worker_certify_info_submit);
    }

    public void bindListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        nameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        institutionLayout.setOnClickListener(this);
        idLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are applied, so a cancelled edit leaves the field unchanged. The
        // codes match those passed in onClick: 101 for name, 102 for ID number, 104 for remark.
        if (resultCode == RESULT_OK) {

            String returnValue = data.getStringExtra("RETURN_VALUE");

            if (requestCode == 101) {
                nameText.setText(returnValue);
            } else if (requestCode == 102) {
                idText.setText(returnValue);
            } else if (requestCode == 104) {
                remarkText.setText(returnValue);
            }
        }
    }

    @Override
    public void showProgress(boolean pullToRefresh) {
        showLoading();
    }

    @Override
    public void hideProgress(boolean pullToRefresh) {
        hideLoading();
    }

    @Override
    public void showToast(String info) {
        ToastUtils.showToast(this, info);
    }

    @Override
    public void showCertifyTypes(List<CertifyInfoVo> listTypes) {
        View view = LayoutInflater.from(this).inflate(R.layout.cerify_pop_win, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.cerify_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        CertifyAdapter certifyAdapter = new CertifyAdapter(3, this);
        recyclerView.setAdapter(certifyAdapter);
        certifyAdapter.setItems(listTypes);
        // Tapping an item stores its code, shows its name, and dismisses the popup. The dismissal
        // triggers PopupDismissRestorer, which undoes the screen dimming.
        certifyAdapter.setOnItemClickListener(new CertifyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int viewType, int position, CertifyInfoVo certifyInfoVo) {
                selectedSexCode = certifyInfoVo.getDictCode();
                sexText.setText(certifyInfoVo.getDictName());

                if (sexPopup != null) {
                    sexPopup.dismiss();
                }
            }
        });
        // A new popup is built each time the dictionary arrives and replaces any earlier one. Its
        // height comes from a dimension resource.
        sexPopup = createPopupWindow(view, (int) getResources().getDimension(R.dimen.pop_sex_height));
    }

    /**
     * The popup spans the full width at the given height. It is focusable and closes on outside
     * touches, with an empty ColorDrawable as its background. Every popup made here gets the
     * alpha-restoring dismiss listener.
     */
    public PopupWindow createPopupWindow(View view, int viewHeight) {
        PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
                viewHeight, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.view_change_animstyle);
        popupWindow.setOnDismissListener(new PopupDismissRestorer());
        popupWindow.update();
        return popupWindow;
    }

    private class PopupDismissRestorer implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Restores full opacity after the 0.3 dimming applied in onClick, whichever way the
            // popup was closed.
            setWindowAlpha(1.0f);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.worker_certify_info_institution_layout:
                Intent intent = new Intent();
                intent.setClass(getActivity(), OrganizationListActivity.class);
                // The organization list opens at department "1" in select mode with department
                // selection enabled. The selection parameters are copied from this activity's own
                // intent. It is started with startActivity rather than for a result, so the chosen
                // department returns through onNewIntent.
                intent.putExtra("deptId","1");
                SelectHelper.setSelectMode(intent);
                SelectHelper.copySelectParams(getIntent(), intent);
                intent.putParcelableArrayListExtra("mySelectUserVOs", null);
                // 是否选中部门
                intent.putExtra("IS_SELECT_DEPT_KEY", true);
                startActivity(intent);
                break;
            case R.id.worker_certify_info_name_layout:
                // The current text is passed in so the editor can start from it. Request code 101
                // routes the returned value back to nameText in onActivityResult.
                CertifyEditActivity.start(this, "姓名", nameText.getText().toString(), false, 101, 0);
                break;
            case R.id.worker_certify_info_id_layout:
                // Request code 102 routes the returned value to idText.
                CertifyEditActivity.start(this, "身份证号", idText.getText().toString(), false, 102, 101);
                break;
            case R.id.worker_certify_remark_layout:
                // Request code 104 routes the returned value to remarkText.
                CertifyEditActivity.start(this, "申请自述", remarkText.getText().toString(), true, 104, 0);
                break;
            case R.id.worker_certify_info_sex_layout:
                if (sexPopup != null) {
                    // 弹窗显示时屏幕变暗
                    setWindowAlpha(0.3f);
                    sexPopup.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.worker_certify_info_submit:
                // Nothing is sent until the fields pass validation and the user taps confirm in
                // the dialog.
                if (validateInput()) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setTitle("提交");
                    confirmDialog.setMessage("确定提交?");
                    confirmDialog.setCancelText("取消");
                    confirmDialog.setConfirmText("确定");
                    confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((WorkerCertifyInfoPresenter) presenter).submitCertifyInfo(buildRequest());
                        }
                    });
                    confirmDialog.show();
                }
                break;
        }
    }

    /**
     * Fields are checked in order: name, sex, institution, ID number. The first empty one shows a
     * toast and stops the check. The remark is optional and never checked.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(nameText.getText())) {
            showToast("请输入姓名");
            return false;
        }

        if (TextUtils.isEmpty(sexText.getText())) {
            showToast("请选择性别");
            return false;
        }

        if (TextUtils.isEmpty(institutionText.getText())) {
            showToast("请选择机构");
            return false;
        }

        if (TextUtils.isEmpty(idText.getText())) {
            showToast("请输入身份证号");
            return false;
        }

        return true;
    }

    /**
     * The user id and mobile number come from the signed-in user's config, not from the form. For
     * example, choosing an item shown as a name sends its dictionary code in userSexDict.
     */
    private WorkerCertifyInfoRequest buildRequest() {
        WorkerCertifyInfoRequest request = new WorkerCertifyInfoRequest();
        request.setUserId(UserConfigManager.getInstance().getUserId4());
        request.setUserName(nameText.getText().toString());
        request.setUserSexDict(selectedSexCode);
        request.setUserMobilephone(UserConfigManager.getInstance().getCurrentUser().getMobilephone());
        request.setUserOrgDict(deptId);
        request.setUserIdentityCode(idText.getText().toString());
        String remark = remarkText.getText().toString();
        // An empty remark is sent as an empty string.
        request.setUserIntroduction(TextUtils.isEmpty(remark)?"":remark);
        return request;
    }

    /**
     * Opens this screen with the department id and name as extras, under the same keys that
     * onNewIntent reads.
     */
    public static void start(Context context, String deptId, String deptName) {
        Intent intent = new Intent();
        intent.setClass(context, WorkerCertifyInfoActivity.class);
        intent.putExtra("DEPT_ID_KEY", deptId);
        intent.putExtra("DEPT_NAME_KEY", deptName);
        context.startActivity(intent);
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void setWindowAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 1.0 is fully opaque, and 0.3 dims it
        // behind the popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void showSubmitResult(String message) {
        final ResultDialog resultDialog = new ResultDialog(getActivity());
        resultDialog.setMessage(message);
        resultDialog.setCancelable(true);
        resultDialog.setCanceledOnTouchOutside(true);
        resultDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check means only a tap on the visible dialog acts. After that, the
                // result screen opens and this form finishes, so it is no longer under the result
                // screen.
                if (resultDialog.isShowing()) {
                    resultDialog.dismiss();
                    CertifyResultActivity.start(WorkerCertifyInfoActivity.this,true);
                    WorkerCertifyInfoActivity.this.finish();
                }
            }
        });
        // The dialog is shown only if it is not already visible.
        if (!resultDialog.isShowing()) {
            resultDialog.show();
        }
    }
}
