/* Stand-in for the Baidu Map SDK search: a forward geocoding result. This geocoder does only reverse
 * geocoding, so none is ever produced; it is the type OnGetGeoCoderResultListener names. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    private LatLng location;

    public LatLng getLocation() {
        return location;
    }
}
