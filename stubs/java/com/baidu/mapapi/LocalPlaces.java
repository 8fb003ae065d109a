/* Stand-in for the Baidu Map SDK: the data behind location and search. Not a vendor class; the
 * location client, the map's start point and the geocoder share it.
 * The device location is the system property "baidu.location" ("latitude,longitude"), by default a
 * fixed point in Nanjing. Places come from assets/places.json: {"province", "city", "places": [{name,
 * address, district, street, streetNumber, lat, lng}]}. */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Supplies the location client, the map and the geocoder with a device point and a list of named
 * places: deviceLocation reads the "baidu.location" property or falls back to the default point,
 * and nearest filters the places from assets/places.json by approximate distance and sorts them.
 * init must first run with a context; load reads the file once and caches the list, even an empty
 * one left by a read error.
 */
public class LocalPlaces {

    /** Xinjiekou, Nanjing. */
    public static final double DEFAULT_LATITUDE = 32.0415;
    public static final double DEFAULT_LONGITUDE = 118.7845;

    public static class Place {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
        public String name;
        public String address;
        public double latitude;
        public double longitude;
    }

    private static Context appContext;
    private static List<Place> places;

    public static synchronized void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The device location as {latitude, longitude}.
     */
    public static double[] deviceLocation() {
        String setting = System.getProperty("baidu.location");
        if (setting != null) {
            String[] parts = setting.split(",");
            try {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (RuntimeException e) {
                Log.w("LocalPlaces", "bad baidu.location setting: " + setting);
            }
        }
        return new double[]{DEFAULT_LATITUDE, DEFAULT_LONGITUDE};
    }

    /**
     * Places within maxDistance metres of the point, nearest first, at most max of them.
     */
    public static List<Place> nearest(double latitude, double longitude, double maxDistance, int max) {
        List<Place> result = new ArrayList<Place>();
        for (Place place : load()) {
            if (distance(latitude, longitude, place.latitude, place.longitude) <= maxDistance) {
                result.add(place);
            }
        }
        final double lat = latitude, lng = longitude;
        Collections.sort(result, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distance(lat, lng, a.latitude, a.longitude), distance(lat, lng, b.latitude, b.longitude));
            }
        });
        return result.size() > max ? new ArrayList<Place>(result.subList(0, max)) : result;
    }

    /**
     * Distance in metres (equirectangular approximation, good for city distances).
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static synchronized List<Place> load() {
        if (places != null) {
            return places;
        }
        List<Place> list = new ArrayList<Place>();
        // Before init, an empty list comes back without being cached, so a call made after init
        // still reads the file.
        if (appContext == null) {
            return list;
        }
        try {
            InputStream in = appContext.getAssets().open("places.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONArray items = root.getJSONArray("places");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Place place = new Place();
                place.province = root.optString("province");
                place.city = root.optString("city");
                place.district = item.optString("district");
                place.street = item.optString("street");
                place.streetNumber = item.optString("streetNumber");
                place.name = item.getString("name");
                place.address = item.optString("address");
                place.latitude = item.getDouble("lat");
                place.longitude = item.getDouble("lng");
                list.add(place);
            }
        } catch (Exception e) {
            Log.e("LocalPlaces", "cannot read assets/places.json", e);
        }
        places = list;
        return places;
    }
}
