package com.neusoft.snap.cordova;

/**
 * Names shared by the app and its web pages: the plugin action that carries a page's request, the
 * JSON keys of that request ({"sel": ..., "parameter": ...}) and the selector of sharing.
 */
public class SnapBridgeConstants {

    /** Action name under which pages call the SnapCallBridge plugin. */
    public static final String htmlParameterDataKey = "htmlParameterData";

    /** Key of the requested action in a page's request. */
    public static final String selectorKey = "sel";

    /** Key of the action's parameter in a page's request. */
    public static final String parameterKey = "parameter";

    /** Selector of the share action. */
    public static final String jsdkShareKey = "snap_jsdk_share";
}
