/*
 * Presenter that keeps one list of departments, built once from a JSON string resource with icons
 * attached, and merges server-reported certification states into it. loadCertifyStates checks
 * connectivity and then requests the state list. On success with code "0" the states are merged
 * and the same list is pushed to the view; a failure or no network shows a network error message.
 * The view callbacks inside the request are guarded by isViewAttached.
 */
package com.neusoft.snap.certify.MemCertifyState;

import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.BasePresenter;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyResponse;
import com.neusoft.snap.certify.MemCertifyState.vo.MemCertifyStateResponse;
import com.neusoft.snap.certify.MemCertifyState.vo.WenlianDeptInfoEntity;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;

import java.util.List;

import org.json.JSONObject;

public class MemCertifyStatePresenter extends BasePresenter<MemCertifyStateContract.IView> {

    /**
     * 成员变量
     */
    private int[] deptIcons = new int[]{
            R.drawable.wenlian_12_write,
            R.drawable.wenlian_01_opera,
            R.drawable.wenlian_03_music,
            R.drawable.wenlian_06_dance,
            R.drawable.wenlian_04_art,
            R.drawable.wenlian_09_book,
            R.drawable.wenlian_02_film,
            R.drawable.wenlian_08_photo,
            R.drawable.wenlian_07_people,
            R.drawable.wenlian_13_discuss
    };
    private List<WenlianDeptInfoEntity> deptInfos;

    /**
     * 构造方法
     */
    public MemCertifyStatePresenter() {
        String deptInfosStr = StringResources.getString(R.string.dept_info);
        deptInfos = JsonUtils.fromJsonList(deptInfosStr, WenlianDeptInfoEntity.class);
        // Icons are paired by position with the first entries of the parsed list, so the resource
        // must hold at least as many entries as deptIcons, in the same order, or get(i) throws.
        int size = deptIcons.length;
        for (int i = 0; i < size; i++) {
            deptInfos.get(i).setResId(deptIcons[i]);
        }
    }

    /**
     * 加载认证状态
     */
    public void loadCertifyStates() {
        if (NetworkUtils.isNetworkAvailable()) {
            requestCertifyStates();
        } else {
            // No request is made without a network; the view only gets a message and keeps its
            // current list.
            getView().showMessage(StringResources.getString(R.string.network_error));
        }
    }

    /**
     * 请求认证状态
     */
    private void requestCertifyStates() {
        ApiClient.getWithTenant(ApiUrls.getAuthUserInfoUrl(),
                null, new JsonResponseHandler() {
                    @Override
                    public void onStart() {
                        if (isViewAttached()) {
                            getView().showLoading(false);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        if (isViewAttached()) {
                            getView().hideLoading(false);
                            MemCertifyResponse apiResponse = JsonUtils.fromJson(response.toString(), MemCertifyResponse.class);
                            // A null parse or any code other than "0" leaves the view unchanged
                            // with no message, after the loading box has already been hidden.
                            if (apiResponse != null && TextUtils.equals(apiResponse.getCode(), "0")) {
                                getView().showCertifyStates(mergeStates(apiResponse.getWenlianAuthc()));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String responseString) {
                        if (isViewAttached()) {
                            getView().hideLoading(false);
                            getView().showMessage(StringResources.getString(R.string.network_error));
                        }
                    }
                });


    }

    /**
     * 将服务端返回的认证状态合并到本地的文联部门列表
     */
    private List<WenlianDeptInfoEntity> mergeStates(List<MemCertifyStateResponse> states) {
        if (states != null) {
            for (MemCertifyStateResponse state : states) {
                // Every local entry whose dept code equals the state's orgId is updated. Server
                // entries that match nothing are ignored, and local entries not mentioned keep the
                // state from any earlier load. For example, a response holding one matching orgId
                // with status 0 marks only that department under review.
                for (WenlianDeptInfoEntity item : deptInfos) {
                    if (TextUtils.equals(item.getDeptCode(), state.getOrgId())) {
                        item.setState(state.getStatus());
                    }
                }
            }
        }
        return deptInfos;
    }

    @Override
    public void detachView() {
    }

}
