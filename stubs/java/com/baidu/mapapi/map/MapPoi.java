/* Stand-in for the Baidu Map SDK: a point of interest tapped on the map. The blank map has none to
 * tap, so it is only the type OnMapClickListener names. */
package com.baidu.mapapi.map;

public final class MapPoi {
}
