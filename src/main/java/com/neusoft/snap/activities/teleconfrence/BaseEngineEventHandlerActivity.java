package com.neusoft.snap.activities.teleconfrence;

/**
 * A screen that follows the call engine. EngineEventHandler passes the engine's callbacks on to
 * every registered screen; they arrive on the engine's thread, so a screen that changes views
 * posts to the UI thread. Each callback does nothing unless overridden.
 */
public class BaseEngineEventHandlerActivity extends BaseActivity {

    /** This device joined channel as uid. */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /** Another member joined the channel. */
    public void onUserJoined(int uid, int elapsed) {
    }

    /** Another member left the channel or dropped out. */
    public void onUserOffline(int uid, int reason) {
    }
}
