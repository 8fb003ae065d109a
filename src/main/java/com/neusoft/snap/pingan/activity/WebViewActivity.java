/*
 * Fetches a token for the current user from the token service, then opens the page given in the
 * Intent inside a WebView with that token in the query. onCreate sets up the WebView, reads type,
 * name and url from the Intent, then calls requestToken. requestToken sends userId, the
 * URL-encoded userName, groupId and an MD5 sign of userId + groupId + a per-type secret through
 * ApiClient.getRaw. When the response code is 0, it loads the url with urlToken appended. The
 * loading indicator shown in onStart is hidden when the page finishes, or when the reply has a
 * non-zero code or cannot be read.
 */
package com.neusoft.snap.pingan.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 请求 token 后在 WebView 中加载页面
 */
public class WebViewActivity extends NmafFragmentActivity {
    private WebView webView;
    private WebSettings webSettings;
    /**
     * Page type from the Intent extra "type", which is 0 when the extra is absent. It picks the
     * group id and the sign secret, and when it is below 3 it also adds the name query parameter.
     */
    private int type;
    /**
     * Set only when type is below 3. For other types it stays null and is never put into the URL.
     */
    private String name;
    /**
     * Endpoint that requestToken sends the signed user parameters to.
     */
    String serviceUrl = CommonUtils.tokenUrl;
    String secretKey = "{STD_SIGN_SECRET}";
    String domain = "partner.example";

    private String emailSuffix="@company.example";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_web_view);
        // The WebView must exist before requestToken runs, because the token callback loads the
        // page into it.
        initWebView();
        //从组件传唯一的界面标识过来
        type = getIntent().getIntExtra("type",0);
        // type has to be read before requestToken, which uses it to choose the group id and the
        // secret.
        if(type<3){
            name=getIntent().getStringExtra("name");
        }
        requestToken(getIntent().getStringExtra("url"));
    }

    private void initWebView() {
        webView=(WebView)findViewById(R.id.pingan_webview);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSupportZoom(true); // 支持缩放
        // setDisplayZoomControls is only called on API levels above Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(true); // 设置是否显示缩放按钮
        }
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // 获取加载页面的进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // 页面加载完成回调
            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the indicator that the token request's onStart opened, so it stays up
                // until the first page load ends.
                hideLoading();
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load of that resource instead of going on with it.
                handler.cancel();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this same WebView, and returning true tells the WebView that the
                // app has already handled the navigation.
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Types 1, 2 and 3 each have their own secret. Any other value, including the default 0, gets
     * the last one.
     */
    private String getSignSecret(int type){
        if(type==1)
            return "{JRCS_SIGN_SECRET}";
        else if (type==2)
            return "{ZYTD_SIGN_SECRET}";
        else if(type==3)
            return "{JRZJ_SIGN_SECRET}";
        else
            return  "{JCH_SIGN_SECRET}";
    }

    /**
     * Uses the same branches as getSignSecret, so a type always pairs a group id with its own
     * secret. For example, type 2 gives "zytd", and type 0 or 4 gives "jch".
     */
    private String getGroupId(int type){
        if(type==1)
            return "jrcs";
        else if (type==2)
            return "zytd";
        else if(type==3)
            return "jrzj";
        else
            return  "jch";
    }

    private void requestToken(final  String url) {
        final RequestParams params = new RequestParams();
        //用户id
        String userId = UserConfigManager.getInstance().getCurrentUser().getUserId().toString();
        if(StringUtils.isNotBlank(emailSuffix)){
        }
        String userName = UserConfigManager.getInstance().getCurrentUser().getUserName().toString();
        //移动端的签名逻辑：用用户标识（账号）+分组标识（不是分组名称）+密钥（{xxxxx}）进行MD5加密(字母小写)。
        String sign = md5(userId+ getGroupId(type) +getSignSecret(type));
        try {
            // Only the name is URL-encoded, and the sign above is built from userId, so the
            // encoding does not change it. Java always supports UTF-8, so the catch is not
            // reached.
            userName = URLEncoder.encode(userName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("snap_im","userid="+userId);
        params.put("userId", userId);
        params.put("userName", userName);
        params.put("groupId",getGroupId(type));
        params.put("sign", sign);
        // onStart shows the indicator that onPageFinished or the error branches below hide again.
        ApiClient.getRaw(serviceUrl, params, new JsonResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }
            @Override
            @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
            public void onSuccess(int statusCode, JSONObject response) {
                Log.e("返回的数据","code="+response.optInt("code"));
                try {
                    // getInt and getString throw when a field is missing or has the wrong type,
                    // which sends control to the catch below and shows a request error.
                    if(response.getInt("code")==0){
                        String token= response.getString("token");
                        if(type<3) {
                            // Types below 3 get url + "?query=" + name + "&urlToken=" + token. The
                            // "?" is added here, so the url is expected to arrive without a query
                            // of its own.
                            String url2=url+"?query="+name+"&urlToken="+token;
                            Log.e("跳转的url",url);
                            webView.loadUrl(url2);
                        }else{
                            // Type 3 and above send only the token.
                            String url2=url+"?urlToken="+token;
                            Log.e("跳转的url",url);
                            webView.loadUrl(url2);
                        }
                    } else {
                        // A non-zero code means no page will load, so the indicator is hidden here
                        // rather than in onPageFinished.
                        hideLoading();
                        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    hideLoading();
                    Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                    Log.e("请求token失败",String.valueOf(e.getMessage()));
                }}
            @Override
            public void onFailure(Throwable e, String responseString) {
                Log.e("请求token失败的返回",responseString);
                // Logs the raw body, then leaves the rest of the failure handling to
                // JsonResponseHandler.
                super.onFailure(e, responseString);
            }
        });
    }

    /**
     * 实现字符串的md5加密
     *
     * @param str
     *            需要做md5加密的字符串
     * @return 加密后的字符串
     */
    public static String md5(final String str) {
        // 加密后的字符串
        String md5Str;
        MessageDigest md;
        try {
            // 指定加密算法类型
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns an empty string when the MD5 algorithm is unavailable, so the sign sent is
            // then empty too.
            return "";
        }
        // 将需要加密的字符串中的每一个字符截成一个字节载入加密算法中，计算出摘要
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            // Each char is cast to a byte, which keeps only its low 8 bits. For ASCII text this
            // gives the same bytes as UTF-8.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md.digest(byteArray);
        // 创建一个StringBuffer保存加密后的字符
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // 与0xff做与运算，把负数字节转成无符号值

            int val = md5Bytes[i] & 0xff;

            // Pads one-digit values so each byte yields two hex digits. For example, 0x0A gives
            // val 10, then "a", padded to "0a". The 16 digest bytes therefore make a 32-character
            // lowercase string.
            if (val < 16) {

                hexValue.append("0");

            }
            hexValue.append(Integer.toHexString(val));
        }
        md5Str = hexValue.toString();
        return md5Str;
    }
}
