/*
 * Fetches dictionary option lists and submits the member certification form on behalf of a
 * MemCertifyInfoView. loadDict turns a numeric action type into a dictionary type, posts it to the
 * dictionary tree endpoint, and passes the parsed CertifyDataResVo, tagged with that type, to the
 * view's showCertifyData. submitCertify checks connectivity, flattens a MemCertifyUpdateRequest
 * into form parameters through buildParams, posts them, and reports progress, success or failure
 * through the view. The dictType field is the only state that the dictionary requests write.
 */
package com.neusoft.snap.certify.MemCertifyInfo;

import android.app.Activity;
import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.MvpPresenter;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.base.SnapBaseResponse;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyDataResVo;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyInfoVo;
import com.neusoft.snap.certify.MemCertifyInfo.vo.MemCertifyUpdateRequest;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员认证
 */

public class MemCertifyPresenter extends MvpPresenter<MemCertifyInfoContract.MemCertifyInfoView> {
    private List<CertifyInfoVo> infoList = new ArrayList<>();

    /**
     * Dictionary type of the latest requestDict call. Each request captures this value, and its
     * response callback passes it to the view together with the parsed data.
     */
    private String dictType = "";

    /**
     * View passed to the constructor; dictionary responses are delivered through this field
     * directly rather than through getView().
     */
    private MemCertifyInfoContract.MemCertifyInfoView view;

    public MemCertifyPresenter(MemCertifyInfoContract.MemCertifyInfoView view) {
        this.view = view;
    }

    @Override
    public void start() {

    }

    /**
     * Public entry for dictionary loading; the Activity is used only to show the offline toast.
     */
    public void loadDict(int actionType, Activity activity) {
        requestDict(actionType, activity);
    }

    /**
     * 提交认证信息
     * @param vo
     */
    public void submitCertify(MemCertifyUpdateRequest vo) {
        //网络数据请求
        if (!NetworkUtils.isNetworkAvailable()) {
            getView().showMessage(StringResources.getString(R.string.network_error));
            return;
        }
        String proxyUrl = ApiUrls.getAssociationUserUpdateUrl();
        RequestParams params = buildParams(vo);
        ApiClient.postWithTenant(proxyUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                // Progress is shown before the request goes out; both the success and failure
                // callbacks hide it again, but only while the view is still attached.
                getView().showProgress(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (isViewAttached()) {
                    getView().hideProgress(false);
                    SnapBaseResponse baseResponse = JsonUtils.fromJson(response.toString(), SnapBaseResponse.class);
                    if (baseResponse != null) {
                        // The server signals success with code "0", and its msg is then shown in a
                        // result dialog; any other code shows msg as a plain message. If the body
                        // cannot be parsed, the progress is hidden and nothing else is shown.
                        if (TextUtils.equals(baseResponse.getCode(), "0")) {
                            getView().showResultDialog(baseResponse.getMsg());
                        } else {
                            getView().showMessage(baseResponse.getMsg());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (isViewAttached()) {
                    getView().hideProgress(false);
                    getView().showMessage(StringResources.getString(R.string.network_error));
                }
            }
        });
    }

    /**
     * Copies each form field into a request parameter under the server's field name; resources is
     * sent as one JSON string, and app is always "njwl".
     */
    private RequestParams buildParams(MemCertifyUpdateRequest vo) {
        RequestParams params = new RequestParams();
        params.put("userId", vo.getUserId());
        params.put("userName", vo.getUserName());
        params.put("attachmentPath", vo.getAttachmentPath());
        params.put("userIdentityCode", vo.getUserIdentityCode());
        params.put("userMobilephone", vo.getUserMobilephone());
        params.put("userSexDict", vo.getUserSexDict());
        params.put("nationDict", vo.getNationDict());
        params.put("userBirthday", vo.getUserBirthday());
        params.put("politicalStatusDict", vo.getPoliticalStatusDict());
        params.put("hometownDict", vo.getHometownDict());
        params.put("currentAddressDict", vo.getCurrentAddressDict());
        params.put("titleTypeDict", vo.getTitleTypeDict());
        params.put("orgDict", vo.getOrgDict());
        params.put("memberShipId", vo.getMemberShipId());
        params.put("enrollmentDateYear", vo.getEnrollmentDateYear());
        params.put("enrollmentDateMonth", vo.getEnrollmentDateMonth());
        params.put("enrollmentDateDay", vo.getEnrollmentDateDay());
        params.put("userAddress", vo.getUserAddress());
        params.put("userZip", vo.getUserZip());
        params.put("systemTypeDict", vo.getSystemTypeDict());
        params.put("resources", JsonUtils.toJson(vo.getResources()));
        params.put("attachmentName", vo.getAttachmentName());
        params.put("app", "njwl");
        return params;
    }

    /**
     * 请求接口
     */
    private void requestDict(int actionType, Activity activity) {
        //网络数据请求
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(activity, activity.getString(R.string.network_error));
            return;
        }
        RequestParams params = new RequestParams();
        // Maps action types to dictionary types: 10 is system type, 4 is nation, 6 is political
        // status and 3 is sex. Any other value sends no dictType parameter and leaves dictType
        // unchanged, so the response is tagged with the previous type, or with the empty string if
        // none was set yet.
        switch (actionType) {
            case 10:
                params.put("dictType", "D_SYSTEM_TYPE");
                dictType = "D_SYSTEM_TYPE";
                break;
            case 4:
                params.put("dictType", "D_NATION");
                dictType = "D_NATION";
                break;
            case 6:
                params.put("dictType", "D_POLITICAL");
                dictType = "D_POLITICAL";
                break;
            case 3:
                params.put("dictType", "D_SEX");
                dictType = "D_SEX";
                break;
            default:
                break;
        }
        String proxyUrl = ApiUrls.getDictTreeUrl();
        // Captured now because a later request may overwrite dictType before this response
        // arrives; for example, loadDict(4) followed by loadDict(3) still delivers the first
        // response tagged D_NATION.
        final String requestDictType = dictType;
        ApiClient.postWithTenant(proxyUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }


            @Override
            public void onSuccess(JSONObject response) {
                CertifyDataResVo vo = JsonUtils.fromJson(response.toString(), CertifyDataResVo.class);
                // Every successful response is delivered to the view, whatever the parse result;
                // failures reach only the base handler, and the view hears nothing.
                view.showCertifyData(requestDictType, vo);
            }

            @Override
            protected void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
