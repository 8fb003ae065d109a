/* Stand-in for the Baidu Map SDK search: POI search. The app only releases it (nearby places come
 * from GeoCoder's reverse geocoding), so release is all it has. */
package com.baidu.mapapi.search.poi;

public class PoiSearch {

    public void destroy() {
    }
}
