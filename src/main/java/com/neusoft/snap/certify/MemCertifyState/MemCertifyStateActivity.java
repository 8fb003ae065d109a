/*
 * Screen that shows the departments in a three-column grid with each one's certification state,
 * and routes a tap to the matching next screen. On creation, and again on each new intent, it asks
 * the presenter to load states. The presenter calls back showCertifyStates, which records whether
 * any department is under review (state 0) and hands the list to the adapter. The adapter forwards
 * taps to onItemClick, which relies on that recorded flag, so a tap reflects only the most
 * recently loaded list.
 */
package com.neusoft.snap.certify.MemCertifyState;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.TipDialog;
import com.neusoft.snap.base.SnapBaseMvpActivity;
import com.neusoft.snap.certify.CertifyResultActivity;
import com.neusoft.snap.certify.MemCertifyInfo.MemCertifyInfoActivity;
import com.neusoft.snap.certify.MemCertifyState.vo.WenlianDeptInfoEntity;
import com.neusoft.snap.utils.ToastUtils;

import java.util.List;

public class MemCertifyStateActivity extends SnapBaseMvpActivity implements
        MemCertifyStateAdapter.ItemClickListener,
        MemCertifyStateContract.IView {

    /**
     * 成员变量
     */
    private SnapTitleBar titleBar;
    private RecyclerView recyclerView;
    private MemCertifyStateAdapter adapter;
    private boolean hasPendingCertify;

    /**
     * 创建页面，设置Layout并初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_certify);
        // initViews must run before initTitleBar because it assigns titleBar; reversing them would
        // leave titleBar null.
        initViews();
        initTitleBar();
        initData(savedInstanceState);
    }

    /**
     * 收到新Intent时重新加载认证状态
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((MemCertifyStatePresenter) presenter).loadCertifyStates();
    }

    /**
     * 构造一个Presenter
     */
    @Override
    public MemCertifyStatePresenter createPresenter() {
        return new MemCertifyStatePresenter();
    }

    /**
     * 初始化数据
     */
    public void initData(Bundle savedInstanceState) {
        ((MemCertifyStatePresenter) presenter).loadCertifyStates();
    }

    /**
     * 初始化UI组件
     */
    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.mem_certify_title_bar);
        recyclerView = (RecyclerView) findViewById(R.id.mem_certify_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new MemCertifyStateAdapter(this);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 初始化Title
     */
    public void initTitleBar() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemCertifyStateActivity.this.finish();
            }
        });
    }

    /**
     * 显示加载框
     */
    @Override
    public void showLoading(boolean pullToRefresh) {
        showLoading();
    }

    /**
     * 隐藏加载框
     */
    @Override
    public void hideLoading(boolean pullToRefresh) {
        hideLoading();
    }

    @Override
    public void showMessage(String message) {
        ToastUtils.showToast(this, message);
    }

    /**
     * 显示认证状态
     */
    @Override
    public void showCertifyStates(List<WenlianDeptInfoEntity> deptInfos) {
        // The flag is recomputed on every load, so it drops back to false once no entry has state
        // 0.
        hasPendingCertify = hasReviewing(deptInfos);
        adapter.setItems(deptInfos);
    }

    /**
     * 每一项点击
     */
    @Override
    public void onItemClick(WenlianDeptInfoEntity entity) {
        // While any department is under review, tapping a department that is not under review only
        // shows a dismissable tip and returns; tapping the reviewing one falls through to the
        // state 0 branch.
        if (hasPendingCertify && entity.getState() != 0) {
            final TipDialog dialog = new TipDialog(getActivity());
            dialog.setMessage("您当前有处于审核中的认证，无法进行其他认证");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return;
        }
        // State 0 opens the result screen and state 2 opens the info form for that department
        // code; any other state, such as 1, does nothing.
        if (entity.getState() == 0) {
            CertifyResultActivity.start(this, true);
            return;
        }
        if (entity.getState() == 2) {
            MemCertifyInfoActivity.start(this, entity.getDeptCode());
            return;
        }
    }

    /**
     * 是否有处于审核中的认证
     */
    private boolean hasReviewing(List<WenlianDeptInfoEntity> deptInfos) {
        // Returns true at the first entry with state 0, so states [2, 0, 1] give true after two
        // entries are checked.
        if (deptInfos == null || deptInfos.isEmpty()) {
            return false;
        }
        for (WenlianDeptInfoEntity entity : deptInfos) {
            if (entity.getState() == 0) {
                return true;
            }
        }
        return false;
    }

}
