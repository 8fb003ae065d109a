/*
 * Plays cached or downloaded voice messages through one shared player and moves the sound between
 * speaker and earpiece from the proximity sensor. play builds the cache path from the message,
 * then plays the file at once or downloads it first through FileDownloader on an AsyncTask.
 * startPlayback always stops the current playback first, and stopPlayback undoes the audio mode
 * and reports to the listener. Callers set the message and directory before play, and call release
 * to unregister the sensor and drop the singleton.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.snap.config.AppPaths;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProximityVoicePlayer implements SensorEventListener {

    /**
     * The shared player; release sets it back to null so a later getInstance builds a new one.
     */
    private static ProximityVoicePlayer instance = null;
    private ReceivedMessageFileBean voiceMessage;// 语音消息
    private String voiceDir;// 语音消息本地缓存目录
    private AudioManager audioManager;// 音量控制器
    private PlayListener listener;// 播放回调
    private MediaPlayer mediaPlayer;// 音频播放器
    private SensorManager sensorManager;// 传感器管理
    /**
     * Set only after MediaPlayer.start succeeds and cleared in stopPlayback; both stopPlayback and
     * the sensor handler check it.
     */
    private boolean playing;// 是否正在播放

    public interface PlayListener {

        void onDownloadStart();

        void onDownloadFinish();

        void onPlayStart();

        void onPlayStop();
    }

    /**
     * Set by play and read by startPlayback when playback actually begins. After a download that
     * is the path from the most recent play call.
     */
    private String filePath;// 语音文件路径

    private ProximityVoicePlayer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // 注册距离传感器事件监听
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static ProximityVoicePlayer getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls return the existing player
            // whatever context they pass.
            instance = new ProximityVoicePlayer(context);
        }
        return instance;
    }

    public void setPlayListener(PlayListener listener) {
        this.listener = listener;
    }

    public void setVoiceMessage(ReceivedMessageFileBean voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    public void setVoiceDir(String voiceDir) {
        this.voiceDir = voiceDir;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * 语音播放
     */
    public void play(Context context) {
        // Without a message set, play does nothing.
        if (voiceMessage != null) {
            // 语音文件本地缓存路径
            String voiceFileDir = AppPaths.getAudioCachePath() + voiceDir + File.separator;
            File file = new File(voiceFileDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Message id and extension, for example "42.amr", so each message maps to one cached
            // file.
            String fileName = voiceMessage.getId() + "." + voiceMessage.getExt();
            filePath = voiceFileDir + fileName;
            // 语音文件本地已缓存
            if (new File(filePath).exists()) {
                startPlayback();
            } else {
                if (NetworkUtils.isNetworkAvailable()) {
                    // 语音文件下载
                    String downloadUrl = ApiUrls.getVoiceDownloadUrl(voiceMessage.getId());
                    // Argument order must match cacheOrDownload: URL, directory, file name.
                    new VoiceDownloadTask(context).execute(downloadUrl, voiceFileDir, fileName);
                } else {
                    ToastUtils.showToast(context, context.getString(R.string.network_error));
                }
            }
        }
    }

    private class VoiceDownloadTask extends AsyncTask<String, Void, Integer> {

        private Context context;

        VoiceDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onDownloadStart();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the main thread; onPreExecute and onPostExecute run on the main thread,
            // where the listener and UI calls belong.
            return downloadVoice(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDownloadResult(result);
        }

        protected Integer downloadVoice(String... params) {
            return FileDownloader.cacheOrDownload(params[0], params[1], params[2]);
        }

        protected void onDownloadResult(Integer result) {
            // Both 1 (file was already there) and 0 (newly saved) lead to playback; only -1 or no
            // result shows the failure toast.
            if (result == null || result == -1) {
                ToastUtils.showToast(context, "语音下载失败");
            } else {
                if (listener != null) {
                    listener.onDownloadFinish();
                }
                startPlayback();
            }
        }
    }

    private void startPlayback() {
        // Stopping first keeps at most one MediaPlayer alive.
        stopPlayback();
        try {
            if (!TextUtils.isEmpty(filePath)) {
                // The listener is told before prepare(). An IOException from setDataSource or
                // prepare is logged, the player is released and the listener is told playback
                // stopped; playing is not set.
                if (listener != null) {
                    listener.onPlayStart();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Setting the flag after start means a failed prepare leaves playing false.
                playing = true;
                // Normal completion goes through stopPlayback, which releases the player, resets
                // the audio mode and reports onPlayStop.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayback();
                    }
                });
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (listener != null) {
                listener.onPlayStop();
            }
        }
    }

    /**
     * 语音播放停止
     */
    public void stopPlayback() {
        // Does nothing unless playing, so calling it twice, or before any playback, is harmless.
        if (isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // Puts back the normal mode that switchToEarpiece may have changed.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            playing = false;
            if (listener != null) {
                listener.onPlayStop();
            }
        }
    }

    /**
     * 释放语音资源
     */
    public void release() {
        stopPlayback();
        sensorManager.unregisterListener(this);
        // Clearing the singleton forces the next getInstance to build a new player and register
        // the sensor again.
        instance = null;
    }

    /**
     * 距离传感器变化时切换播放方式并重新播放
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Sensor events only matter during playback. The message restarts from the start on the
        // chosen output, because startPlayback builds a fresh player from filePath.
        if (isPlaying()) {
            stopPlayback();
            float[] its = event.values;
            if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) { // 距离为0时使用听筒，否则使用扬声器
                // Only an exact reading of zero counts as near and selects the earpiece; any other
                // distance selects the speaker.
                if (its[0] == 0.0) {
                    switchToEarpiece();
                } else {
                    switchToSpeaker();
                }
            }
            startPlayback();
        }
    }

    /**
     * 听筒播放
     */
    private void switchToEarpiece() {
        // The mode used for earpiece output depends on the OS level. On newer levels a hidden
        // AudioSystem method is also called by reflection, and its exceptions are only printed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            try {
                Class audioSystemClass = Class.forName("android.media.AudioSystem");
                Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
                setForceUse.invoke(null, 1, 1);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
        // Volume is raised to the maximum only when the speakerphone was on before the switch.
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0);
        }
    }

    /**
     * 扬声器播放
     */
    private void switchToSpeaker() {
        // After the mode change, speakerphone is checked again and turned back on with maximum
        // volume if it was dropped.
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
