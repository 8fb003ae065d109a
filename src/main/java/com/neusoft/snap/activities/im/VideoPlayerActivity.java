/*
 * Shows a chat video across the full screen width, playing it from a local cache or downloading it
 * first when it is absent. onCreate sizes the view from a 360x480 reference ratio, then loadVideo
 * builds the cache path from the video_name extra. A cached file is measured from its metadata and
 * handed to the view; otherwise a worker thread downloads it and VideoHandler, on the main thread,
 * measures it, sets the source and starts it. needsSetup and the view's released state decide
 * whether onResume and the handler start or reopen playback. A tap, a playback error or an
 * unusable name closes the screen, and completion calls reOpen unless the activity is finishing.
 */
package com.neusoft.snap.activities.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SurfaceVideoView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.FileDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 视频播放页面
 * 
 */
public class VideoPlayerActivity extends NmafFragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SurfaceVideoView.OnPlayStateListener {
	/**
	 * These reference sizes set only the placeholder height used before the real video size is
	 * known. They are public static, so changing them affects every instance.
	 */
	public static int refWidth = 360;
	public static int refHeight = 480;
	private SurfaceVideoView videoView;
	private View loadingView;
	private View playStatusView;
	private String videoPath;
	private String videoDir;
	private String videoId;
	private String videoName;
	/**
	 * This stays true until VideoHandler has set up a downloaded video. The handler skips setup
	 * while it is false, and onPause sets it back to true when it pauses playback.
	 */
	private boolean needsSetup = true;
	/**
	 * The handler is created with the activity on the main thread, so download results posted from
	 * the worker thread are handled there.
	 */
	VideoHandler handler = new VideoHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_player);
		initViews();
		loadVideo();
	}

	/**
	 * 加载视频
	 */
	public void loadVideo() {
		// The screen is kept on for as long as this window is shown, not only while the video is
		// playing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		videoName = getIntent().getStringExtra("video_name");
		videoId = getIntent().getStringExtra("video_id");
		// Only a name that StringUtils.splitString breaks into exactly two parts on "." is
		// accepted. The first part names the cache subfolder under the video directory; any other
		// result closes the screen.
		String[] names = StringUtils.splitString(videoName, ".");
		if (names == null || names.length != 2) {
			finish();
			return;
		}
		videoDir = AppPaths.getVideoDir() + names[0] + "/"; // 文件存储目录
		videoPath = videoDir + videoName; // 视频文件本地地址
		if (StringUtils.isBlank(videoPath)) {
			finish();
			return;
		}
		if (!fileExists(videoPath)) { // 如果视频已存在，直接播放，否则加载视频
			downloadVideo(videoId, videoName);
		} else {
			// 在播放本地文件前，首先获取视频尺寸，经过对比决定视频播放高度
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			// Metadata is read before playback so the view height matches the video. Any failure,
			// such as a missing key making parseInt throw, is only logged and keeps the
			// placeholder height.
			try {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// From ICE_CREAM_SANDWICH on, the overload with an empty header map is used;
					// older versions take the path alone.
					retr.setDataSource(videoPath, new HashMap<String, String>());
				} else {
					retr.setDataSource(videoPath);
				}
				int videoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));// 获取视频的高
				int videoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));// 获取视频的宽
				int rotation = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)); // 获取视频的旋转角度
				int screenWidth = getScreenWidth(this);
				int realHeight = 0;
				// With a rotation of 90 or 270 the stored height is the displayed width. For example,
				// 1920x1080 at 90 on a 1080 px screen gives 1080 / (1080 / 1920) = 1920. Without
				// rotation it gives 1080 / (1920 / 1080) = 607.
				if (90 == rotation || 270 == rotation) {
					realHeight = (int) (screenWidth / (videoHeight / (videoWidth * 1.0F)));
				} else {
					realHeight = (int) (screenWidth / (videoWidth / (videoHeight * 1.0F)));
				}
				videoView.getLayoutParams().height = realHeight;
				videoView.requestLayout();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// release runs whether or not the read succeeded. It has its own catch, so a
					// release error does not stop the source being set below.
					retr.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The source is set even when sizing failed, so the cached file still plays at the
			// placeholder height. onPrepared then starts it.
			videoView.setVideoPath(videoPath);
		}
	}

	/**
	 * 页面控件初始化
	 */
	public void initViews() {
		videoView = (SurfaceVideoView) findViewById(R.id.videoview);
		// The placeholder height is width × 360 / 480. For example, a 1080 px screen gives 1080 /
		// (480 / 360) = 810.
		int realHeight = (int) (getScreenWidth(this) / (refHeight / (refWidth * 1.0F)));
		videoView.getLayoutParams().height = realHeight;
		videoView.requestLayout();
		playStatusView = findViewById(R.id.play_status);
		loadingView = findViewById(R.id.loading);
		// The activity handles every event from the view. The root's click listener makes a tap
		// outside the video close the screen as well.
		videoView.setOnPreparedListener(this);
		videoView.setOnPlayStateListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnClickListener(this);
		videoView.setOnInfoListener(this);
		videoView.setOnCompletionListener(this);
		findViewById(R.id.root).setOnClickListener(this);
	}

	/**
	 * 获取屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	public int getScreenWidth(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		// The full display width in pixels is used, so every computed height assumes the video
		// spans the whole width.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 文件是否存在
	 */
	public boolean fileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * 下载视频
	 */
	public void downloadVideo(String fileId, final String fileName) {
		// The URL is built on the calling thread; only the download itself runs on the new thread.
		final String fileUrl = ApiUrls.getFileDownloadUrl(fileId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This call blocks the worker thread. Its int result is sent as msg.what, and
				// VideoHandler treats only 0 as success.
				int result = FileDownloader.cacheOrDownload(fileUrl, videoDir, fileName);
				Message msgt = new Message();
				msgt.what = result;
				// The path is rebuilt from videoDir and the name, the same value loadVideo stored
				// in videoPath.
				msgt.obj = videoDir + fileName;
				handler.sendMessage(msgt);
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// This acts only while needsSetup is true. A released view is reopened instead of started.
		if (videoView != null && needsSetup) {
			// 重新加载播放源
			needsSetup = true;
			if (videoView.isReleased()) {
				videoView.reOpen();
			} else {
				videoView.start();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// needsSetup is set only when something was playing, so the next onResume restarts it even
		// after the handler had cleared the flag.
		if (videoView != null && videoView.isPlaying()) {
			// 暂停播放
			needsSetup = true;
			videoView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		// The view is released and nulled before super. VideoHandler checks for null, so a
		// download that finishes later does not touch a released view.
		if (videoView != null) {
			videoView.release();
			videoView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Volume follows the system level read at prepare time. Playback starts as soon as the
		// source is prepared, and the loading indicator is hidden.
		videoView.setVolume(SurfaceVideoView.getSystemVolume(this));
		videoView.start();
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys go to the view and still continue to the default handling below.
			videoView.handleVolumeKey(this, event);
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onStateChanged(boolean isPlaying) {
		// The play-status overlay is shown whenever playback is not running.
		playStatusView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (!isFinishing()) {
		}
		// Any playback error closes the screen. Returning false reports the error as unhandled to
		// MediaPlayer, and onCompletion's isFinishing guard prevents a reopen after that.
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:
		case R.id.videoview:
			finish(); // 点击视频返回
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The source is reopened when playback ends, unless the screen is closing.
		if (!isFinishing()) {
			videoView.reOpen();
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// The view's background is removed once the first frame renders. setBackground exists only
		// from JELLY_BEAN, hence the deprecated fallback.
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				videoView.setBackground(null);
			} else {
				videoView.setBackgroundDrawable(null);
			}
			break;
		// Playback pauses while the player buffers, and the matching BUFFERING_END case below
		// restarts it. Both are skipped once the activity is finishing.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (!isFinishing()) {
				videoView.pause();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (!isFinishing()) {
				videoView.start();
			}
			break;
		}

		// Returning false leaves every info event marked as not handled.
		return false;
	}

	// Handler，处理下载结果
	static class VideoHandler extends Handler {

		/**
		 * A weak reference lets the activity be collected while a download is still running; when
		 * the reference is cleared, the result is dropped.
		 */
		WeakReference<VideoPlayerActivity> ref;

		VideoHandler(VideoPlayerActivity context) {
			ref = new WeakReference<VideoPlayerActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			VideoPlayerActivity context = ref.get();
			// Non-zero results are ignored, so a failed download leaves the loading indicator
			// showing.
			if (context == null || msg.what != 0) { // 下载未成功不处理
				return;
			}
			String videoPath = (String) msg.obj;
			context.loadingView.setVisibility(View.GONE); // 视频加载完成，隐藏加载等待
			// Setup runs at most once per activity, because needsSetup is false after an earlier
			// message did it.
			if (context.videoView == null || !context.needsSetup) { // 如果界面被销毁或不需要设置，直接返回
				return;
			}
			// 在播放本地文件前，首先获取视频尺寸，经过对比决定视频播放高度
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			try {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// Metadata is read from the activity field that loadVideo set, while the
					// player below gets its path from the message.
					retr.setDataSource(context.videoPath, new HashMap<String, String>());
				} else {
					retr.setDataSource(context.videoPath);
				}
				int videoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));// 获取视频的高
				int videoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));// 获取视频的宽
				int rotation = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)); // 获取视频的旋转角度
				int screenWidth = context.getScreenWidth(context);
				int realHeight = 0;
				if (90 == rotation || 270 == rotation) {
					realHeight = (int) (screenWidth / (videoHeight / (videoWidth * 1.0F)));
				} else {
					realHeight = (int) (screenWidth / (videoWidth / (videoHeight * 1.0F)));
				}
				context.videoView.getLayoutParams().height = realHeight;
				context.videoView.requestLayout();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					retr.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			context.videoView.setVideoPath(videoPath);
			// The flag is cleared, so onResume leaves playback alone until onPause sets the flag
			// again.
			context.needsSetup = false;
			// A view that lifecycle calls have released is reopened; otherwise start is called
			// directly.
			if (context.videoView.isReleased()) {
				context.videoView.reOpen();
			} else {
				context.videoView.start();
			}
		}
	}
}
