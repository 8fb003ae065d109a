/*
 * Handles server calls for the registration form. loadSexDict asks the dictionary endpoint for the
 * D_SEX type and passes the entries to showCertifyTypes. submitCertifyInfo flattens a request into
 * POST parameters, shows progress, and then reports either the result message or an error toast.
 * Both methods check for a network first and toast the network-error string if there is none.
 * Reply callbacks touch the view only while isViewAttached is true.
 */
package com.neusoft.snap.certify.WorkerCertifyInfo;

import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.androidlib.mvp.MvpPresenter;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.base.SnapBaseResponse;
import com.neusoft.snap.certify.MemCertifyInfo.vo.CertifyDataResVo;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;

import org.json.JSONObject;

public class WorkerCertifyInfoPresenter extends MvpPresenter<WorkerCertifyInfoContract.WorkerCertifyInfoView> {

    public void loadSexDict() {
        if (NetworkUtils.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // This selects which dictionary the server returns: the sex entries used by the
            // picker.
            params.put("dictType", "D_SEX");
            ApiClient.postWithTenant(ApiUrls.getDictTreeUrl(), params, new JsonResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    if (isViewAttached()) {
                        String result = response.toString();
                        CertifyDataResVo dataVo = JsonUtils.fromJson(result, CertifyDataResVo.class);
                        // Only a parsed reply with code "0" reaches the view. Any other code, or a
                        // body that does not parse, is dropped without a message.
                        if (dataVo != null && TextUtils.equals(dataVo.getCode(), "0")) {
                            getView().showCertifyTypes(dataVo.getData());
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorMsg) {
                    if (isViewAttached()) {
                        // The handler's error text is shown to the user as it is.
                        getView().showToast(errorMsg);
                    }
                }
            });
        } else {
            getView().showToast(StringResources.getString(R.string.network_error));
        }
    }

    public void submitCertifyInfo(WorkerCertifyInfoRequest request) {
        if (NetworkUtils.isNetworkAvailable()) {
            ApiClient.postWithTenant(ApiUrls.getLiteraryUserUpdateUrl(), buildParams(request), new JsonResponseHandler() {
                @Override
                public void onStart() {
                    getView().showProgress(false);
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    if (isViewAttached()) {
                        // Progress is hidden before parsing, so the spinner stops on every reply.
                        // If parsing yields null, nothing further is shown.
                        getView().hideProgress(false);
                        String result = response.toString();
                        SnapBaseResponse dataVo = JsonUtils.fromJson(result, SnapBaseResponse.class);
                        if (dataVo != null) {
                            // Code "0" counts as success and opens the result dialog with the
                            // server's message. Any other code shows that message as a toast
                            // instead.
                            if (TextUtils.equals(dataVo.getCode(), "0")) {
                                getView().showSubmitResult(dataVo.getMsg());
                            } else {
                                getView().showToast(dataVo.getMsg());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorMsg) {
                    if (isViewAttached()) {
                        getView().hideProgress(false);
                        // On a transport failure the user sees the generic network-error string,
                        // not errorMsg.
                        getView().showToast(StringResources.getString(R.string.network_error));
                    }
                }
            });
        } else {
            getView().showToast(StringResources.getString(R.string.network_error));
        }
    }

    /**
     * Copies each of the seven request fields into a POST parameter with the same name as the
     * field.
     */
    private RequestParams buildParams(WorkerCertifyInfoRequest request) {
        RequestParams params = new RequestParams();
        params.put("userId", request.getUserId());
        params.put("userName", request.getUserName());
        params.put("userSexDict", request.getUserSexDict());
        params.put("userMobilephone", request.getUserMobilephone());
        params.put("userOrgDict", request.getUserOrgDict());
        params.put("userIdentityCode", request.getUserIdentityCode());
        params.put("userIntroduction", request.getUserIntroduction());
        return params;
    }

    @Override
    public void destroy() {

    }
}
