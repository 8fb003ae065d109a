/*
 * Shows a startup advert after login, then moves on to the main tab. onCreate requests the advert
 * record; code zero with valid data loads the image, any other code or a JSON error opens the main
 * tab at once. When the image has loaded, a Timer waits the advert's load time and then opens the
 * main tab; if the image fails, the main tab opens immediately. If the request itself fails, the
 * IM session is logged out, the local contact and group data is wiped and the user is sent back to
 * login. The timer and task fields are shared by showAdvert, startMainTab and onDestroy, which
 * cancel them.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.nmaf.im.ImCallback;
import com.neusoft.nmaf.im.ImSessionManager;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactDao;
import com.neusoft.snap.db.dao.GroupDao;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertActivity extends NmafFragmentActivity{
    private CircleImageView advertImage;
    private TimerTask timerTask;
    private Timer timer;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Built once when the activity is constructed, from CommonUtils.sessionKey followed by the
     * advert endpoint path.
     */
    String adInfoUrl = CommonUtils.sessionKey + "AdInfo/adInfo/getMaxUpdTimeAdInfo";


    //Im专用对象
    private GroupDao groupDao;
    /**
     * Both DAOs are used only on the logout path, to empty the local group and contact tables.
     */
    private ContactDao contactDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_advert);
        groupDao = new GroupDao(getActivity());
        contactDao = new ContactDao(getActivity());
        advertImage = (CircleImageView) findViewById(R.id.advert);
        requestAdInfo();

    }

    /**
     * 请求广告图
     */
    private void requestAdInfo(){
        RequestParams params = new RequestParams();
        ApiClient.postWithTenant(adInfoUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    Log.e("广告的数据",response.toString());
                    // Only code zero leads to the advert. Any other code, or a JSONException,
                    // goes straight to the main tab.
                    if (CommonUtils.isZero(response.getString("code"))) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject adinfo = data.getJSONObject("adinfo");
                        int loadTime = adinfo.getInt("adLoadTime");
                        // The server gives the display time in seconds; multiplying by 1000L
                        // yields milliseconds as a long, e.g. 5 becomes 5000.
                        long adLoadTime = loadTime * 1000L;
                        String adPath = adinfo.getString("adPath");
                        showAdvert(adLoadTime,adPath);
                    } else {
                        startMainTab();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    startMainTab();
                }

            }

            @Override
            public void onFailure(Throwable arg0,String reason) {
                // On a request failure a toast is shown, logout is started and this screen
                // finishes straight away; the logout callback then runs finishStartup afterwards.
                Toast.makeText(getApplicationContext(), "获取角色信息失败,请重新登录", Toast.LENGTH_SHORT).show();
                connectIm();
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                finish();
                super.onFailure(arg0,reason);
            }

        });
    }

    /**
     * 显示广告图
     * @param loadTime 广告图显示时长(毫秒)
     * @param adPath  广告图路径
     */

    public void showAdvert(final long loadTime,String adPath){
        advertImage.setVisibility(View.VISIBLE);
        imageLoader = ImageLoader.getInstance();
        // An empty URI or a failed load shows start_page_bg instead; images are cached on disc and
        // faded in over 300 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.start_page_bg)
                .showImageOnFail(R.drawable.start_page_bg)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片的解码类型
                .bitmapConfig(Bitmap.Config.ARGB_8888) // 设置图片的解码类型
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))  // 淡入
                .build();
        imageLoader.displayImage(adPath,advertImage,displayOptions,new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The countdown starts only once the image is displayed, so load time counts from
                // display rather than from the request.
                timer =new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own background thread, not the UI thread.
                        startMainTab();
                    }
                };
                timer.schedule(timerTask,loadTime);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // A failed image load skips the advert and opens the main tab with no delay.
                startMainTab();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A pending advert timer must not open the main tab once this screen is gone.
        if (timer!=null){
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void startMainTab(){
        // The task and timer are cancelled and cleared first, so a pending countdown cannot open
        // the main tab a second time.
        if(timerTask!=null){
            timerTask.cancel();
            timerTask =null;
        }
        if (timer!=null){
            timer.cancel();
            timer = null;
        }
        // The activity finishes after starting the main tab, so the advert does not stay in the
        // back stack.
        Intent intent=new Intent(this, MainTabActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
        finish();
    }

    /**
     * 退出登录
     */
    private void connectIm() {
        //显示loading
        showLoading();
        // Success and failure of the logout both lead to finishStartup, so local cleanup happens
        // either way.
        ImSessionManager.getInstance().logout(new ImCallback() {
            @Override
            public void onSuccess(Object result) {
                finishStartup();
            }

            @Override
            public void onFailure(int code, String reason) {
                finishStartup();
            }
        });
    }

    /**
     * 退出后做的事
     */
    private void finishStartup() {
        hideLoading();

        //IM group表加标记
        SharedPreferences sharedp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedp.edit();
        editor.putBoolean("group", true);
        editor.putBoolean("first", true);
        editor.putBoolean("dept",true);
        editor.commit();
    	/*
    	 * 清空im的一些属性
    	 */
        ImSessionManager.getInstance().releaseSession();
        groupDao.clearGroups();
        contactDao.clearContacts();
        //清空库
        SnapDBManager.getInstance(SnapApplication.getInstance()).release();

        // Every open activity is finished before the helper sends the user back to the login flow.
        ActivityStack.getInstance().finishAll(this, true);
        ContactHelper.logoutToLogin(getActivity());
    }
}
