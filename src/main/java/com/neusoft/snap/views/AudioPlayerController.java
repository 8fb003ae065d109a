package com.neusoft.snap.views;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.utils.AppPreferences;

import java.io.File;
import java.util.List;

/**
 * 语音消息播放: the click listener of a voice message bubble. A click plays the message (the
 * downloaded file, else straight from the server) and a second click on the playing one stops it;
 * only one message plays at a time. The adapter is refreshed on start and stop, and it animates
 * the bubble whose message is {@link #currentBean} while {@link #playing}.
 */
public class AudioPlayerController implements View.OnClickListener {

    /**
     * Path of the voice download on the server, the same the chat adapters download from.
     */
    private static final String VOICE_DOWNLOAD_PATH = "mobile/file/voice/download";

    /**
     * The controller of the message playing now (or last played).
     */
    public static AudioPlayerController instance;
    public static MediaPlayer player;
    public static boolean playing = false;
    public static ReceivedMessageBodyBean currentBean;

    private final Context context;
    private final BaseAdapter adapter;
    private final ReceivedMessageBodyBean message;
    /**
     * Folder the chat adapter downloads this conversation's voice files to.
     */
    private final String voiceDir;
    /**
     * A security chat's voice burns after it was heard: its screen is told when playing ends.
     */
    private boolean securityChat;

    /**
     * For a chat whose voice files are downloaded to the app's download folder.
     *
     * @param targetId the chat's user or group id, the name of its download folder
     * @param messages the adapter's messages
     */
    public AudioPlayerController(Context context, BaseAdapter adapter, ReceivedMessageBodyBean message,
                                 ImageView voiceIcon, String targetId, List<ReceivedMessageBodyBean> messages) {
        this(context, adapter, message, voiceIcon,
                AppPaths.getDownloadDir() + File.separator + targetId + File.separator);
    }

    /**
     * For a security chat, whose voice files are kept under snap_im/&lt;conversationId&gt; on external
     * storage.
     */
    public AudioPlayerController(Context context, BaseAdapter adapter, ReceivedMessageBodyBean message,
                                 ImageView voiceIcon, String conversationId, boolean securityChat) {
        this(context, adapter, message, voiceIcon,
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/snap_im/"
                        + conversationId + File.separator);
        this.securityChat = securityChat;
    }

    private AudioPlayerController(Context context, BaseAdapter adapter, ReceivedMessageBodyBean message,
                                  ImageView voiceIcon, String voiceDir) {
        this.context = context;
        this.adapter = adapter;
        this.message = message;
        this.voiceDir = voiceDir;
    }

    @Override
    public void onClick(View v) {
        boolean wasThis = playing && currentBean != null && currentBean.equals(message);
        if (instance != null) {
            instance.stop();
        }
        if (!wasThis) {
            play();
        }
    }

    private void play() {
        ReceivedMessageFileBean file = message.getMessage() == null ? null : message.getMessage().getFmfb();
        if (file == null) {
            return;
        }
        File local = new File(voiceDir + file.getId() + "." + file.getExt());
        String source = local.exists() ? local.getAbsolutePath()
                : ApiUrls.getBaseUrl() + VOICE_DOWNLOAD_PATH + "?fileId=" + file.getId()
                + "&tenantId=" + AppPreferences.getInstance().getTenantId();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        instance = this;
        player = mediaPlayer;
        currentBean = message;
        playing = true;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(source);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (player == mp) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (player == mp) {
                        stop();
                    }
                    if (securityChat) {
                        context.sendBroadcast(new Intent("com.neusoft.snap.SEC_MESSAGE")
                                .putExtra("msg", "Sec_Audio_Played").putExtra("data", message));
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player == mp) {
                        stop();
                    }
                    return true;
                }
            });
            if (UserConfigManager.getInstance().getPersonalSetting().isModeVoicePlaySpaker()) {
                useSpeaker();
            } else {
                useEarpiece();
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            stop();
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops the playing message and lets the adapter show its bubble at rest.
     */
    public void stop() {
        MediaPlayer mediaPlayer = player;
        player = null;
        playing = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Not started yet: release below is enough.
            }
            mediaPlayer.release();
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays through the earpiece, e.g. while the phone is held to the ear.
     */
    public static void useEarpiece() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Plays through the loudspeaker.
     */
    public static void useSpeaker() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    private static AudioManager getAudioManager() {
        return instance == null ? null
                : (AudioManager) instance.context.getSystemService(Context.AUDIO_SERVICE);
    }
}
