/*
 * Wraps the map SDK's location, geocoding and map-overlay calls in static helpers whose state
 * lives in shared static fields. startLocation builds or reuses a LocationClient and registers
 * LocationReceiver, which turns each fix into a LocationVO for the registered callback and then
 * calls stopLocation, clearing client, option and callback. reverseGeocode stores its callback,
 * makes a GeoCoder if needed and sends the query. GeoCodeListener reports the outcome to whichever
 * callbacks are set, then release destroys the coder and clears them. Only one location request
 * and one geocode request can be followed at a time, because a new call overwrites the shared
 * callback.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.neusoft.snap.vo.LocationVO;

import java.util.List;

public class LocationHelper {

    /**
     * 当前定位结果回调接口
     */
    public interface LocationCallback {

        void onLocationFailed();

        void onLocationReceived(LocationVO locationVO);

        void onLocationUpdating();
    }

    /**
     * 地理编码结果回调接口
     */
    public interface GeoCodeCallback {

        void onGeoCodeFailed();

        void onPoiResult(LocationVO locationVO, List<PoiInfo> poiInfoList);
    }

    /**
     * 逆地理编码结果回调接口
     */
    public interface ReverseGeoCallback {

        void onReverseGeoCodeFailed();

        void onReverseGeoCodeSuccess(LocationVO locationVO);
    }

    /**
     * 百度地图相关
     */
    public static LocationClient locationClient = null;// 定位服务
    /**
     * Built once and reused until stopLocation clears it.
     */
    public static LocationClientOption clientOption = null;// 定位选项
    public static LocationCallback locationCallback = null;// 定位结果回调
    public static LocationReceiver locationListener = null;// 定位结果监听
    /**
     * Holds the update interval from the last startLocation call. The receiver compares it with
     * 1000 on failure; stopLocation resets it to 500.
     */
    public static int scanSpan = 500;

    public static SuggestionSearch suggestionSearch = null;// 搜索服务
    public static SuggestionListener suggestionListener = null;// 搜索结果监听

    public static GeoCoder geoCoder = null;
    public static ReverseGeoCallback reverseGeoCallback = null;
    public static GeoCodeCallback geoCallback = null;

    public static PoiSearch poiSearch = null;

    public static MapStatusListener mapStatusListener = null;// 监听地图状态
    public static OverlayListener overlayListener = null;// 监听覆盖物事件

    /**
     * 隐藏地图子控件（参数：地图控件，是否隐藏图片控件，是否隐藏布局控件）
     */
    public static void hideOverlays(MapView mapView, boolean closeImage, boolean closeText) {
        int childCount = mapView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mapView.getChildAt(i);
            // 图片控件
            if (child instanceof ImageView && closeImage) {
                child.setVisibility(View.GONE);
            }
            // 布局控件
            if (child instanceof LinearLayout && closeText) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 启动定位（定位服务，更新频率，回调接口）
     */
    public static void startLocation(Context context, int updaterate, LocationCallback callback) {
        // Overwrites any earlier caller's callback; only the latest caller hears results.
        locationCallback = callback;// 定位结果回调
        scanSpan = updaterate;// 定位频率（ms）
        // 创建并初始化定位服务
        if (locationClient == null) {
            locationClient = new LocationClient(context);
        }
        // A running client is stopped before its listener and options are set again; start() is
        // called at the end.
        if (locationClient.isStarted()) {
            locationClient.stop();
        }
        // 注册定位监听
        if (locationListener == null) {
            locationListener = new LocationReceiver();
        }
        // The same listener object stays registered until stopLocation unregisters it and drops
        // the reference.
        locationClient.registerLocationListener(locationListener);
        // 设置定位选项
        if (clientOption == null) {
            // The options are only filled in when none exist. A later call before stopLocation
            // keeps the old options, and updaterate then changes scanSpan only.
            clientOption = new LocationClientOption();
            clientOption.setOpenGps(true);// 定位GPS
            clientOption.setCoorType("bd09ll");// 设置坐标类型
            clientOption.setScanSpan(updaterate);// 设置地理位置更新频率
            // One fix per start: the screens never call stopLocation, and a repeating fix would pull
            // the map back to the user while a place is picked. The locate button starts again.
            clientOption.setScanSpan(1);
            clientOption.setIsNeedAddress(true);// 设置是否需要地址信息（相当于是否需要逆地理编码信息）
        }
        locationClient.setLocOption(clientOption);// 为定位服务设置定位选项
        // 启动定位
        locationClient.start();
    }

    /**
     * 停止定位
     */
    public static void stopLocation() {
        // Everything is nulled so the next startLocation builds a fresh client, listener and
        // option instead of reusing stopped ones.
        scanSpan = 500;
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
        locationListener = null;
        locationCallback = null;
        locationClient = null;
        clientOption = null;
    }

    /**
     * 位置监听
     */
    public static class LocationReceiver implements BDLocationListener {

        /**
         * Each fix first reports onLocationUpdating, then exactly one of onLocationReceived or
         * onLocationFailed, provided a callback is still set.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (locationCallback != null) {
                locationCallback.onLocationUpdating();
            }
            // A missing location and a missing callback both take the failure branch.
            if (location != null && locationCallback != null) {
                // 包装位置数据
                LocationVO locationVO = new LocationVO();
                locationVO.setProvince(location.getProvince());
                locationVO.setCity(location.getCity());
                locationVO.setDistrict(location.getDistrict());
                locationVO.setStreet(location.getStreet());
                locationVO.setLatitude(location.getLatitude());
                locationVO.setLongitude(location.getLongitude());
                locationVO.setTime(location.getTime());
                locationVO.setLocType(location.getLocType());
                locationVO.setRadius(location.getRadius());
                // GPS定位
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    locationVO.setSpeed(location.getSpeed());
                    locationVO.setSatellite(location.getSatelliteNumber());
                    locationVO.setDirection(location.getDirection());
                }// 网络定位
                else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    locationVO.setLocName(location.getStreet());
                    locationVO.setOperationers(location.getOperators());
                }
                // 结果回调
                if (locationCallback != null) {
                    locationCallback.onLocationReceived(locationVO);
                }
                // Clearing everything after the first delivered fix makes each startLocation yield
                // one result; a later fix finds no callback.
                stopLocation();
            } else {
                // 定位失败回调
                if (locationCallback != null) {
                    locationCallback.onLocationFailed();
                }
                // Failure stops the client only for short intervals. For example,
                // startLocation(ctx, 500, cb) stops after a failure, while an interval of 3000
                // leaves the client running and the callback set.
                if (scanSpan < 1000) {
                    stopLocation();
                }
            }
        }
    }

    /**
     * 添加标记（纬度，经度，图标）
     */
    public static Marker addMarker(double latitude, double longitude, int iconResId, BaiduMap baiduMap, int zIndex,
            boolean isMoveToPoint) {
        // 解析图像
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(iconResId);
        // 创建标记
        MarkerOptions options = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(icon).zIndex(zIndex)
                .draggable(true);
        // The map is recentred before the marker is added; both use the same point.
        if (isMoveToPoint) {
            // 将地图移动到指定位置
            LocationHelper.moveMapTo(latitude, longitude, baiduMap);
        }
        // The overlay built from MarkerOptions is returned as a draggable Marker, which the caller
        // can move or remove later.
        return (Marker) (baiduMap.addOverlay(options));
    }

    /**
     * 使地图指定位置位于地图中央（纬度，经度，百度地图）
     */
    public static void moveMapTo(double latitude, double longitude, BaiduMap baiduMap) {
        // 把定位结果位置显示为地图中心
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
        // The change is animated, not applied instantly.
        baiduMap.animateMapStatus(msu);
    }

    /**
     * 地图状态
     */
    public interface MapStatusListener {
    }

    /**
     * 覆盖物
     */
    public interface OverlayListener {
    }

    /**
     * 搜索建议监听
     */
    public interface SuggestionListener {
    }

    /**
     * 地理编码监听
     */
    public static class GeoCodeListener implements OnGetGeoCoderResultListener {

        // 地理编码查询结果
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            // 编码查询成功
            if (geoCodeResult != null && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                // 发起反地理编码查询
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(geoCodeResult.getLocation()));
            } else {
                // 地址信息查询失败，调用回调接口
                if (reverseGeoCallback != null) {
                    // A failed forward query tells both callback kinds and releases the coder. A
                    // successful one releases nothing here, because the reverse query it sends
                    // returns later through onGetReverseGeoCodeResult on the same coder.
                    reverseGeoCallback.onReverseGeoCodeFailed();
                }
                if (geoCallback != null) {
                    geoCallback.onGeoCodeFailed();
                }
                // 释放地理编码资源
                release();
            }
        }

        // 逆地理编码查询结果
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult geoCodeResult) {
            // 编码查询成功
            if (geoCodeResult != null && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                // 包装地址信息
                LocationVO locationVO = new LocationVO();
                // Street fills both locName and street. Release follows whether or not the query
                // succeeded; on failure both failure callbacks are called.
                locationVO.setProvince(geoCodeResult.getAddressDetail().province);
                locationVO.setCity(geoCodeResult.getAddressDetail().city);
                locationVO.setDistrict(geoCodeResult.getAddressDetail().district);
                locationVO.setLocName(geoCodeResult.getAddressDetail().street);
                locationVO.setStreet(geoCodeResult.getAddressDetail().street);
                locationVO.setStreetNum(geoCodeResult.getAddressDetail().streetNumber);
                // The coordinates come from the result, not from the point the caller asked about.
                locationVO.setLatitude(geoCodeResult.getLocation().latitude);
                locationVO.setLongitude(geoCodeResult.getLocation().longitude);
                // 地址信息查询成功，调用回调接口
                if (reverseGeoCallback != null) {
                    reverseGeoCallback.onReverseGeoCodeSuccess(locationVO);
                }
                if (geoCallback != null) {
                    // Geocode callers get the address together with the nearby POI list from the
                    // same result.
                    geoCallback.onPoiResult(locationVO, geoCodeResult.getPoiList());
                }
            } else {
                // The failure path mirrors the success path: each callback that is set hears about
                // the failure.
                if (reverseGeoCallback != null) {
                    reverseGeoCallback.onReverseGeoCodeFailed();
                }
                if (geoCallback != null) {
                    geoCallback.onGeoCodeFailed();
                }
            }
            // 释放地理编码资源
            release();
        }
    }

    /**
     * 逆地理编码查询
     */
    public static void reverseGeocode(double lat, double lon, GeoCodeCallback callback) {
        // 地理编码查询回调接口
        geoCallback = callback;
        // 创建地理编码对象
        if (geoCoder == null) {
            // The coder lives in a static field. Because release destroys it after every result,
            // most queries create a new one.
            geoCoder = GeoCoder.newInstance();
        }
        // 设置地理编码查询结果侦听函数
        geoCoder.setOnGetGeoCodeResultListener(new GeoCodeListener());
        // 发起逆地理编码查询
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat, lon)));
    }

    /**
     * 释放地理编码资源
     */
    public static void release() {
        // Destroying and nulling the coder makes the next reverseGeocode create a fresh one.
        // Clearing the callbacks means no caller is told about a result that arrives afterwards.
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
        reverseGeoCallback = null;
        geoCallback = null;
    }
}
