/*
 * Displays one image from the "imageUrl" extra in a zoomable view; tapping the image closes the
 * activity. onCreate initialises the ImageLoader with a one-thread LIFO setup and a weak memory
 * cache. loadImage then shows a progress overlay while loading. When the "ttl" extra is positive,
 * the window is marked secure. Once the image has loaded, FinishHandler closes the activity after
 * ttl milliseconds.
 */
package com.neusoft.snap.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

public class ImageShowActivity extends NmafFragmentActivity {
    private TouchImageView imageView;
    private DisplayImageOptions displayOptions;
    private RelativeLayout progressBar;
    private String imageUrl = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created with the activity so the load callback can post the delayed finish; it holds the
     * activity only weakly.
     */
    private FinishHandler handler = new FinishHandler(this);
    /**
     * Display lifetime in milliseconds; 0 (extra absent) or less means the image stays until
     * tapped.
     */
    private long ttl ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshow_layout);
        imageView = (TouchImageView) findViewById(R.id.myImage);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ImageShowActivity.this.finish();
            System.gc();
            }
        });

        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("imageUrl");
        ttl = intent.getLongExtra("ttl",0);
        if (ttl > 0) {
            // FLAG_SECURE blocks screenshots and keeps the content off non-secure displays while
            // the timed image is shown.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Empty or failed URIs fall back to the snap_pop drawable. RGB_565 halves bitmap memory
        // compared with ARGB_8888, and EXACTLY scales the image down to the view size.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(0).showImageForEmptyUri(R.drawable.snap_pop).showImageOnFail(R.drawable.snap_pop)
                .cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // 初始化配置
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .threadPoolSize(1)
                .threadPriority(3)
                .tasksProcessingOrder(
                        QueueProcessingType.LIFO)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).defaultDisplayImageOptions(displayOptions)
                .build();
        // The configuration gives one low-priority loader thread that takes the newest request
        // first.
        imageLoader.init(config);
        // resume() undoes any earlier pause of the loader so this request is not held back.
        imageLoader.resume();
        loadImage(imageUrl, imageView);
    }

    /**
     * 加载图片
     * @param imageUrl 图片路径
     * @param imageView 图片展示view
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        imageLoader.displayImage(imageUrl, imageView,displayOptions,new SimpleImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Toast.makeText(ImageShowActivity.this, R.string.get_imageinfo_failed , Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                System.gc();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                super.onLoadingComplete(imageUri, view, loadedImage);
                progressBar.setVisibility(View.GONE);
                // The countdown starts only after a successful load, so a failed load never
                // triggers the timed finish.
                if (ttl > 0) {
                    Message message = new Message();
                    // what = 1 is the only code handleMessage acts on.
                    message.what = 1;
                    handler.sendMessageDelayed(message,ttl);
                }
            }
        });
    }

    static class FinishHandler extends Handler {

        /**
         * The weak reference lets the activity be collected if it is destroyed before the delayed
         * message fires; handleMessage then does nothing.
         */
        WeakReference<ImageShowActivity> activityRef;

        FinishHandler(ImageShowActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ImageShowActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case 1:{
                    activity.finish();
                }
                break;
            }
        }

    }
}
