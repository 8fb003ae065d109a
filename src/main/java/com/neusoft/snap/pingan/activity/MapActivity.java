/*
 * Shows a destination on a Baidu map and hands navigation off to an external map app. initViews
 * reads the destination from the intent extras, places addressMarker and opens its info window. A
 * LocationClient started there writes the device position into the coordinates map every ten
 * seconds. The locate button and the route-planning option read that map and refuse to act until a
 * real fix has replaced its placeholder values. The navigation bar (infoLayout) is toggled by the
 * nav text and hidden again after any launch attempt or map touch, while the MapView and
 * LocationClient follow the activity lifecycle.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.utils.ToastUtils;

import java.net.URISyntaxException;
import java.util.HashMap;

public class MapActivity extends NmafFragmentActivity implements View.OnClickListener {

    private MapView mapView;
    private HashMap<String,Marker> markerMap;
    private Marker addressMarker;
    private InfoWindow infoWindow;
    private LocationClient locationClient = null; //定位服务客户端
    private Marker selfMarker = null;  //代表自己
    private String address;  //目的地址
    private TextView navText;  //导航
    private LinearLayout infoLayout;  //导航工具栏
    /**
     * Keys "weidu" and "jingdu" hold the latest latitude and longitude; a latitude of 100 or more
     * means no fix yet, since a real latitude never exceeds 90.
     */
    private HashMap<String,Double> coordinates; //缓存自己当前的坐标
    /**
     * Destination latitude and longitude taken from the intent; used for the destination marker
     * and in every navigation URI.
     */
    private Double latitude ,longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_map);
        markerMap = new HashMap<String,Marker>();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.pingan_head_tittle)).setText("地图");
        mapView = (MapView)findViewById(R.id.pingan_activity_map_bmapView);
        coordinates = new HashMap<String,Double>();
        //初始值表示尚未获取到定位
        coordinates.put("weidu",100.0);
        coordinates.put("jingdu",200.0);
        // initLocation must run before start() because it is what creates locationClient; starting
        // first would dereference null.
        initLocation();
        locationClient.start();  //开启定位服务
        // Missing extras fall back to fixed default coordinates; address has no default and is
        // whatever the caller passed.
        latitude = getIntent().getDoubleExtra("weidu",22.546354);
        longitude = getIntent().getDoubleExtra("jingdu",114.103403);
        address = getIntent().getStringExtra("address");
        // Runs after address is assigned because showAddressMarker reads that field for the marker
        // title.
        showAddressMarker(latitude,longitude);
        infoLayout = (LinearLayout)findViewById(R.id.pingan_activity_map_show);
        navText = (TextView)findViewById(R.id.pingan_activity_map_nav);
        navText.setOnClickListener(this);
        findViewById(R.id.pingan_activity_map_baidu).setOnClickListener(this);
        findViewById(R.id.pingan_activity_map_gold).setOnClickListener(this);
        findViewById(R.id.pingan_activity_map_tengxun).setOnClickListener(this);
        // Any touch on the map collapses an open navigation bar, so the bar behaves like a popup
        // dismissed by tapping elsewhere.
        mapView.getMap().setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) { //响应触摸事件
                if(infoLayout.getVisibility() == View.VISIBLE){
                    hideNavLayer();
                }
            }
        });
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only the destination marker opens an info window; the self-location marker added
                // by the locate button is ignored here.
                if(marker == addressMarker){
                    showMarkerInfo(marker);
                    Log.e("百度地图","点击覆盖物事件");
                }
                return false;
            }
        });
        // Opens the info window right away so the destination title is visible without a tap.
        if(addressMarker != null){
            showMarkerInfo(addressMarker);
        }
    }

    /**
     * Builds a text bubble holding the marker's title and shows it as the map's info window. The
     * anchor is nudged 0.0004° north and 0.00005° east of the marker and then raised a further 100
     * pixels by the y offset, so the bubble sits above the icon instead of covering it. Tapping
     * the text hides the window again.
     */
    private void showMarkerInfo(Marker marker) {
        double lat = marker.getPosition().latitude + 0.0004 ;
        double lon = marker.getPosition().longitude + 0.00005;
        View v = LayoutInflater.from(this).inflate(R.layout.pingan_item_map,null);
        TextView tv = (TextView)v.findViewById(R.id.pingan_map_txt);
        LatLng pt = new LatLng(lat, lon); //根据经纬度动态加载lat / lng的值
        tv.setText(marker.getTitle());
        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
            public void onInfoWindowClick() {
                mapView.getMap().hideInfoWindow();
            }
        };
        infoWindow = new InfoWindow(v, pt, -100); //构造InfoWindow	根据覆盖物的位置确定位置
        mapView.getMap().showInfoWindow(infoWindow); //SHOW
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getMap().hideInfoWindow();
            }
        });
    }

    /**
     * Collapses the navigation bar and restores the nav text's default label; INVISIBLE keeps the
     * bar's space in the layout, and onClick reads the open state from this visibility.
     */
    private void hideNavLayer() {
        infoLayout.setVisibility(View.INVISIBLE);
        navText.setText("导航");
    }

    @Override
    public void onClick(View v) {
        // The nav text toggles the bar; each of the three app buttons builds a URI for its target
        // app, launches it only if that package is installed, and closes the bar on every outcome.
        switch (v.getId()){
            case R.id.pingan_activity_map_nav:
                if(infoLayout.getVisibility() == View.VISIBLE) {
                    hideNavLayer();
                }else{
                    infoLayout.setVisibility(View.VISIBLE);
                    navText.setText("再次点击取消导航");
                }
                break;
            case R.id.pingan_activity_map_baidu:  //百度地图导航
                try{
                    // The destination coordinates and the encoded address are concatenated. A
                    // URISyntaxException goes to onNavError.
                    Intent intent = Intent.getIntent("intent://map/marker?location="+latitude+","+longitude+"&title="+Uri.encode(address)+"&content=示例专业团队&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                    // The installed check comes after the URI is parsed, so a malformed URI goes
                    // to onNavError even when the app is absent.
                    if(isAppInstalled("com.baidu.BaiduMap")){
                        startActivity(intent);
                        hideNavLayer();
                    }else{
                        ToastUtils.showToast(this,"对不起,您没有安装百度地图客户端");
                        hideNavLayer();
                    }
                }catch (URISyntaxException e){
                    e.printStackTrace();
                    onNavError();
                }
                break;
            case R.id.pingan_activity_map_gold:  //高德地图导航
                try{
                    // Opens the destination in the app with package com.autonavi.minimap through
                    // its androidamap scheme; unlike the route planner below, it needs no current
                    // position.
                    Intent intent = Intent.getIntent("androidamap://viewMap?sourceApplication="+"我的位置"+"&poiname="+Uri.encode(address)+"&lat="+latitude+"&lon="+longitude+"&dev=0");
                    if(isAppInstalled("com.autonavi.minimap")){
                        startActivity(intent);
                        hideNavLayer();
                    }else{
                        ToastUtils.showToast(this,"对不起,您没有安装高德地图客户端");
                        hideNavLayer();
                    }
                }catch (URISyntaxException e){
                    e.printStackTrace();
                    onNavError();
                }
                break;
            case R.id.pingan_activity_map_tengxun:  //腾讯地图导航
                try {
                    Log.e("获取的定位数据","纬度:"+String.valueOf(coordinates.get("weidu"))+" 经度:"+String.valueOf(coordinates.get("jingdu")));
                    // Route planning needs the device's own position as its start, so it is
                    // refused until a fix replaces the placeholder; e.g. a stored latitude of 30.0
                    // passes, while the initial 100.0 fails and shows the toast.
                    if(coordinates.get("weidu") < 100){
                    // Both fromcoord and tocoord are written as latitude,longitude; the start is
                    // the last fix stored by the location listener.
                    Intent intent = Intent.getIntent("qqmap://map/routeplan?type=drive&from="+"我的位置"+"&fromcoord="+String.valueOf(coordinates.get("weidu"))+","+String.valueOf(coordinates.get("jingdu"))+"&to="+Uri.encode(address)+"&tocoord="+latitude+","+longitude+" ");
                    if(isAppInstalled("com.tencent.map")){
                        startActivity(intent);
                        hideNavLayer();
                    }else{
                        ToastUtils.showToast(this,"对不起,您没有安装腾讯地图客户端");
                        hideNavLayer();
                    }
                }else{
                    ToastUtils.showToast(this,"对不起,腾讯地图客户端没有定位成功");
                    hideNavLayer();
                    }
                }catch (URISyntaxException e){
                    e.printStackTrace();
                    onNavError();
                }
                break;
        }
    }

    /**
     * Creates the location client and registers its listener but does not start it; the caller
     * does. The options ask for GPS with network-first priority, Baidu bd09ll coordinates so fixes
     * line up with the map's markers, and a new fix every 10000 ms. Also wires the locate button,
     * which uses whatever fix the listener stored last.
     */
    private void initLocation(){
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型 百度坐标
        option.setPriority(LocationClientOption.NetWorkFirst); // 设置定位优先级 网络优先级
        option.setProdName("LocationDemo"); // 设置产品线名称
        option.setScanSpan(10000); //设置10秒刷新一次
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Each callback overwrites both keys with the newest fix; a null location leaves
                // the previous values, or the placeholders, in place.
                if (bdLocation != null) {
                    coordinates.put("weidu",bdLocation.getLatitude());
                    coordinates.put("jingdu",bdLocation.getLongitude());
                    Log.e("定位获取的经纬度","纬度:"+String.valueOf(coordinates.get("weidu"))+" 经度:"+String.valueOf(coordinates.get("jingdu")));
                }
            }
        });
        findViewById(R.id.pingan_activity_map_loc).setOnClickListener(new View.OnClickListener() {  //点击定位自己的位置
            @Override
            public void onClick(View v) {
                Log.e("点击定位","纬度:"+String.valueOf(coordinates.get("weidu"))+" 经度:"+String.valueOf(coordinates.get("jingdu")));
                // Acts only once a real fix exists (latitude below the placeholder 100); otherwise
                // asks the user to wait.
                if(coordinates.get("weidu") < 100){
                // Removes the previous self marker so repeated taps leave only one marker for the
                // current position.
                if(selfMarker != null){
                    Log.e("点击定位","删除上一个自己定位的覆盖物");
                    selfMarker.remove();
                }
                LatLng ll = new LatLng(coordinates.get("weidu"),coordinates.get("jingdu"));
                BitmapDescriptor bitmap = BitmapDescriptorFactory.
                        fromResource(R.drawable.pingan_map_add);
                MarkerOptions options = new MarkerOptions().
                        position(ll).
                        icon(bitmap);
                // Uses the same icon as the destination marker, then centres the view on the fix
                // at zoom 14.
                selfMarker = (Marker)mapView.getMap().addOverlay(options);
                MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().
                        target(ll).zoom(14).build());
                mapView.getMap().setMapStatus(update);
                }else{
                    ToastUtils.showToast(MapActivity.this,"请稍后，正在获取定位");
                }
            }
        });
    }

    /**
     * Adds the destination marker with the address as its title, which showMarkerInfo later
     * displays, and centres the map on it at zoom 14. The parameters shadow the fields of the same
     * name; initViews passes those fields' values.
     */
    private void showAddressMarker(double latitude,double longitude){
        BaiduMap map = mapView.getMap();
        LatLng ll = new LatLng(latitude,longitude);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.
                fromResource(R.drawable.pingan_map_add);
        MarkerOptions options = new MarkerOptions().
                position(ll).
                icon(bitmap);
        addressMarker = (Marker)(map.addOverlay(options));
        addressMarker.setTitle(address);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().
                target(ll).zoom(14).build());
        map.setMapStatus(update);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map view; the client is stopped and dropped only if it is still running at
        // this point.
        mapView.onDestroy();
        if(locationClient != null && locationClient.isStarted()){
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location updates stop while the activity is not visible; the client object is kept so
        // onRestart can start it again.
        if(locationClient != null && locationClient.isStarted()){
            locationClient.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(locationClient != null){
            // Restarts the updates stopped in onStop.
            locationClient.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is resumed and paused together with the activity, as the map SDK's view
        // expects.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Returns whether the given package is installed.
     */
    private boolean isAppInstalled(String packageUrl){
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that case becomes false; flags 0 request no extra details.
            getPackageManager().getPackageInfo(packageUrl, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shared handler for a navigation URI that cannot be parsed: it tells the user and closes the
     * navigation bar like the other outcomes.
     */
    private void onNavError(){
        ToastUtils.showToast(this, "启动外部地图异常");
        hideNavLayer();

    }

    /**
     * Logs the tapped coordinate or the tapped POI and does nothing else.
     */
    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {

        /**
         * 地图单击事件回调函数
         *
         * @param latLng 点击的地理坐标
         */
        @Override
        public void onMapClick(LatLng latLng) {
            Log.e("地图单击事件回调函数", latLng.toString());
        }

        /**
         * 地图内 Poi 单击事件回调函数
         *
         * @param mapPoi 点击的 poi 信息
         */
        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            Log.e("百度地图单击事件回调函数", mapPoi.toString());
            return false;
        }
    };
}
