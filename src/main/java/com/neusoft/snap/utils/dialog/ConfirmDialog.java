/*
 * Shows a one-button message dialog: show builds a titleless Dialog from the confirm layout, puts
 * the message into its content text view and makes the button dismiss it. Nothing is returned, so
 * the caller cannot close or observe the dialog itself.
 */
package com.neusoft.snap.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;

/**
 * 提示对话框工具类
 *
 */
public class ConfirmDialog {

    // 提示框创建工具方法
    public static void show(Context context, String message) {

        // Declared final so the anonymous click listener below can capture it and dismiss it.
        final Dialog dialog = new Dialog(context, R.style.TipDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.dialog_content);
        textView.setText(message);

        Button confirmBtn = (Button) dialog.findViewById(R.id.okBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
