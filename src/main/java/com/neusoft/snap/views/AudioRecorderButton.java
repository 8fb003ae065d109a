/*
 * A press-and-hold button that records a voice message of up to 60 seconds. A press switches the
 * button to recording state, and a long click starts the recorder for a target id read from the
 * hosting activity. The recorder's onRecordStarted callback then shows the dialog and starts a
 * background timer thread. That thread posts to the handler every 100 ms to refresh the volume
 * level and, from 50 seconds on, the countdown; at 60 seconds the take finishes automatically.
 * Release, an external finishRecording call or a cancel either discards the take or measures it
 * with MediaPlayer and reports it through RecordFinishListener, and resetState ends every cycle.
 */
package com.neusoft.snap.views;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.artnchina.njwl.R;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.SecurityChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.config.AppPaths;
import com.neusoft.snap.pingan.activity.ExpertActivity;
import com.neusoft.snap.utils.RecordDialog;
import com.neusoft.snap.utils.VoiceRecorder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AudioRecorderButton extends Button implements VoiceRecorder.RecordListener {
    /**
     * 是否正在录音
     */
    private boolean recording;
    /**
     * Button state: 1 normal, 2 recording, 3 finger moved out so that release cancels; updateState
     * keeps the background and dialog hint in line with it.
     */
    private int state = 1;
    /**
     * Recording limit in milliseconds; TIME * 1.0f / 1000 is 60 seconds, and the countdown starts
     * 10 seconds earlier, at 50.
     */
    private static final int TIME = 60000;
    private boolean recordStarted = false;
    private RecordDialog dialog;
    private String recordPath = AppPaths.getRecordDir();

    private VoiceRecorder recorder;

    /**
     * Written by the timer thread and read on the UI thread by the handler and the release logic,
     * hence volatile; resetState sets it back to 0.
     */
    private volatile double elapsedSeconds = 0.00;

    /**
     * Locale.US keeps the decimal separator a dot, so Double.parseDouble in the timer can read the
     * formatted value whatever the device locale.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("######0.0", new DecimalFormatSymbols(Locale.US));
    private MediaPlayer player;

    private RecordFinishListener finishListener;
    /**
     * Wall-clock time of the last ACTION_DOWN, static and so shared by all instances.
     */
    public static long touchDownTime;
    private String targetId = "";//目标id，用户或群组
    private String groupId = "";

    /**
     * 计时线程是否继续运行
     */
    private boolean running = true;
    /**
     * 当前计时线程
     */
    private volatile Thread timerThread;
    /**
     * 音频长度，单位：秒
     */
    private double duration = 0;
    /**
     * 聊天类型标记
     */
    private int flag = 0;

    /**
     * Ticks every 100 ms until running is cleared or it is no longer the current timer thread; the
     * loop only exits after its current sleep finishes.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // running is set true on ACTION_DOWN, and resetState both clears it and nulls
            // timerThread, so a new press never revives an old thread: the old one no longer
            // matches timerThread.
            while (running && Thread.currentThread() == timerThread) {
                try {
                    Thread.sleep(100);
                    // 0.1f is a float widened to double, so the sum drifts slightly (ten ticks
                    // give about 1.0000000149); the one-decimal rounding below hides this before
                    // the threshold test.
                    elapsedSeconds += 0.1f;
                    handler.sendEmptyMessage(273); // 音量变化
                    double time = Double.parseDouble(decimalFormat.format(elapsedSeconds));
                    // The threshold is 60 - 10 = 50, so from the tick at 50.0 seconds on, every
                    // tick also posts message 275.
                    if (time >= TIME * 1.0f / 1000 - 10) {
                        handler.sendEmptyMessage(275); // 倒计时
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles messages on the thread that created the button, so every dialog and view update
     * driven by the timer runs there: 272 start, 273 volume, 274 delayed dismiss after a too-short
     * hint, 275 countdown or limit.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 272: // 开始录音
                    dialog.show();
                    recordStarted = true;
                    //启动音量监测的task
                    timerThread = new Thread(timerTask);
                    timerThread.start();
                    break;
                case 273: // 音量变化
                    dialog.setVolumeLevel(recorder.getVolume(10));
                    break;
                case 274:
                    //音频过短则dismiss
                    dialog.dismiss();
                    break;
                case 275: // 倒计时
                    // At 60 seconds the take finishes automatically while the finger is still
                    // down; values from 50 up to 60 only update the countdown in the else branch.
                    if (elapsedSeconds >= TIME * 1.0f / 1000) {
                        //超过限时则自动完成录音
                        dialog.dismiss();
                        recorder.stop();
                        // The reset comes before the listener call, so the ACTION_UP that arrives
                        // later sees recording false and only resets instead of stopping or
                        // discarding again.
                        resetState();
                        if (finishListener != null) {
                            try {
                                player = new MediaPlayer();
                                player.setDataSource(recorder.getOutputPath());
                                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                player.prepare();
                                // getDuration is in milliseconds, e.g. 59870 becomes 59.87
                                // seconds; if the file cannot be opened, duration is 0, and on
                                // this path it is still reported because no length check follows.
                                duration = player.getDuration() / 1000.0;
                                if (player != null) {
                                    player.release();
                                    player = null;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                duration = 0;
                                if (player != null) {
                                    player.release();
                                    player = null;
                                }
                            }
                            finishListener.onRecordFinished(duration, recorder.getOutputPath());
                        }
                        // Clears the pressed look; one second later the button is made clickable
                        // and shown in normal state again.
                        setPressed(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setClickable(true);
                                updateState(1);
                            }
                        }, 1000);
                    } else {
                        dialog.showCountdown(elapsedSeconds);
                    }
                    break;
                default:

            }
            super.handleMessage(msg);
        }
    };
    /**
     * 0 selects the ordinary chat or group screen and any other value the expert screen; the long
     * click uses it to decide which activity the target id is read from.
     */
    private int from = 0;

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    /**
     * Registering this view as the recorder's listener is how onRecordStarted, and so message 272,
     * arrives after recorder.start.
     */
    public AudioRecorderButton(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        dialog = new RecordDialog(context);
        recorder = VoiceRecorder.getInstance(recordPath);
        recorder.setListener(this);

        //长按操作，开始录音
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The context must be the activity that matches flag and from, or the cast throws;
                // with flag 0 or any unlisted value no recording starts, so release only resets.
                switch (flag) {
                    case 1://聊天
                        if (from == 0) {
                            targetId = ((ChatActivity) context).targetId;//对方用户id
                        } else {
                            targetId = ((ExpertActivity) context).expertUserId;
                        }
                        recording = true;
                        recorder.start((Activity) context, targetId);
                        break;
                    case 2://群聊
                        if (from == 0) {
                            groupId = ((TalkGroupChatActivity) context).groupId;//群组id
                        } else {
                            groupId = ((ExpertActivity) context).expertUserId;
                        }
                        recording = true;
                        recorder.start((Activity) context, groupId);
                        break;
                    case 3://密信
                        targetId = ((SecurityChatActivity) context).targetUserId;//密信用户id
                        recording = true;
                        recorder.start((Activity) context, targetId);
                        break;
                }
                return false;
            }
        });
    }

    public void setAudioFinshRecoderListener(RecordFinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * 外部控制结束录制
     */
    public void finishRecording() {
        // Same branches as ACTION_UP, for callers outside the touch flow; if nothing is recording
        // it only resets.
        if (!recording) {
            resetState();
        } else if (state == 3) {
            dialog.dismiss();
            recorder.discard();
        } else if (!recordStarted || elapsedSeconds < 1) { //录音过短
            dialog.showTooShort();
            recorder.discard();
            handler.sendEmptyMessageDelayed(274, 500);
        } else if (state == 2 && elapsedSeconds < TIME * 1.0f / 1000) {
            dialog.dismiss();
            recorder.stop();
            if (finishListener != null) {
                try {
                    player = new MediaPlayer();
                    player.setDataSource(recorder.getOutputPath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    duration = player.getDuration() / 1000.0;
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    duration = 0;
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                }
                // The file's own length must exceed one second, so a take timed at 1.2 seconds
                // whose file reports 0.9 seconds is discarded as too short.
                if (duration > 1.0) {
                    finishListener.onRecordFinished(duration, recorder.getOutputPath());
                } else {
                    dialog.showTooShort();
                    recorder.discard();
                    handler.sendEmptyMessageDelayed(274, 500);
                }
            }
        }
        // Runs after every branch, stopping the timer thread and returning the button to its
        // normal state.
        resetState();
    }

    @Override
    public void onRecordStarted() {
        //录音启动事件
        handler.sendEmptyMessage(272);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                // Must be true before the long click starts the timer, otherwise the timer loop
                // would exit at once.
                running = true;
                updateState(2);
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement counts only once recording has started; leaving the bounds switches to
                // state 3, and moving back in switches to 2.
                if (recordStarted) {
                    if (isOutOfBounds(x, y)) {
                        updateState(3);
                    } else {
                        updateState(2);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // No recording began, or the 60-second limit already ended it, so there is nothing
                // to stop or discard.
                if (!recording) {
                    resetState();
                    return super.onTouchEvent(event);
                }
                // Released outside the bounds, so the take is discarded without being reported.
                if (state == 3) {
                    //取消录音
                    dialog.dismiss();
                    recorder.discard();
                } else if (!recordStarted || elapsedSeconds < 1) { //录音过短
                    dialog.showTooShort();
                    recorder.discard();
                    handler.sendEmptyMessageDelayed(274, 500);
                } else if (state == 2 && elapsedSeconds < TIME * 1.0f / 1000) {
                    dialog.dismiss();
                    recorder.stop();
                    if (finishListener != null) {
                        try {
                            player = new MediaPlayer();
                            player.setDataSource(recorder.getOutputPath());
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.prepare();
                            duration = player.getDuration() / 1000.0;
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            duration = 0;
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                        }
                        if (duration > 1.0) {
                            finishListener.onRecordFinished(duration, recorder.getOutputPath());
                        } else {
                            dialog.showTooShort();
                            recorder.discard();
                            handler.sendEmptyMessageDelayed(274, 500);
                        }
                    }
                }
                resetState();
                break;
            // The gesture was taken away from this view, so any recording in progress is
            // discarded.
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    dialog.dismiss();
                    recorder.discard();
                }
                resetState();
                break;
            default:

        }
        // Passing every event on to Button's own handling keeps press feedback and long-press
        // detection working, and the long press is what starts recording.
        return super.onTouchEvent(event);

    }

    /**
     * 取消并重置状态
     */
    private void resetState() {
        // Clearing running and nulling timerThread makes the timer thread exit after its current
        // sleep; elapsedSeconds is zeroed for the next take.
        recordStarted = false;
        recording = false;
        running = false;
        timerThread = null;
        updateState(1);
        elapsedSeconds = 0.00;
    }

    /**
     * 当手指移动出范围之类的
     */
    private boolean isOutOfBounds(int x, int y) {
        // Horizontal bounds are exact but vertical ones allow 50 px of slack; with a height of
        // 100, y = 140 is still inside and y = 151 is outside.
        return x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50;
    }

    /**
     * 更新按钮的状态
     *
     * @param state 按钮状态ID
     */
    private void updateState(int state) {
        // Acts only on a change, so the stream of ACTION_MOVE events does not reapply the
        // background and dialog hint each time.
        if (this.state != state) {
            this.state = state;
            switch (state) {
                case 1: // 普通
                    this.setBackgroundResource(R.drawable.btn_recoder_normal);
                    this.setText(R.string.str_recoder_normal);
                    break;
                case 2: // 录音
                    // Stops whatever AudioPlayerController is playing before recording begins.
                    if (AudioPlayerController.playing) {
                        AudioPlayerController.instance.stop();
                    }
                    this.setBackgroundResource(R.drawable.btn_recoding);
                    this.setText(R.string.str_recoder_recoding);
                    dialog.showCancelHint();
                    break;
                case 3: // 取消
                    this.setBackgroundResource(R.drawable.btn_recoding);
                    this.setText(R.string.str_recoder_recoding);
                    dialog.showReleaseToCancel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 音频完成录制事件
     */
    public interface RecordFinishListener {
        /**
         * duration is in seconds, as measured by MediaPlayer; filePath is the recorder's output
         * file.
         */
        void onRecordFinished(double duration, String filePath);
    }

    /**
     * 设置聊天的标记 1:普通聊天 2：群聊 3：密信
     *
     * @param flag 1:普通聊天 2：群聊 3：密信
     */
    public void setFlag(int flag) {
        // Read on each long click, so it must be set before the user presses the button.
        this.flag = flag;

    }

    /**
     * 设置从哪进来的聊天：0 是普通聊天界面，其他值是专家界面
     *
     * @param from 0 是普通聊天界面，其他值是专家界面
     */
    public void setFrom(int from) {
        // Also read on each long click, together with flag, to pick the activity cast.
        this.from = from;
    }


}
