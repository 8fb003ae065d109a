/*
 * Bottom-sheet dialog that offers share targets for one ShareObj: two WeChat options, SMS, QQ,
 * Weibo, in-app forwarding and a post to a server feed. forwardMode and shareObj are read in
 * onCreateDialog, so setForwardMode and setShareObj must be called before the dialog is shown.
 * Without a shareObj, a default page, title, description and icon are filled in. Each click starts
 * the chosen share and then dismisses the dialog, so later SDK or network callbacks can run after
 * the fragment is gone. Weibo results arrive through the WbShareCallback methods and QQ results
 * through an inline IUiListener.
 */
package com.neusoft.snap.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.ConfirmDialog;
import com.neusoft.libuicustom.utils.ShareObj;
import com.neusoft.libuicustom.utils.WeChatShareHelper;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImMessageHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.utils.Analytics;
import com.neusoft.snap.utils.JsonParams;
import com.neusoft.snap.utils.ToastUtils;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener, WbShareCallback {
    private TextView wechatButton;
    private TextView friendButton;
    private TextView messageButton;
    private TextView qqButton;
    private TextView weiboButton;
    private TextView forwardButton;
    private TextView wenlianButton;
    private Button cancelButton;

    /**
     * Created and registered in each onCreateDialog; shareToWeibo relies on it.
     */
    private WbShareHandler weiboShareHandler;

    private ShareObj shareObj;
    private Tencent tencentApi;
    /**
     * When true, only the two WeChat buttons, SMS and cancel remain visible; when false, SMS is
     * hidden and the other targets are shown.
     */
    private boolean forwardMode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.share_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.snap_share_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        initViews(view);

        bindClickListeners();

        // Must come after initViews, since it changes the visibility of the buttons looked up
        // there.
        setupShareSdks();

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;//显示在屏幕下方
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);

        return dialog;
    }

    public void setForwardMode(boolean forwardMode) {
        this.forwardMode = forwardMode;
    }

    public void setShareObj(ShareObj shareObj) {
        this.shareObj = shareObj;
    }

    private void setupShareSdks() {
        messageButton.setVisibility(forwardMode ? View.VISIBLE : View.GONE);
        wenlianButton.setVisibility(forwardMode ? View.GONE : View.VISIBLE);
        qqButton.setVisibility(forwardMode ? View.GONE : View.VISIBLE);
        weiboButton.setVisibility(forwardMode ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(forwardMode ? View.GONE : View.VISIBLE);

        // initialize tencet api
        String qqAppId = "YOUR_QQ_APP_ID";
        // Tencent instance used by shareToQq, created anew with each dialog.
        tencentApi = Tencent.createInstance(qqAppId, getContext());

        weiboShareHandler = new WbShareHandler(getActivity());
        weiboShareHandler.registerApp();

        // This fallback content is used by every share path except SMS, which sends its own fixed
        // text.
        if (shareObj == null) {
            shareObj = new ShareObj();
            shareObj.webpageUrl = "http://portal.example/odata/zgwl.html";
            shareObj.title = "示例应用";
            shareObj.description = "开启文艺工作者身边的联络交流新渠道";
            shareObj.thumbImgId = R.drawable.ic_launcher;
        }
    }

    private void bindClickListeners() {
        wechatButton.setOnClickListener(this);
        friendButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        wenlianButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void initViews(View view) {
        wechatButton = (TextView) view.findViewById(R.id.share_dialog_wechat);
        friendButton = (TextView) view.findViewById(R.id.share_dialog_friend);
        messageButton = (TextView) view.findViewById(R.id.share_dialog_message);
        qqButton = (TextView) view.findViewById(R.id.share_dialog_qq);
        weiboButton = (TextView) view.findViewById(R.id.share_dialog_weibo);
        forwardButton = (TextView) view.findViewById(R.id.share_dialog_forward);
        wenlianButton = (TextView) view.findViewById(R.id.share_dialog_wenlian);
        cancelButton = (Button) view.findViewById(R.id.share_dialog_cancel);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.share_dialog_wechat) {
            // The boolean chooses between the two WeChat targets; both clicks record the same
            // analytics value.
            WeChatShareHelper.getInstance(getActivity()).shareWebpage(getActivity(), true, shareObj);
            Analytics.recordEventWithValue("SHARE_APP","shareAppType","微信");
        } else if (vId == R.id.share_dialog_friend) {
            WeChatShareHelper.getInstance(getActivity()).shareWebpage(getActivity(), false, shareObj);
            Analytics.recordEventWithValue("SHARE_APP","shareAppType","微信");
        } else if (vId == R.id.share_dialog_message) {
            shareBySms();
        } else if (vId == R.id.share_dialog_qq) {
            shareToQq();
        } else if (vId == R.id.share_dialog_weibo) {
            shareToWeibo();
        } else if (vId == R.id.share_dialog_forward) {
            // Forwarding and feed posting need an IM session; without one, the login screen opens
            // instead and nothing is shared.
            if (!ImHelper.isLoggedIn()) {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            } else {
                shareViaIm();
            }
        } else if (vId == R.id.share_dialog_wenlian) {
            if (!ImHelper.isLoggedIn()) {
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            } else {
                shareToWenlian();
            }
        }

        // Runs for every click, including cancel, which has no branch of its own.
        dismiss();
    }

    private void shareToWenlian() {
        // The confirm dialog is built on the activity before onClick dismisses this fragment;
        // nothing is posted unless the user confirms.
        if (shareObj != null) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setMessage("确定把文章分享到文联圈");
            confirmDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonParams params = new JsonParams();
                    // The endpoint is the mobile base URL plus the publish path; the body carries
                    // only the page URL as content, with scopeId open.
                    params.replaceBuffer(ApiUrls.getMobileUrl()).append("microblog/ordinary/publish");
                    params.putString("content", shareObj.webpageUrl);
                    params.putString("scopeId", "open");

                    params.post(new JsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            // Success requires a code of 0 in the response; any other code, a
                            // missing code or a JSON error all fall through to the failure toast.
                            try {
                                int code = response.getInt("code");
                                if (code == 0) {
                                    // Uses the application context because this fragment has
                                    // already been dismissed by the time the response arrives.
                                    ToastUtils.showToast(SnapApplication.appContext, "发布成功");
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ToastUtils.showToast(SnapApplication.appContext, "发布失败");
                        }

                        @Override
                        public void onFailure(Throwable e, String error) {
                            ToastUtils.showToast(SnapApplication.appContext, "发布失败");
                        }
                    });
                }
            });
            confirmDialog.show();
        }
    }

    private void shareViaIm() {
        if (shareObj != null) {
            // Wraps the page URL as the body of a text message whose other fields are empty, and
            // hands it to ContactHelper for contact selection.
            ReceivedMessageBodyBean messageBean = ImMessageHelper.getInstance().createTextMessage("",
                    "", "", shareObj.webpageUrl);
            ContactHelper.forwardMessageToContacts(getActivity(), null, null, messageBean);
        }
    }

    private void shareToWeibo() {
        if (shareObj != null) {
            WebpageObject webpageObject = new WebpageObject();
            // A fresh GUID identifies each shared web page object.
            webpageObject.identify = Utility.generateGUID();
            webpageObject.title = shareObj.title;
            webpageObject.description = shareObj.description;
            // The thumbnail is always the launcher icon, whatever shareObj holds.
            webpageObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            webpageObject.actionUrl = shareObj.webpageUrl;
            webpageObject.defaultText = "";

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.mediaObject = webpageObject;
            weiboShareHandler.shareMessage(weiboMessage, false);
        }
    }

    private void shareToQq() {
        if (shareObj != null) {
            Bundle params = new Bundle();
            // The default QQ type shares a link card built from the title, summary, target URL and
            // image URL; the image comes from thumbImgUrl, which the fallback shareObj leaves
            // unset.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, shareObj.title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareObj.description);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareObj.webpageUrl);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareObj.thumbImgUrl);

            tencentApi.shareToQQ(getActivity(), params, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    ToastUtils.showToast(getActivity(), "分享成功");
                }

                @Override
                public void onError(UiError error) {
                    ToastUtils.showToast(getActivity(), "分享失败");
                }

                @Override
                public void onCancel() {
                    ToastUtils.showToast(getActivity(), "分享取消");
                }
            });
        }
    }

    private void shareBySms() {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        // Ignores shareObj and pre-fills a fixed message with an app link; the smsto URI has no
        // number, so the user picks the recipient.
        intent.putExtra("sms_body", "【示例应用】" + "\n" + "开启文艺工作者身边的联络交流新渠道" + "\n" + "http://portal.example/odata/njwl/index.html");
        startActivity(intent);
    }

    /**
     * These three WbShareCallback methods only show a toast with the outcome.
     */
    @Override
    public void onWbShareSuccess() {
        ToastUtils.showToast(getActivity(), "分享成功");
    }

    @Override
    public void onWbShareCancel() {
        ToastUtils.showToast(getActivity(), "分享取消");
    }

    @Override
    public void onWbShareFail() {
        ToastUtils.showToast(getActivity(), "分享失败");
    }
}
