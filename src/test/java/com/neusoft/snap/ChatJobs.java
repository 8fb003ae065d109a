package com.neusoft.snap;

import android.view.View;
import android.widget.TextView;

import com.neusoft.host.AndroidHost;
import com.neusoft.host.Screens;
import com.neusoft.snap.activities.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** What the chat job tests share: the app's screens and the stub server, the other user played by the stub. */
public abstract class ChatJobs {

    protected StubServer server;
    protected Screens screens;
    protected AndroidHost host;

    @Before
    public void start() throws Exception {
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        screens = AppSession.open(host);
        server = StubServer.get();
    }

    /** The app keeps its login across tests and the stub its sessions: log out as the user does. */
    @After
    public void logOut() throws Exception {
        for (int i = 0; i < 5 && !(screens.top() instanceof MainTabActivity); i++) {
            screens.back();
        }
        screens.tap("btn_information");
        screens.tap("left_layout");
        screens.tap("setting");
        screens.tap("logout");
        screens.tap("btn_confirm");
        screens.settle(1000);
    }

    /** A one-to-one SEND body as the app writes it (ChatMessage). */
    protected static String text(String to, String msg) {
        return "{\"message\":\"{\\\"msg\\\":\\\"" + msg + "\\\"}\",\"recipient\":\"" + to + "\",\"id\":\"" + System.nanoTime() + "\"}";
    }

    /** The list row showing this text. */
    protected View row(String text) {
        View view = screens.find(text);
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text of the row's view of this id name, or null when it is hidden. */
    protected String text(View row, String idName) {
        View view = row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Waits until the user's app listens on the destination, so a message pushed there reaches it live. */
    protected void waitSubscribed(String user, String destination) throws Exception {
        AppSession.until(screens, user + " listens on " + destination + " within 10 s", 10000,
                () -> !server.im.connections(user).isEmpty() && server.im.connections(user).get(0).subscriptions().containsValue(destination));
    }

    protected void waitFor(String text) throws Exception {
        AppSession.until(screens, text + " shown within 10 s", 10000, () -> screens.find(text) != null);
    }

    /** First start as a guest, then a log-in from the conversation tab. */
    protected void logIn(String user, String password) throws Exception {
        AppSession.logIn(screens, user, password);
    }
}
