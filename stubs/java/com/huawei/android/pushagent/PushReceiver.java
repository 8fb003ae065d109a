/* Stand-in for the Huawei push agent: the names of its broadcast (action and extras) and the event
 * type its receiver hooks take. */
package com.huawei.android.pushagent;

public class PushReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "device_token";

    /**
     * Events from notifications; this stand-in shows none, so it raises no event.
     */
    public enum Event {
    }
}
