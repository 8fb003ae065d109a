/* Stand-in for the Agora RTC SDK: the events an RtcEngine reports. */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static final int USER_OFFLINE_QUIT = 0;

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }
}
