/*
 * Shows one branch's details: the title comes from the brhName extra, and brankId is posted to the
 * branch endpoint as soon as the screen is created. A success code fills in the intro, phone and
 * address, loads the image and stores the coordinates. Only then are click handlers attached for
 * dialling, the map and "more", so taps made before a successful reply do nothing. A network
 * failure only shows a toast.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.utils.CommonUtils;
import com.neusoft.snap.utils.ApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支行详情页面
 */
public class PerfessionalBranchActivity extends NmafFragmentActivity {

    private TextView titleView;
    private TextView introView;// 机构介绍
    private TextView addressView;// 地址
    private TextView phoneView;
    private ImageView branchImage;
    private LinearLayout moreLayout;// 了解更多
    /**
     * 经纬度
     */
    Double longitude, latitude;
    /**
     * Prefix is CommonUtils.sessionKey, read once at field initialisation.
     */
    private String branchUrl = CommonUtils.sessionKey
            + "mobile/branch/pro_bank_info/getSingleBranch";

    /**
     * URL图片参数
     */
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_branch);
        initViews();
    }

    /**
     * 界面初始化
     */
    private void initViews() {

        // The right header button is hidden; the left one acts as system back.
        findViewById(R.id.pingan_head_right_lin).setVisibility(View.INVISIBLE);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        introView = (TextView) findViewById(R.id.pingan_activity_branch_introduce);
        addressView = (TextView) findViewById(R.id.pingan_activity_branch_address);
        phoneView = (TextView) findViewById(R.id.pingan_activity_branch_phone);
        branchImage = (ImageView) findViewById(R.id.pingan_activity_branch_img);

        moreLayout = (LinearLayout) findViewById(R.id.pingan_activity_branch_more);

        // 获取支行ID与导航栏标题
        String brankId = getIntent().getStringExtra("brankId");
        Log.e("brankId", brankId);
        String brhName = getIntent().getStringExtra("brhName");
        titleView = (TextView) findViewById(R.id.pingan_head_tittle);
        titleView.setText(brhName);
        loadBranchInfo(brankId);
    }

    /**
     * 向服务器端获取单个支行相关信息
     */
    private void loadBranchInfo(String brankId) {
        RequestParams params = new RequestParams();
        params.put("id", brankId);
        ApiClient.postWithTenant(branchUrl, params, new JsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject data) {
                super.onSuccess(statusCode, data);
                Log.e("单个支行返回", data.toString());
                try {
                    JSONObject object = new JSONObject(data.toString());
                    String state = object.getString("code");
                    if (CommonUtils.isZero(state)) {
                        // From here on, object is the nested "data" object. getString and
                        // getDouble throw JSONException when a key is missing, and the catch below
                        // only logs it. Example: if "brhImgPath" is absent, the intro, phone and
                        // address are already shown, but no image loads and no click handlers are
                        // attached.
                        object = object.getJSONObject("data");

                        introView.setText(object.getString("introduce"));
                        phoneView.setText(object.getString("phone"));
                        addressView.setText(object.getString("adress"));

                        String branchImagePath = object.getString("brhImgPath");
                        // This local branchUrl shadows the request URL field and is passed only to
                        // setupMoreClick.
                        String branchUrl = object.getString("brhUrl");

                        // 获取经纬度
                        longitude = object.getDouble("longitude");
                        // getDouble accepts a JSON number or a numeric string; the result is boxed
                        // into the Double fields.
                        latitude = object.getDouble("latitude");

                        // 加载支行图片
                        showBranchImage(branchImagePath);
                        // 了解更多点击事件
                        setupMoreClick(branchUrl);
                        // 电话点击事件
                        setupPhoneDial();
                        // 地图点击事件
                        setupMapClick(longitude, latitude);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示地图
     */
    private void setupMapClick(final Double longitude, final Double latitude) {
        // Sends longitude as "jingdu" and latitude as "weidu", plus the address text as it reads
        // at click time.
        findViewById(R.id.pingan_activity_branch_map)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("jingdu", longitude);
                        intent.putExtra("weidu", latitude);
                        intent.putExtra("address", addressView.getText().toString().trim());
                        intent.setClass(PerfessionalBranchActivity.this, MapActivity.class);
                        startActivity(intent);

                    }
                });

    }

    /**
     * 拨打电话
     */
    private void setupPhoneDial() {
        phoneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number is read from the view at click time. ACTION_DIAL opens the dialer
                // with the number filled in rather than placing the call.
                Uri uri = Uri.parse("tel:" + phoneView.getText().toString().trim()); // 号码
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }
        });

    }

    /**
     * 显示图片
     */
    private void showBranchImage(String branchImagePath) {
        // Shows pingan_branch_intr when the URL is empty or loading fails. The view is cleared
        // before loading, the image is cached on disc, decoded with in-sample scaling at
        // ARGB_8888, and faded in over 300 ms.
        branchImage.setVisibility(View.VISIBLE);

        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pingan_branch_intr)
                .showImageOnFail(R.drawable.pingan_branch_intr)
                .resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .build();
        imageLoader.displayImage(branchImagePath, branchImage, displayOptions,
                new SimpleImageLoadingListener() {});
    }


    /**
     * 了解更多点击事件
     */
    private void setupMoreClick(final String branchUrl) {
        moreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }
}
