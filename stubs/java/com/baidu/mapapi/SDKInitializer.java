/* Stand-in for the Baidu Map SDK: initialisation. Keeps the application context, from which the
 * geocoder reads the places file (assets/places.json). */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /**
     * Must run before a GeoCoder is used; the application calls it in onCreate.
     */
    public static void initialize(Context context) {
        LocalPlaces.init(context);
    }
}
