/*
 * Sets up process-wide state when the application starts. It stores the application object in a
 * static field for global access, then configures the shared Universal Image Loader with a memory
 * cache sized from the device's memory class and a 200 MB LRU disk cache. The binding must come
 * first because initImageLoader reads getInstance for the cache directory and the downloader. It
 * also hands out the activity stack lazily and keeps a plain activity counter that other code sets
 * and reads.
 */
package com.neusoft.nmaf.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.neusoft.nmaf.common.ActivityStack;
import com.neusoft.snap.utils.ContextImageDownloader;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class NMafApplication extends Application {

    private static NMafApplication instance;

    private ActivityStack commonHelper;
    /**
     * Public and unsynchronized; nothing here counts activities, the value only changes through
     * setActivityCount or direct writes.
     */
    public int activityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        bindInstance();

        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        int memoryCache = 2 * 1024 * 1024;
        // The fallback is 2 MB; from Eclair on, one eighth of the per-app memory class is used
        // instead, with integer division applied first, so a memory class of 60 gives 60 / 8 = 7,
        // that is 7 MB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am.getMemoryClass();
            memoryCache = memoryClass / 8 * 1024 * 1024;
        }
        // The directory is resolved against the application instance, not the passed context, so
        // getInstance must already be bound when this runs.
        File cacheDir = StorageUtils.getOwnCacheDirectory(NMafApplication.getInstance(), "snap_im/imageCache");
        // LIFO loads the most recently requested images first; denyCacheImageMultipleSizesInMemory
        // keeps one decoded size per image; WeakMemoryCache lets the garbage collector reclaim
        // bitmaps under pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
                .memoryCacheSize(memoryCache).denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new ContextImageDownloader(NMafApplication.getInstance())).diskCache(createDiskCache(cacheDir, 200L * 1024 * 1024))
                .diskCacheSize(200 * 1024 * 1024).build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    private static DiskCache createDiskCache(File cacheDir, long maxSize) {
        try {
            // Files are named by the hash code of the image URI, and least recently used entries
            // are evicted once maxSize is exceeded.
            return new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), maxSize);
        } catch (IOException e) {
            // Null lets the builder create its default cache limited by diskCacheSize.
            return null;
        }
    }

    private void bindInstance() {
        instance = this;
    }

    public static NMafApplication getInstance() {
        return instance;
    }

    public ActivityStack getCommonHelper() {
        // Fetched from the ActivityStack singleton on the first call and reused from the field
        // afterwards.
        if (commonHelper == null) {
            commonHelper = ActivityStack.getInstance();
        }
        return commonHelper;
    }

    public int getActivityCount(){
        return activityCount;
    }

    public void setActivityCount(int count){
        this.activityCount = count;
    }
}
