/* Stand-in for the Baidu Map SDK search: reverse geocoding against the places file
 * (assets/places.json, read through SDKInitializer's context). The address is that of the nearest
 * place; the POI list holds the places within 3 km, nearest first. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalPlaces;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

    private static final double RADIUS = 3000;
    private static final int MAX_POIS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * The result reaches the listener from the main looper, unless the coder is destroyed first.
     */
    public void reverseGeoCode(ReverseGeoCodeOption option) {
        // Unlike the real GeoCoder, which sends the query to Baidu's online search service, this
        // one builds the whole result at once from the places file, and posts only the delivery.
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        LatLng point = option.location;
        result.location = point;
        List<LocalPlaces.Place> near = point == null ? new ArrayList<LocalPlaces.Place>()
                : LocalPlaces.nearest(point.latitude, point.longitude, RADIUS, MAX_POIS);
        if (near.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            LocalPlaces.Place nearest = near.get(0);
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = nearest.province;
            detail.city = nearest.city;
            detail.district = nearest.district;
            detail.street = nearest.street;
            detail.streetNumber = nearest.streetNumber;
            result.addressDetail = detail;
            result.poiList = new ArrayList<PoiInfo>();
            for (LocalPlaces.Place place : near) {
                PoiInfo info = new PoiInfo();
                info.name = place.name;
                info.address = place.address;
                info.location = new LatLng(place.latitude, place.longitude);
                result.poiList.add(info);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
