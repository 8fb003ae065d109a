/* Stand-in for the Baidu Location SDK: the location client. It reports the device location set by
 * the system property "baidu.location" ("latitude,longitude"; by default a fixed point in Nanjing)
 * to its listeners on the main looper. The address is that of the nearest entry of
 * assets/places.json. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.LocalPlaces;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentLocation();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            // A scan span of 1000 ms or more repeats the fix while the client runs.
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        LocalPlaces.init(context);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Starts the client; the first fix follows from the main looper.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(fix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks a running client for a fix now; a stopped client ignores it.
     */
    public void requestLocation() {
        if (started) {
            handler.removeCallbacks(fix);
            handler.post(fix);
        }
    }

    private BDLocation currentLocation() {
        double[] point = LocalPlaces.deviceLocation();
        BDLocation location = new BDLocation();
        location.latitude = point[0];
        location.longitude = point[1];
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        if (option.openGps) {
            location.locType = BDLocation.TypeGpsLocation;
            location.radius = 10.0f;
            location.satelliteNumber = 8;
        } else {
            location.locType = BDLocation.TypeNetWorkLocation;
            location.radius = 40.0f;
        }
        if (option.wantsAddress()) {
            List<LocalPlaces.Place> near = LocalPlaces.nearest(point[0], point[1], Double.MAX_VALUE, 1);
            if (!near.isEmpty()) {
                LocalPlaces.Place place = near.get(0);
                location.province = place.province;
                location.city = place.city;
                location.district = place.district;
                location.street = place.street;
                location.addrStr = place.province + place.city + place.district + place.street + place.streetNumber;
            }
        }
        return location;
    }
}
