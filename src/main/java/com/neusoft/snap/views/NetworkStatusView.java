/*
 * Builds, once at construction, a horizontal banner holding a single grey tip line, and makes the
 * whole banner clickable so that a tap asks the system to open its wireless settings screen.
 */
package com.neusoft.snap.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 网络状态提示条: the banner shown while the device is offline; tapping it opens the system's
 * network settings.
 */
public class NetworkStatusView extends LinearLayout {

    public NetworkStatusView(Context context) {
        this(context, null);
    }

    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 10 dp to pixels and rounds: at density 2.0 this gives 20 px, so the banner gets
        // 40 px at the sides and 20 px above and below.
        int padding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(padding * 2, padding, padding * 2, padding);
        // A background set in the layout wins; the pale red fill is used only when none was given.
        if (getBackground() == null) {
            setBackgroundColor(Color.rgb(0xff, 0xe4, 0xe1));
        }
        TextView tipText = new TextView(context);
        tipText.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipText.setText("当前网络不可用，请检查网络设置");
        addView(tipText);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworkSettings();
            }
        });
    }

    private void openNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Starting an activity from a context that is not an Activity needs a new task, so the
        // flag is added only in that case.
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No settings screen on this device: the banner stays as it is.
        }
    }
}
