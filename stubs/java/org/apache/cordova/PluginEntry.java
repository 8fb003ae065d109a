/* Stand-in for Apache Cordova (no plain jar of it is served): a plugin that res/xml/config.xml
 * names, its service name and its class. */
package org.apache.cordova;

public class PluginEntry {

    /** The name a page's exec calls the plugin by. */
    public final String service;

    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
