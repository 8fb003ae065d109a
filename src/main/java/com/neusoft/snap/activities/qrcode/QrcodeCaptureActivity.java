/*
 * Shows a camera preview, decodes barcodes through a CaptureActivityHandler and returns the
 * decoded text to the caller. The camera is opened only once the preview surface exists: onResume
 * opens it at once if hasSurface is already set, and otherwise registers this class as the surface
 * callback so surfaceCreated opens it. onPause stops the handler and closes the camera, so every
 * resume reopens both. handleDecodeResult beeps, vibrates, stores the text under "result" and
 * finishes.
 */
package com.neusoft.snap.activities.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.qrcode.camera.CameraManager;
import com.neusoft.snap.qrcode.decoding.CaptureActivityHandler;
import com.neusoft.snap.qrcode.decoding.InactivityTimer;
import com.neusoft.snap.qrcode.view.ViewfinderView;
import com.neusoft.snap.utils.PermissionUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * 扫描二维码/一维码界面，扫描成功后将结果返回给调用方
 */
public class QrcodeCaptureActivity extends NmafFragmentActivity implements SurfaceHolder.Callback {

	/**
	 * Null until initCamera opens the camera and set back to null in onPause; getHandler returns
	 * it as is.
	 */
	private CaptureActivityHandler captureHandler;
	
	private ViewfinderView viewfinderView;
	
	// 当前界面的SurfaceHolder是否已经创建SurfaceView
	private boolean hasSurface;

	// 存放支持的一维码编码格式
	private Vector<BarcodeFormat> decodeFormats; 
	
	// 编码类型
	private String characterSet; 
	
	/**
	 * Told of activity on each decode and shut down in onDestroy.
	 */
	private InactivityTimer inactivityTimer;
	
	/**
	 * Stays null when the beep is off or the sound failed to load, so playback checks it first.
	 */
	private MediaPlayer mediaPlayer;
	
	// 是否播放音频
	private boolean playBeep;
	
	// 是否开启振动
	private boolean vibrate; 

    SnapTitleBar titleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode_capture);

        titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the title bar returns an explicit cancel.
                getActivity().setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

		// 初始化 CameraManager
		CameraManager.init(getApplication()); 
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		
		// 当前界面的SurfaceHolder没有已经创建SurfaceView
		hasSurface = false;
		
		// 初始化 InactivityTimer
		inactivityTimer = new InactivityTimer(this);
		PermissionUtils.lastClickTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		
		// The surface can outlive a pause, in which case the camera opens now; otherwise opening
		// waits for surfaceCreated.
		if (hasSurface) {
			// 当前界面的SurfaceHolder已经创建SurfaceView
			initCamera(surfaceHolder);
		} else {
			// 给SurfaceHolder添加回调
			surfaceHolder.addCallback(this);
			// Push buffers are needed for camera preview on older platform versions; newer ones
			// set the type themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		decodeFormats = null; 
		
		characterSet = null; 
		
		// 是否播放音频
		playBeep = true;
		
		// 获得音频管理
		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
		// Beeps only in normal ringer mode; silent or vibrate mode leaves playBeep false, so
		// initBeepSound creates no player.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		
		// 初始化 mediaPlayer
		initBeepSound(); 
		
		// 是否开启振动
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Quit and clear the handler so initCamera builds a fresh one after the next resume.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		// The camera is released on each pause and reopened by onResume or surfaceCreated.
		CameraManager.get().closeCamera();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * 扫描二维码/一维码成功后的回调
	 *
	 * @param rawResult
	 *            返回的编码结果
	 * @param bitmap
	 *            bitmap对象，可以用来截取二维码图片
	 */
	public void handleDecodeResult(Result rawResult, Bitmap bitmap) {
		inactivityTimer.onActivity();
		
		// 播放音频和振动效果
		playBeepAndVibrate(); 
		String resultString = rawResult.getText();
		// Empty text shows a toast and finishes without a result, so the caller sees
		// RESULT_CANCELED.
		if (resultString.equals("")) {
			Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT).show();
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			// The caller reads the decoded text from the extras under the key "result".
			QrcodeCaptureActivity.this.setResult(RESULT_OK, resultIntent);
		}
		finish();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// 打开Camera硬件设备
			CameraManager.get().openCamera(surfaceHolder); 
			
		} catch (IOException ioe) {
			// An IOException returns before any handler is created.
			return;
		} catch (RuntimeException e) {
			// 摄像头被禁用
			PermissionUtils.showQrCodePermissionDialog(this, new PermissionUtils.PermissionCallback() {

				@Override
				public void onDenied() {
					QrcodeCaptureActivity.this.finish();
				}
			});
			return;
		}
		
		// Keeps a single handler if both onResume and surfaceCreated reach here.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(QrcodeCaptureActivity.this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice from repeated callbacks.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume wait for a new surface before opening the camera.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private void initBeepSound() {
		// Runs on every resume but creates the player only once, reusing it afterwards.
		if (playBeep && mediaPlayer == null) {
			// 对于播放媒体时，如果不调用setVolumeControlStream()来
			// 控制好音量，那么音量按键可能会不起作用
			setVolumeControlStream(AudioManager.STREAM_MUSIC); 
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener); 
			
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				// 设置 MediaPlayer的音源
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The descriptor can be closed once setDataSource has taken it.
				file.close();
				// Plays at one tenth of full volume on both channels.
				mediaPlayer.setVolume(0.1f, 0.1f);
				// 准备播放音频(同步)
				mediaPlayer.prepare(); 
			} catch (IOException e) {
				// A load failure leaves the player null, which silences the beep in
				// playBeepAndVibrate.
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Rewinding after each play lets the next start play from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// 再次播放
			mediaPlayer.seekTo(0); 
		}
	};
	
	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds.
			vibrator.vibrate(200L);
		}
	}
}
