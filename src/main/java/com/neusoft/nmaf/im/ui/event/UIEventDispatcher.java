/*
 * Scans one target once, when it is constructed, for @UIEventHandler methods, and later calls
 * those whose annotated type matches an event. UIEventManager registers it under getEventTypes()
 * and calls dispatch from broadcast on the main thread. The dispatcher keeps a strong reference to
 * its target.
 */
package com.neusoft.nmaf.im.ui.event;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands UIEvents to the @UIEventHandler methods of one screen (its class and superclasses).
 */
public class UIEventDispatcher {

    private static final String TAG = "UIEventDispatcher";

    private final Object target;
    private final List<Method> handlers = new ArrayList<Method>();

    public UIEventDispatcher(Object target) {
        this.target = target;
        // Walks from the target's own class up to, but not including, Object, so inherited
        // handlers are found after the subclass's own.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(UIEventHandler.class)) {
                    method.setAccessible(true);
                    handlers.add(method);
                }
            }
        }
    }

    /** The types this screen handles. */
    public List<UIEventType> getEventTypes() {
        List<UIEventType> types = new ArrayList<UIEventType>();
        for (Method method : handlers) {
            UIEventType type = method.getAnnotation(UIEventHandler.class).value();
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    void dispatch(UIEvent event) {
        for (Method method : handlers) {
            if (method.getAnnotation(UIEventHandler.class).value() == event.getType()) {
                try {
                    method.invoke(target, event);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "dispatch " + event.getType(), e);
                } catch (InvocationTargetException e) {
                    // The handler's own exception is unwrapped and logged, and the loop goes on to
                    // the remaining handlers.
                    Log.e(TAG, "dispatch " + event.getType(), e.getCause());
                }
            }
        }
    }
}
