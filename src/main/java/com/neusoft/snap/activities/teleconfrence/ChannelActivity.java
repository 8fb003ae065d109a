package com.neusoft.snap.activities.teleconfrence;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.SnapApplication;

import java.util.LinkedHashSet;
import java.util.Set;

import io.agora.rtc.RtcEngine;

/**
 * The call screen of a voice or video conference. It joins the channel in EXTRA_CHANNEL_ID on the
 * call engine created with EXTRA_VENDOR_KEY (EXTRA_CALLING_TYPE 256 is a video call, 257 or none a
 * voice call), shows how many people are in the call, and leaves the channel when it closes.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity implements View.OnClickListener {

    public static final int CALLING_TYPE_VIDEO = 256;
    public static final int CALLING_TYPE_VOICE = 257;

    private RtcEngine rtcEngine;
    private boolean joined = false;

    /** uids of the other members in the call, in order of joining */
    private final Set<Integer> members = new LinkedHashSet<Integer>();

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        boolean isVideo = getIntent().getIntExtra("EXTRA_CALLING_TYPE", CALLING_TYPE_VOICE) == CALLING_TYPE_VIDEO;
        String vendorKey = getIntent().getStringExtra("EXTRA_VENDOR_KEY");
        String channelId = getIntent().getStringExtra("EXTRA_CHANNEL_ID");

        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        statusText = (TextView) findViewById(R.id.channel_status);
        titleBar.setTitle(getString(isVideo ? R.string.channel_title_video : R.string.channel_title_voice));
        titleBar.setLeftLayoutClickListener(this);
        findViewById(R.id.channel_hangup).setOnClickListener(this);

        SnapApplication application = (SnapApplication) getApplication();
        application.initRtcEngine(vendorKey);
        application.registerEventHandler(this);
        rtcEngine = application.getRtcEngine();

        statusText.setText(R.string.channel_status_joining);
        rtcEngine.joinChannel(null, channelId, "", 0);
    }

    /**
     * The hang-up button and the title bar's back both end the call.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * "Joining" until this device is in the channel, then the number of people in the call, this
     * user included.
     */
    private void updateStatus() {
        if (joined) {
            statusText.setText(getString(R.string.channel_status_members, members.size() + 1));
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                joined = true;
                updateStatus();
            }
        });
    }

    @Override
    public void onUserJoined(final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                members.add(uid);
                updateStatus();
            }
        });
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                members.remove(uid);
                updateStatus();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
        }
        super.onDestroy();
    }
}
