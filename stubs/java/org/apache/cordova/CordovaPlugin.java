/* Stand-in for Apache Cordova (no plain jar of it is served): the base of a plugin. The three
 * execute forms hand down to the CordovaArgs one, which by default handles no action. */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {

    /** Set by the host before the plugin is used. */
    public CordovaInterface cordova;

    /**
     * @return true to allow, false to refuse, null to leave the decision to other plugins
     */
    public Boolean shouldAllowBridgeAccess(String url) {
        return null;
    }

    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        return execute(action, new JSONArray(rawArgs), callbackContext);
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return execute(action, new CordovaArgs(args), callbackContext);
    }

    /**
     * @return whether the action was handled
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
