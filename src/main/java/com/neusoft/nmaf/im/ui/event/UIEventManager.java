/*
 * Keeps one process-wide registry from UIEventType to UIEventDispatchers and delivers events by
 * posting work to a Handler on the main looper, so broadcast and the callback helpers may be
 * called from any thread. Registration and lookup synchronize on the manager itself; delivery
 * happens later, on the main thread, outside that lock.
 */
package com.neusoft.nmaf.im.ui.event;

import android.os.Handler;
import android.os.Looper;

import com.neusoft.nmaf.im.ImCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers UIEvents, from any thread, to the registered screens on the main thread; also hands
 * ImCallback results to the main thread.
 */
public class UIEventManager {

    private static UIEventManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's monitor. A type's list is created on first registration and left in
     * place, possibly empty, after unregister.
     */
    private final Map<UIEventType, List<UIEventDispatcher>> dispatchers = new HashMap<UIEventType, List<UIEventDispatcher>>();

    public static synchronized UIEventManager getInstance() {
        if (instance == null) {
            instance = new UIEventManager();
        }
        return instance;
    }

    /** True when the class or a superclass has a @UIEventHandler method. */
    public boolean canHandleUIEvent(Class<?> c) {
        // Walks classes exactly as the UIEventDispatcher constructor does, so this is true exactly
        // when that dispatcher would collect at least one handler.
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(UIEventHandler.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void register(List<UIEventType> types, UIEventDispatcher dispatcher) {
        for (UIEventType type : types) {
            List<UIEventDispatcher> list = dispatchers.get(type);
            if (list == null) {
                list = new ArrayList<UIEventDispatcher>();
                dispatchers.put(type, list);
            }
            // UIEventDispatcher does not override equals, so this is an identity check, and
            // registering the same dispatcher twice does not deliver events twice.
            if (!list.contains(dispatcher)) {
                list.add(dispatcher);
            }
        }
    }

    public synchronized void unregister(UIEventDispatcher dispatcher) {
        for (List<UIEventDispatcher> list : dispatchers.values()) {
            list.remove(dispatcher);
        }
    }

    /** Each screen registered for the event's type gets it on the main thread. */
    public void broadcast(final UIEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<UIEventDispatcher> targets;
                synchronized (UIEventManager.this) {
                    // The lookup runs when the posted task runs, not when broadcast is called. It
                    // copies the list under the lock so handlers may register or unregister while
                    // events are being delivered.
                    List<UIEventDispatcher> list = dispatchers.get(event.getType());
                    targets = list == null ? new ArrayList<UIEventDispatcher>() : new ArrayList<UIEventDispatcher>(list);
                }
                for (UIEventDispatcher dispatcher : targets) {
                    dispatcher.dispatch(event);
                }
            }
        });
    }

    public void sendSuccessCallBack(final ImCallback callback, final Object data) {
        // A null callback posts nothing.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    public void sendErrorCallBack(final ImCallback callback, final int code, final String msg) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, msg);
            }
        });
    }
}
