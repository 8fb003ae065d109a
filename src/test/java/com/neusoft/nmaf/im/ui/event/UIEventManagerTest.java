/*
 * Registers a dispatcher built from a screen object and checks delivery: an event broadcast from
 * another thread runs its handler on the main looper, a subclass gets both its own and its
 * inherited annotated handlers, events of a type no handler declares add nothing, and after
 * unregister no handler runs.
 */
package com.neusoft.nmaf.im.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** UIEvents reach the handlers a screen registers, by type, on the main thread, until it unregisters. */
@RunWith(RobolectricTestRunner.class)
public class UIEventManagerTest {

    static class Screen {
        final List<String> seen = new ArrayList<String>();

        @UIEventHandler(UIEventType.LoginSuccess)
        public void onLogin(UIEvent event) {
            // The suffix is true only when the handler runs on the main looper, which is how the
            // test sees which thread delivered the event.
            seen.add(event.getString("user") + "@" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    static class Subscreen extends Screen {
        @UIEventHandler(UIEventType.RefreshImList)
        public void onRefresh(UIEvent event) {
            seen.add("refresh");
        }
    }

    @Test
    public void deliversByTypeOnTheMainThreadUntilUnregistered() throws Exception {
        UIEventManager manager = UIEventManager.getInstance();
        assertTrue(manager.canHandleUIEvent(Subscreen.class));
        assertFalse(manager.canHandleUIEvent(String.class));

        Subscreen screen = new Subscreen();
        UIEventDispatcher dispatcher = new UIEventDispatcher(screen);
        manager.register(dispatcher.getEventTypes(), dispatcher);

        final UIEvent login = new UIEvent(UIEventType.LoginSuccess);
        login.putData("user", "alice");
        // Joining the worker makes sure the login broadcast has been made before the main looper
        // is idled.
        Thread worker = new Thread(() -> manager.broadcast(login));
        worker.start();
        worker.join();
        manager.broadcast(new UIEvent(UIEventType.RefreshImList));
        // No handler in Subscreen declares GroupExitMsg, so this broadcast must leave seen
        // unchanged.
        manager.broadcast(new UIEvent(UIEventType.GroupExitMsg));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[alice@true, refresh]", screen.seen.toString());

        manager.unregister(dispatcher);
        manager.broadcast(new UIEvent(UIEventType.LoginSuccess));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, screen.seen.size());
    }
}
