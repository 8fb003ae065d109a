/* Stand-in for the Agora RTC SDK: a local call engine without media. Engines in one process that
 * join the same channel name see each other: each is told of the others' joining and leaving, as
 * the Agora service would tell them. Events reach the handler from the main looper. */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtcEngine {

    private static final Map<String, List<RtcEngine>> channels = new HashMap<String, List<RtcEngine>>();
    private static final Random random = new Random();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler eventHandler;
    private String channel;
    private int uid;
    private long joinedAt;

    private RtcEngine(IRtcEngineEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /**
     * Joins the channel; a uid of 0 gets a random one. Returns 0, or -17 when already in a channel.
     */
    public int joinChannel(String token, final String channelName, String optionalInfo, int optionalUid) {
        synchronized (channels) {
            if (channel != null) {
                return -17;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> members = channels.get(channelName);
            if (members == null) {
                members = new ArrayList<RtcEngine>();
                channels.put(channelName, members);
            }
            final int myUid = uid;
            post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onJoinChannelSuccess(channelName, myUid, 0);
                }
            });
            for (final RtcEngine other : members) {
                final int otherUid = other.uid;
                post(new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onUserJoined(otherUid, 0);
                    }
                });
                other.post(new Runnable() {
                    @Override
                    public void run() {
                        other.eventHandler.onUserJoined(myUid, other.elapsed());
                    }
                });
            }
            members.add(this);
        }
        return 0;
    }

    /**
     * Leaves the channel; the others in it are told this user quit.
     */
    public int leaveChannel() {
        synchronized (channels) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = channels.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                channels.remove(channel);
            }
            final int myUid = uid;
            for (final RtcEngine other : members) {
                other.post(new Runnable() {
                    @Override
                    public void run() {
                        other.eventHandler.onUserOffline(myUid, IRtcEngineEventHandler.USER_OFFLINE_QUIT);
                    }
                });
            }
            channel = null;
        }
        return 0;
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private void post(Runnable event) {
        if (eventHandler != null) {
            handler.post(event);
        }
    }
}
