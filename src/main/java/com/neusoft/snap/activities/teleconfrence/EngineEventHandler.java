package com.neusoft.snap.activities.teleconfrence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The one event handler of the call engine (created with it in SnapApplication). It hands each
 * callback to the registered conference screens. Screens are held weakly and dropped once they
 * finish, so a closed call screen gets no further events.
 */
public class EngineEventHandler extends IRtcEngineEventHandler {

    private final List<WeakReference<BaseEngineEventHandlerActivity>> handlers =
            new ArrayList<WeakReference<BaseEngineEventHandlerActivity>>();

    public synchronized void addEventHandler(BaseEngineEventHandlerActivity handler) {
        handlers.add(new WeakReference<BaseEngineEventHandlerActivity>(handler));
    }

    /**
     * The screens still open, in registration order.
     */
    private synchronized List<BaseEngineEventHandlerActivity> activeHandlers() {
        List<BaseEngineEventHandlerActivity> active = new ArrayList<BaseEngineEventHandlerActivity>();
        Iterator<WeakReference<BaseEngineEventHandlerActivity>> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            BaseEngineEventHandlerActivity handler = iterator.next().get();
            if (handler == null || handler.isFinishing()) {
                iterator.remove();
            } else {
                active.add(handler);
            }
        }
        return active;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        for (BaseEngineEventHandlerActivity handler : activeHandlers()) {
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (BaseEngineEventHandlerActivity handler : activeHandlers()) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (BaseEngineEventHandlerActivity handler : activeHandlers()) {
            handler.onUserOffline(uid, reason);
        }
    }
}
