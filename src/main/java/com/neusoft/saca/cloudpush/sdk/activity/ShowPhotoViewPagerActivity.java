/*
 * Shows one large image in a swipeable pager. onCreate reads a local path and a remote path from
 * the intent extras. When the local file exists, a bitmap already held by ImageCache goes straight
 * into the adapter; otherwise a LoadLocalBigImgTask is started with the adapter and progress bar.
 * When the file does not exist and a remote path is given, a FileDownloadTask is started instead.
 * The pager's locked state is saved to the instance bundle and read back on re-creation, and back
 * press returns RESULT_OK only when isDownloaded is true.
 */
package com.neusoft.saca.cloudpush.sdk.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.neusoft.saca.cloudpush.sdk.task.FileDownloadTask;
import com.neusoft.saca.cloudpush.sdk.task.LoadLocalBigImgTask;
import com.neusoft.saca.cloudpush.sdk.util.ImageCache;
import com.neusoft.saca.cloudpush.sdk.util.MResource;
import com.neusoft.libuicustom.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowPhotoViewPagerActivity extends BaseActivity {
    private static final String TAG = "ShowPhotoViewPagerActivity";
    private static final String ISLOCKED_ARG = "isLocked";
    private ProgressBar progressBar;
    private ViewPager mViewPager;
    private PhotoPagerAdapter pagerAdapter;
    private boolean isDownloaded;
    private MenuItem menuLockItem;

    /**
     * 展示大图片
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through MResource. The view_pager
        // view must be a HackyViewPager, since it is cast to one here and in onSaveInstanceState.
        setContentView(MResource.getIdByName(getApplication(),
                "layout", "activity_photoview_pager"));
        mViewPager = (HackyViewPager) findViewById(MResource.getIdByName(
                getApplication(), "id", "view_pager"));
        progressBar = (ProgressBar) findViewById(MResource.getIdByName(
                getApplication(), "id", "pb_load_local"));
        // getExtras() is null when the intent carries no extras, so the launching intent must have
        // some; either key may still be missing and read as null.
        String localFilePath = getIntent().getExtras().getString("localfile");
        String remotePath = getIntent().getExtras().getString("remotepath");

        pagerAdapter = new PhotoPagerAdapter();
        // The local file wins: the remote path is used only when the local path is null or names
        // no existing file.
        if (localFilePath != null && new File(localFilePath).exists()) {
            System.err.println("showbigimage file exists. directly show it");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Bitmap bitmap = ImageCache.getInstance().get(localFilePath);
            if (bitmap == null) {
                LoadLocalBigImgTask task = new LoadLocalBigImgTask(
                        ShowPhotoViewPagerActivity.this, localFilePath,
                        pagerAdapter, progressBar, 640,
                        960);
                // Above API 10, execute() runs AsyncTasks one at a time, so the thread pool
                // executor lets this load run alongside other tasks; older versions already run
                // them in parallel with execute().
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Void[0]);
                } else {
                    task.execute();
                }
            } else {
                pagerAdapter.addBitmap(bitmap);
            }
        } else {
            if (remotePath != null) {
                // localFilePath may be null in this branch and is passed to the task as given.
                FileDownloadTask task = new FileDownloadTask(
                        getApplicationContext(), null, remotePath,
                        localFilePath);
                task.execute();
            }
        }
        mViewPager.setAdapter(pagerAdapter);
        // Lock state is restored only when the activity is re-created, and it defaults to unlocked
        // if the key is absent.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG,
                    false);
            ((HackyViewPager) mViewPager).setLocked(isLocked);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ISLOCKED_ARG,
                ((HackyViewPager) mViewPager).isLocked());
    }

    @Override
    public void onBackPressed() {
        if (isDownloaded) {
            setResult(RESULT_OK);
        }
        finish();
    }

    public static class PhotoPagerAdapter extends PagerAdapter {
        private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        @Override
        public int getCount() {
            return bitmaps.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Each call appends, so bitmaps keep insertion order and getCount grows by one;
         * notifyDataSetChanged lets the pager pick up images added after setAdapter.
         */
        public void addBitmap(Bitmap bitmap) {
            this.bitmaps.add(bitmap);
            notifyDataSetChanged();
        }
    }
}
