/*
 * Banner that shows a looping, auto-advancing row of images with a title and a row of dot
 * indicators. setData builds one dot per item and gives an ImagePagerAdapter to the
 * CycleViewPager, which adds the two copy pages and starts on page 1. A Handler runs
 * autoScrollTask 3 seconds after startAutoScroll. Touching the pager cancels the task, and lifting
 * the finger, or the pager coming to rest, schedules it again. PageSelectionListener keeps
 * currentPage and the highlighted dot in step with the real page shown.
 */
package com.neusoft.snap.views.bannerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 图片轮播栏
 */
public class ImageCycleView extends LinearLayout {

    private CycleViewPager viewPager = null;

    private ViewGroup indicatorContainer;

    private ImageView currentIndicator = null;

    /**
     * One dot per item, in item order; null until setData, which keeps the auto-scroll task from
     * running before then.
     */
    private ImageView[] indicators = null;

    /**
     * Pager position of the page shown, counted from 1 because position 0 is the copy of the last
     * page.
     */
    private int currentPage = 1;

    private DisplayImageOptions imageOptions;

    private ImagePagerAdapter pagerAdapter;

    private Context context;

    private Handler handler = new Handler();

    /**
     * Advances one page and does not post itself again; the next run is scheduled when the pager
     * comes to rest and PageSelectionListener calls startAutoScroll. Example with 3 items:
     * currentPage 3 becomes 4, equal to length + 1, so it is reset to 1 and the pager animates
     * back to page 1 instead of moving onto the copy page.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (indicators != null) {
                currentPage++;
                if (currentPage == indicators.length + 1) {
                    currentPage = 1;
                }
                viewPager.setCurrentItem(currentPage);
            }
        }
    };

    private float density;

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Read for scaling values from dp to pixels.
        density = this.context.getResources().getDisplayMetrics().density;

        LayoutInflater.from(context).inflate(R.layout.view_banner_content, this);

        viewPager = (CycleViewPager) findViewById(R.id.pager_banner);
        // CycleViewPager wraps this listener in its own forwarder, so looping still works.
        viewPager.setOnPageChangeListener(new PageSelectionListener());
        // Any touch action other than ACTION_UP stops auto-scroll so it cannot move the page under
        // the finger. Returning false lets the pager still handle the swipe.
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        startAutoScroll();
                        break;
                    default:
                        stopAutoScroll();
                        break;
                }
                return false;
            }
        });

        indicatorContainer = (ViewGroup) findViewById(R.id.viewGroup);
        // Given to the listener's displayImage for every page: a stub image while loading, memory
        // and disk caching, power-of-two downsampling and RGB_565 bitmaps.
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent).cacheInMemory().cacheOnDisc()
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Can be called again to replace the data, because the dots are cleared first and a new
     * adapter is set. An empty list gives no dots and an empty pager.
     */
    public void setData(ArrayList<ImageItem> infos, ImageCycleListener imageCycleListener) {
        indicatorContainer.removeAllViews();
        int imgsLen = infos.size();
        indicators = new ImageView[imgsLen];
        for (int i = 0; i < imgsLen; i++) {
            currentIndicator = new ImageView(context);
            int pointsize = (int) (20 * density + 0.5f);
            int margin = (int) (5 * density + 0.5f);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // These margins are plain pixels and are not scaled by density.
            lp.setMargins(3, 0, 3, 0);
            currentIndicator.setLayoutParams(lp);
            indicators[i] = currentIndicator;
            // The first dot starts highlighted to match the pager starting on the first real page.
            if (i == 0) {
                indicators[i].setBackgroundResource(R.drawable.icon_point_pre);
            } else {
                indicators[i].setBackgroundResource(R.drawable.icon_point);
            }
            indicatorContainer.addView(indicators[i]);
        }
        pagerAdapter = new ImagePagerAdapter(context, infos, imageCycleListener);
        viewPager.setAdapter(pagerAdapter);
        // Restarts the 3 second delay for the new data.
        startAutoScroll();
    }

    /**
     * Meant to be called when the host becomes visible or is paused, so the Handler does not
     * advance a banner that cannot be seen.
     */
    public void resume() {
        startAutoScroll();
    }

    public void pause() {
        stopAutoScroll();
    }

    /**
     * 轮播图片适配器
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<ImageItem> imgInfos = new ArrayList<ImageItem>();

        private Context context;

        private ImageCycleListener imageCycleListener;

        private ArrayList<ImageView> views;

        public ImagePagerAdapter(Context context, ArrayList<ImageItem> imgInfos, ImageCycleListener imageCycleListener) {
            this.context = context;
            this.imgInfos = imgInfos;
            this.imageCycleListener = imageCycleListener;
            views = new ArrayList<ImageView>();
        }

        @Override
        public int getCount() {
            return imgInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_banner_view, null);
            String imageUrl = imgInfos.get(position).getImageUrl();
            String title = imgInfos.get(position).getTitle();
            int resId = imgInfos.get(position).getResId();
            ImageView image = (ImageView) itemView.findViewById(R.id.banner_iv);
            TextView titleView = (TextView) itemView.findViewById(R.id.banner_tv);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the click listener the real index, not the pager position.
                    imageCycleListener.onImageClick(imgInfos.get(position), position, v);
                }
            });
            image.setTag(imageUrl);
            container.addView(itemView);
            // A blank URL falls back to the item's drawable resource. Otherwise loading is left to
            // the caller's displayImage.
            if (StringUtils.isBlank(imageUrl)) {
                image.setImageResource(resId);
            } else {
                imageCycleListener.displayImage(imageUrl, image, imageOptions);
            }
            titleView.setText(title);
            return itemView;
        }
    }

    /**
     * 轮播控件的监听事件
     */
    private final class PageSelectionListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Each time the pager settles, by swipe or by the task, the next automatic step is
                // scheduled again.
                startAutoScroll();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            // Copy pages are skipped: the forwarder jumps to the real page, and that jump calls
            // this again with a real index.
            if (index == 0 || index == indicators.length + 1) {
                return;
            }
            // Keeps auto-scroll going on from the page the user swiped to. Example: index 2 sets
            // currentPage to 2 and highlights dot 1.
            currentPage = index;
            int newIndex = index - 1;
            indicators[newIndex].setBackgroundResource(R.drawable.icon_point_pre);
            for (int i = 0; i < indicators.length; i++) {
                if (newIndex != i) {
                    indicators[i].setBackgroundResource(R.drawable.icon_point);
                }
            }
        }

    }

    /**
     * 异步加载图片的监听事件
     */
    public interface ImageCycleListener {
        /**
         * 加载图片资源(可自行使用图片加载框架)
         * 
         * @param url
         * @param imageView
         * @param option
         */
        void displayImage(String url, ImageView imageView, DisplayImageOptions option);

        /**
         * 单击图片事件监听器
         * 
         * @param imageContent
         * @param position
         * @param view
         */
        void onImageClick(ImageItem imageContent, int position, View view);
    }

    private void startAutoScroll() {
        // Removing first keeps at most one pending run, however often this is called.
        stopAutoScroll();
        handler.postDelayed(autoScrollTask, 3000);
    }

    private void stopAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }

}
