/* Stand-in for Apache Cordova (no plain jar of it is served): reads the app's res/xml/config.xml
 * for the plugins it names (each feature and its android-package param). */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class ConfigXmlParser {

    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<>();

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context action) {
        // Unlike Cordova, which logs a missing res/xml/config.xml and returns, this stub passes id
        // 0 on to getXml, which throws outside the try.
        XmlResourceParser xml = action.getResources().getXml(
                action.getResources().getIdentifier("config", "xml", action.getPackageName()));
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("feature")) {
                    service = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && service != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginEntries.add(new PluginEntry(service, xml.getAttributeValue(null, "value")));
                }
            }
        } catch (Exception e) {
            Log.e("ConfigXmlParser", "config.xml unreadable", e);
        } finally {
            xml.close();
        }
    }
}
