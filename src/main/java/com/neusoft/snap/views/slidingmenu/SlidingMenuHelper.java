package com.neusoft.snap.views.slidingmenu;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Prepares what the side menu's screens need before they show avatars.
 */
public class SlidingMenuHelper {

    /**
     * Sets up the shared image loader with the default configuration unless the app already did.
     */
    public static void init(Activity activity) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
    }
}
