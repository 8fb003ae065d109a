/* Stand-in for Apache Cordova (no plain jar of it is served): the plugins of a page. Each is made
 * from its entry on its first exec call and does the action; the way back to the page's callback
 * is left out, as the app's plugin answers none. */
package org.apache.cordova;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private final CordovaInterface cordova;
    private final Map<String, PluginEntry> entries = new HashMap<>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();

    public PluginManager(CordovaInterface cordova, Collection<PluginEntry> pluginEntries) {
        this.cordova = cordova;
        for (PluginEntry entry : pluginEntries) {
            entries.put(entry.service, entry);
        }
    }

    /** A page's call: the action of the service's plugin with the JSON array of its arguments. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        try {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null && entries.containsKey(service)) {
                plugin = (CordovaPlugin) Class.forName(entries.get(service).pluginClass).newInstance();
                plugin.cordova = cordova;
                plugins.put(service, plugin);
            }
            if (plugin == null) {
                Log.d("PluginManager", "exec() call to unknown plugin: " + service);
            } else if (!plugin.execute(action, rawArgs, new CallbackContext())) {
                Log.d("PluginManager", "invalid action " + action + " of " + service + " (" + callbackId + ")");
            }
        } catch (Exception e) {
            Log.e("PluginManager", "Uncaught exception from plugin " + service, e);
        }
    }
}
