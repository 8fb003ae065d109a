package com.neusoft.libuicustom;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * SurfaceView that plays one local video file with a MediaPlayer. The player opens once both the
 * path and the surface are there, and is released when the surface goes (e.g. when the page goes
 * to the background); reOpen prepares the same file again.
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Told true when playback starts and false when it pauses, completes or is released.
	 */
	public interface OnPlayStateListener
	{
		void onStateChanged(boolean isPlaying);
	}

	private MediaPlayer						player;
	private String							videoPath;
	private boolean							prepared;
	private float							volume	=	1.0f;
	private MediaPlayer.OnPreparedListener	preparedListener;
	private MediaPlayer.OnCompletionListener	completionListener;
	private MediaPlayer.OnErrorListener		errorListener;
	private MediaPlayer.OnInfoListener		infoListener;
	private OnPlayStateListener				playStateListener;

	public SurfaceVideoView(Context context)
	{
		this(context, null);
	}

	public SurfaceVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setVideoPath(String path)
	{
		this.videoPath	=	path;
		openVideo();
	}

	/**
	 * Prepares the current file again; onPrepared follows as on the first open.
	 */
	public void reOpen()
	{
		openVideo();
	}

	private void openVideo()
	{
		if (videoPath == null || getHolder().getSurface() == null || !getHolder().getSurface().isValid())
			return;
		release();
		player	=	new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(errorListener);
		player.setOnInfoListener(infoListener);
		try
		{
			player.setDataSource(videoPath);
			player.setDisplay(getHolder());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();
		} catch (IOException e)
		{
			e.printStackTrace();
			if (errorListener != null)
				errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared	=	true;
		mp.setVolume(volume, volume);
		if (preparedListener != null)
			preparedListener.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		notifyState(false);
		if (completionListener != null)
			completionListener.onCompletion(mp);
	}

	/**
	 * Does nothing until the player is prepared.
	 */
	public void start()
	{
		if (player != null && prepared)
		{
			player.start();
			notifyState(true);
		}
	}

	public void pause()
	{
		if (isPlaying())
		{
			player.pause();
			notifyState(false);
		}
	}

	public boolean isPlaying()
	{
		return player != null && prepared && player.isPlaying();
	}

	public boolean isReleased()
	{
		return player == null;
	}

	public void release()
	{
		if (player != null)
		{
			player.release();
			player	=	null;
			prepared	=	false;
			notifyState(false);
		}
	}

	/**
	 * 0 (silent) to 1 (full); kept for the next open as well.
	 */
	public void setVolume(float volume)
	{
		this.volume	=	volume;
		if (player != null && prepared)
			player.setVolume(volume, volume);
	}

	/**
	 * The media stream's volume as a fraction of its maximum, e.g. 5 of 15 gives 0.33.
	 */
	public static float getSystemVolume(Context context)
	{
		AudioManager	audio	=	(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int		max	=	audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return max > 0 ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max : 0;
	}

	/**
	 * For a volume key the page passes on to the system: when the key comes up, after the system
	 * has changed the media volume, the player follows it.
	 */
	public void handleVolumeKey(Activity activity, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_UP)
			setVolume(getSystemVolume(activity));
	}

	private void notifyState(boolean isPlaying)
	{
		if (playStateListener != null)
			playStateListener.onStateChanged(isPlaying);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		this.preparedListener	=	listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		this.completionListener	=	listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		this.errorListener	=	listener;
		if (player != null)
			player.setOnErrorListener(listener);
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
	{
		this.infoListener	=	listener;
		if (player != null)
			player.setOnInfoListener(listener);
	}

	public void setOnPlayStateListener(OnPlayStateListener listener)
	{
		this.playStateListener	=	listener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		openVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		release();
	}
}
