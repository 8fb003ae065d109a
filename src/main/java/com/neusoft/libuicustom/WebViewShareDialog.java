/*
 * Shows a full-width action sheet at the bottom of the screen for the current web page: forward it
 * through a callback, share it in two ways through WeChatShareHelper, reload it, open it in
 * another app, or cancel. The share data comes from the WebView when one was set; otherwise, as
 * after the fragment is recreated, it comes from the URL and title saved in the instance state.
 * Every click, cancel included, dismisses the dialog after its action runs.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.libuicustom.utils.ShareObj;
import com.neusoft.libuicustom.utils.WeChatShareHelper;

public class WebViewShareDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Lets the host act when the forward row is tapped.
     */
    public static interface OnForwardListener {
        public void onForward();
    }

    private OnForwardListener forwardListener;
    /**
     * Set only through setWebView and not saved, so after recreation it is null and reload and
     * open do nothing.
     */
    private WebView webView;
    private TextView forwardView;
    private TextView wechatView;
    private TextView friendView;
    private TextView refreshView;
    private TextView openView;
    private Button cancelButton;

    private ShareObj shareObj;

    /**
     * Bundle keys for the only share fields saved across recreation.
     */
    private static final String KEY_SHARE_URL = "share_url";
    private static final String KEY_SHARE_TITLE = "share_title";




    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setOnForwardListener(OnForwardListener forwardListener) {
        this.forwardListener = forwardListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.share_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.snap_web_view_dialog, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Must come before bindClickListeners, which uses the view fields filled here.
        bindViews(view);
        bindClickListeners();

        // A live WebView gives the share data directly; without one, the data is rebuilt from the
        // saved bundle.
        if (webView != null) {
            initShareData();
        } else {
            restoreShareData(savedInstanceState);
        }

        // Pins the dialog window to the bottom edge at full screen width.
        android.view.Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        return dialog;
    }

    private void initShareData() {
        shareObj = new ShareObj();
        shareObj.webpageUrl = webView.getUrl();
        shareObj.title = webView.getTitle();
        // The description is the page URL, not separate text.
        shareObj.description = webView.getUrl();
        shareObj.thumbImgId = R.drawable.link_icon;
    }

    private void restoreShareData(Bundle state) {
        shareObj = new ShareObj();
        // With no saved state, the URL and title stay null and only the thumbnail is set.
        if (state != null) {
            shareObj.webpageUrl = state.getString(KEY_SHARE_URL);
            shareObj.title = state.getString(KEY_SHARE_TITLE);
            shareObj.description = shareObj.webpageUrl;
        }
        shareObj.thumbImgId = R.drawable.link_icon;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Description and thumbnail are not saved because restoreShareData derives them from the
        // URL and a fixed image.
        if (shareObj != null) {
            outState.putString(KEY_SHARE_URL, shareObj.webpageUrl);
            outState.putString(KEY_SHARE_TITLE, shareObj.title);
        }
    }

    private void bindClickListeners() {
        forwardView.setOnClickListener(this);
        wechatView.setOnClickListener(this);
        friendView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        openView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void bindViews(View view) {
        forwardView = (TextView)view.findViewById(R.id.webview_forward);
        wechatView = (TextView)view.findViewById(R.id.webview_wechat);
        friendView = (TextView)view.findViewById(R.id.webview_friend);
        refreshView = (TextView)view.findViewById(R.id.webview_refresh);
        openView = (TextView)view.findViewById(R.id.webview_open);
        cancelButton = (Button)view.findViewById(R.id.webview_cancel);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.webview_forward) {
            if (forwardListener != null) {
                forwardListener.onForward();
            }
        }
        else if (id == R.id.webview_wechat) {
            // The only difference between the two share rows is this boolean, true here and false
            // for the friend row.
            WeChatShareHelper.getInstance(getActivity()).shareWebpage(getActivity(), true, shareObj);
        }
        else if (id == R.id.webview_friend) {
            WeChatShareHelper.getInstance(getActivity()).shareWebpage(getActivity(), false, shareObj);
        }
        else if (id == R.id.webview_refresh) {
            if (webView != null) {
                webView.reload();
            }
        }
        else if (id == R.id.webview_open) {
            // ACTION_VIEW with the page URL lets the system choose an app to open it.
            if (webView != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webView.getUrl()));
                startActivity(intent);
            }
        }
        // Allowing state loss lets the dismissal go ahead even after the host's state has been
        // saved, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }
}
