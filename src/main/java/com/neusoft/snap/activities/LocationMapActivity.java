/*
 * A map screen with two modes, chosen by the "latitude" extra. With latitude 0.0 it acts as a
 * picker: the confirm button is shown, and a Baidu LocationClient is set up here and started in
 * onResume. Each new fix replaces the marker and is kept in the static lastLocation. Confirming
 * returns that fix's coordinates and address with RESULT_OK. Otherwise it only places a marker at
 * the given coordinates and hides the confirm button. A broadcast receiver reports SDK permission
 * and network errors, and lifecycle callbacks forward to the MapView and stop the client.
 */
package com.neusoft.snap.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;

public class LocationMapActivity extends NmafFragmentActivity {

    /**
     * Static and shared by every instance; onDestroy clears it only when the destroyed activity is
     * still the current instance, so a newer one is not cut off.
     */
    static MapView mapView = null;

    private MyLocationConfiguration.LocationMode locationMode;

    private BaiduMap baiduMap;

    /**
     * The last accepted fix is static and cleared on every pause, so after returning to the screen
     * confirm does nothing until a new fix arrives.
     */
    static BDLocation lastLocation = null;

    LocationClient locationClient;

    private BaiduSDKReceiver sdkReceiver;

    public static LocationMapActivity instance = null;

    public LocationListener locationListener = new LocationListener();

    SnapTitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map);
        instance = this;

        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLocation();
            }
        });

        mapView = (MapView) findViewById(R.id.location_map_view);

        Intent intent = getIntent();

        double latitude = intent.getDoubleExtra("latitude", 0.0);

        locationMode = MyLocationConfiguration.LocationMode.NORMAL;

        baiduMap = mapView.getMap();
        // Default zoom is 15; location fixes and the browse marker later animate to 17.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
        baiduMap.setMapStatus(msu);

        enableLongClick();

        // A latitude of exactly 0.0, including a missing extra, selects picker mode; a real point
        // on the equator would too.
        if (latitude == 0.0) {
            //没有选取位置，切换到位置选择模式
            titleBar.showRightLayout();

            // true turns on direction display, and null keeps the default marker.
            baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true, null));

            // The client is only configured here; onResume, which follows onCreate, calls start().
            startLocation();
        } else {
            //选取了位置，切换到浏览模式
            titleBar.hideRightLayout();
            double longitude = intent.getDoubleExtra("longitude", 0.0);
            String address = intent.getStringExtra("address");

            LatLng point = new LatLng(latitude, longitude);

            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));

            showAddress(latitude, longitude, address);
        }

        IntentFilter iFilter = new IntentFilter();
        // The receiver is registered for the activity's whole life and unregistered in onDestroy.
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        sdkReceiver = new BaiduSDKReceiver();
        registerReceiver(sdkReceiver, iFilter);
    }

    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the point unchanged, so fixes and intent coordinates are plotted as given.
     */
    private LatLng toMapCoordinate(LatLng point) {
        return point;
    }

    private void showAddress(double latitude, double longitude, String address) {
        titleBar.hideRightLayout();
        LatLng gpscoord = new LatLng(latitude, longitude);
        LatLng mapCoord = toMapCoordinate(gpscoord);
        MarkerOptions option = new MarkerOptions().position(mapCoord).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)).zIndex(4).draggable(true);
        baiduMap.addOverlay(option);
        MapStatusUpdate mapstate = MapStatusUpdateFactory.newLatLngZoom(mapCoord, 17.0f);
        baiduMap.animateMapStatus(mapstate);
    }

    private void startLocation() {
        showLoading();
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // A fix is requested every 30 s (30 * 1000 ms) while the client runs. "all" asks for
        // address text, which confirmLocation returns.
        option.setScanSpan(30 * 1000);
        option.setAddrType("all");
        locationClient.setLocOption(option);
    }

    @Override
    protected void onPause() {
        // Stopping on pause and restarting on resume keeps positioning off while the screen is
        // hidden.
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onPause();
        lastLocation = null;//重置上次位置
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        if (locationClient != null) {
            locationClient.start();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.stop();
        }
        mapView.onDestroy();
        unregisterReceiver(sdkReceiver);
        if (instance == this) {
            instance = null;
            mapView = null;
        }
        super.onDestroy();
    }

    private void enableLongClick() {
        mapView.setLongClickable(true);
    }

    //返回上一个页面
    public void confirmLocation() {
        // 尚未获取到位置时不返回结果
        if (lastLocation == null) {
            return;
        }
        // The original intent is reused as the result, so its other extras go back along with the
        // new latitude, longitude and address.
        Intent intent = getIntent();
        intent.putExtra("latitude", lastLocation.getLatitude());
        intent.putExtra("longitude", lastLocation.getLongitude());
        intent.putExtra("address", lastLocation.getAddrStr());
        setResult(RESULT_OK, intent);
        finish();
    }

    public class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                Log.d("map", "On location change received:" + location);
                Log.d("map", "addr:" + location.getAddrStr());
                // The first fix reveals the confirm button and dismisses the loading indicator
                // shown by startLocation.
                titleBar.showRightLayout();
                hideLoading();

                // An identical latitude/longitude pair is skipped, so the periodic 30 s fixes
                // don't redraw and re-animate an unmoved map.
                if (lastLocation != null && lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude()) {
                    Log.d("map", "same location, skip refresh");
                } else {
                    lastLocation = location;
                    // clear removes the previous fix's marker so only one is shown.
                    baiduMap.clear();

                    LatLng gpscoord = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                    LatLng mapCoord = toMapCoordinate(gpscoord);

                    MarkerOptions option = new MarkerOptions().position(mapCoord).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)).zIndex(4).draggable(true);

                    baiduMap.addOverlay(option);

                    MapStatusUpdate mapstate = MapStatusUpdateFactory.newLatLngZoom(mapCoord, 17.0f);

                    baiduMap.animateMapStatus(mapstate);
                }
            }
        }
    }

    public class BaiduSDKReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String info = LocationMapActivity.this.getResources().getString(R.string.network_error);
            // Permission errors are only logged; network errors show a toast on the current
            // instance.
            if (action.equals("permission check error")) {
                Log.e("snap_im", "SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR");
            } else if (action.equals("network error")) {
                Toast.makeText(instance, info, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
