/*
 * Drives the recording overlay for voice messages: a dialog with a volume image, a centre icon and
 * a hint line. show builds the dialog and looks up its views. Each later update runs only while
 * that dialog is showing, and dismiss drops the dialog so updates are ignored until the next show.
 */
package com.neusoft.snap.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;

public class RecordDialog {
    private Context context;// 上下文
    private Dialog dialog;// 对话框
    private ImageView voiceImage;// 音量
    private ImageView centerImage;// 中间图标
    private TextView flagText;// 操作提示

    public RecordDialog(Context context) {
        this.context = context;
    }

    // 显示对话框
    public void show() {
        // A new dialog is built on every show; its child views are looked up only after
        // setContentView.
        dialog = new Dialog(context, R.style.Theme_AudioDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_recorder, null);
        dialog.setContentView(view);
        voiceImage = (ImageView) dialog.findViewById(R.id.iv_voice);
        centerImage = (ImageView) dialog.findViewById(R.id.iv_center);
        flagText = (TextView) dialog.findViewById(R.id.tv_dialog_flag);
        dialog.show();
    }

    // 滑动取消提示
    public void showCancelHint() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setVisibility(View.VISIBLE);
            centerImage.setVisibility(View.VISIBLE);
            flagText.setVisibility(View.VISIBLE);
            // Restores the recording state: all three views are visible again and the volume image
            // is reset to the first level.
            voiceImage.setImageResource(R.drawable.voice1);
            centerImage.setImageResource(R.drawable.record_icon);
            flagText.setText("手指滑动取消");
        }
    }

    // 放手取消提示
    public void showReleaseToCancel() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setVisibility(View.INVISIBLE);
            centerImage.setVisibility(View.VISIBLE);
            flagText.setVisibility(View.VISIBLE);
            // The volume image is hidden while the cancel icon is shown; showCancelHint makes it
            // visible again.
            centerImage.setImageResource(R.drawable.record_cancel_icon);
            flagText.setText("手指松开，取消发送");
        }
    }

    // 时间过短提示
    public void showTooShort() {
        if (dialog != null && dialog.isShowing()) {
            voiceImage.setVisibility(View.INVISIBLE);
            centerImage.setVisibility(View.VISIBLE);
            flagText.setVisibility(View.VISIBLE);
            centerImage.setImageResource(R.drawable.record_short_icon);
            flagText.setText("录音时间过短");
        }
    }

    // 关闭对话框
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Nulling the dialog makes every later update a no-op until show is called again.
            dialog = null;
        }
    }

    // 显示音量等级
    public void setVolumeLevel(int level) {
        if (dialog != null && dialog.isShowing()) {
            // The drawable is found by name, so level 3 loads "voice3". getIdentifier returns 0
            // when no drawable of that name exists.
            int resId = context.getResources().getIdentifier("voice" + level, "drawable", context.getPackageName());
            voiceImage.setImageResource(resId);
        }
    }

    // 显示录音倒计时
    public void showCountdown(double recLen) {
        // The countdown starts at 50. For recLen 53.7, (int)(3.7) is 3 and "chat_time7" is shown;
        // 50 gives "chat_time10" and 60 gives "chat_time0". Below 50 nothing changes.
        if (recLen >= 50) {
            if (dialog != null && dialog.isShowing()) {
                int resId = context.getResources().getIdentifier("chat_time" + (10 - (int) (recLen - 50)), "drawable", context.getPackageName());
                centerImage.setImageResource(resId);
            }
        }
    }
}
