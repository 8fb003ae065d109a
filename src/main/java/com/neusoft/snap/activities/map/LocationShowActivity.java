/*
 * Shows a target position taken from the launching intent on a Baidu map, together with its name
 * and address, and lets the user add their own position and hand the target to an external map app
 * for navigation. onCreate finds the views, sets up the map, attaches listeners, and then reads
 * the intent extras and draws the target marker through showLocation. The locate button asks for
 * location permission first, and only then does locateCurrent start location updates, each fix
 * replacing the user's own marker. The navigation button opens a chooser with Baidu and Amap
 * entries. The lifecycle callbacks forward to the MapView and to the location client when one is
 * set.
 */
package com.neusoft.snap.activities.map;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.neusoft.libuicustom.ContextMenuDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.utils.LocationHelper;
import com.neusoft.snap.utils.MapNavigationHelper;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.vo.LocationVO;
import com.permission.runtime.request.PermissionGroups;
import com.permission.runtime.request.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class LocationShowActivity extends NmafFragmentActivity {

    private MapView mapView;
    private BaiduMap baiduMap;
    LocationClient locationClient;
    private LocationVO currentLocation;
    private ImageButton locateButton;
    private SnapTitleBar titleBar;

    /**
     * Marker for the user's own position. It stays null until the first fix, and locateCurrent
     * uses that to decide between clearing the whole map and removing only this marker.
     */
    private Marker currentMarker = null;
    /**
     * Target coordinates read from the intent. They are reused to redraw the target after the map
     * is cleared and to build the navigation requests.
     */
    private double latitude;
    private double longitude;

    BDLocation bdLocation = null;
    private String address;
    private String name;
    private TextView addressView;
    private TextView nameView;
    ImageButton navigationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews must run first because the listeners attach to views it
        // finds, and initData writes into those views and needs the baiduMap that initMap assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_show);
        initViews();
        initListeners();
        initData();
    }

    /** 初始化控件 */
    public void initViews() {
        mapView = (MapView) findViewById(R.id.location_map_view);
        locateButton = (ImageButton) findViewById(R.id.location_image_button_current);
        navigationButton = (ImageButton) findViewById(R.id.location_show_iv_navigation);
        addressView = (TextView) findViewById(R.id.location_address);
        nameView = (TextView) findViewById(R.id.location_name);
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        // Called last here because initMap needs mapView from the lookups above.
        initMap();
    }

    public void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location is only started once the permission is granted. On denial, a dialog is
                // shown with the location permission description.
                PermissionRequester.with(getActivity()).permissions(PermissionGroups.LOCATION)
                        .request(new PermissionRequester.Callback() {
                            @Override
                            public void onGranted(int requestCode) {
                                // 申请成功
                                locateCurrent();
                            }

                            @Override
                            public void onDenied(int requestCode) {
                                // 申请失败
                                showPermissionDeniedDlg(
                                        getString(R.string.permission_location_des), false);
                            }
                        });
            }
        });

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigateClicked();
            }
        });
    }

    /**
     * 显示地图选择对话框
     */
    private void showMapAppChooser() {
        // The entries appear in the order added: Baidu, Amap, then cancel, which has a null
        // listener.
        final List<ContextMenuDialog.ContextMenuItem> items = new ArrayList<>();
        // 添加百度地图
        items.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.map_baidu),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The app is detected by package name. Baidu receives the stored target
                        // coordinates unchanged, while Amap receives converted ones.
                        if (MapNavigationHelper.isAppInstalled("com.baidu.BaiduMap")) {
                            MapNavigationHelper.navigateToBaidu(getActivity(),
                                    "test", null, latitude, longitude, "1", "2");
                        } else {
                            ToastUtils.showToast(LocationShowActivity.this.getActivity(),
                                    "您还没有安装百度地图");
                        }
                    }
                }));
        // 添加高德地图
        items.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.map_gaode),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapNavigationHelper.isAppInstalled("com.autonavi.minimap")) {
                            // The converted pair comes back as an array with latitude at index 0
                            // and longitude at index 1, matching the order of the navigateToAmap
                            // arguments.
                            double latLng[] = MapNavigationHelper.convertCoordinates(
                                    latitude, longitude);
                            MapNavigationHelper.navigateToAmap(getActivity(), "test", null,
                                    latLng[0], latLng[1], "0", "2");
                        } else {
                            ToastUtils.showToast(LocationShowActivity.this.getActivity(),
                                    "您还没有安装高德地图");
                        }
                    }
                }));
        items.add(new ContextMenuDialog.ContextMenuItem(getString(R.string.cancel_button), null));
        if (items.size() > 0) {
            ContextMenuDialog chooserDlg = new ContextMenuDialog(getActivity());
            for (ContextMenuDialog.ContextMenuItem item : items) {
                // Every item must be added before layoutItems, and layoutItems must run before
                // show, so that the dialog shows all entries.
                chooserDlg.addItem(item);
            }
            chooserDlg.layoutItems();
            chooserDlg.show();
        }
    }

    // 点击导航按钮的处理
    public void onNavigateClicked() {
        showMapAppChooser();
    }

    public void locateCurrent() {
        // Each received fix goes through the callback below. The updating and failure callbacks do
        // nothing, so a failed fix leaves the map as it was.
        LocationHelper.startLocation(getActivity(), 2000,
                new LocationHelper.LocationCallback() {
                    @Override
                    public void onLocationReceived(LocationVO location) {
                        currentLocation = location;
                        // On the first fix there is no own marker yet, so the whole map is
                        // cleared and the target marker is drawn again by showLocation.
                        // Later fixes only replace the previous own marker.
                        if (currentMarker != null) {
                            currentMarker.remove();
                        } else {
                            baiduMap.clear();
                            showLocation(latitude, longitude);
                        }
                        // The new marker is stored so the next fix can remove it instead of
                        // stacking markers.
                        currentMarker = LocationHelper.addMarker(location.getLatitude().doubleValue(),
                                location.getLongitude().doubleValue(), R.drawable.icon_gcoding,
                                baiduMap, 0, true);
                    }

                    @Override
                    public void onLocationUpdating() {

                    }

                    @Override
                    public void onLocationFailed() {

                    }
                });
    }

    /**
     * 初始化地图控件
     */
    private void initMap() {
        LocationHelper.hideOverlays(mapView, false, true);
        mapView.setLongClickable(true);
        baiduMap = mapView.getMap();
        // Initial zoom level 16. Once initData runs, showLocation animates to zoom 17 centred on
        // the target.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16.0F));
    }

    public void initData(){
        // A missing extra yields 0.0, so the target falls back to latitude 0, longitude 0.
        latitude = getIntent().getDoubleExtra("latitude",0.0);
        longitude = getIntent().getDoubleExtra("longitude",0.0);
        // Empty placeholder until locateCurrent replaces it with a real fix.
        currentLocation = new LocationVO();
        address = getIntent().getStringExtra("address");
        name = getIntent().getStringExtra("name");
        nameView.setText(name);
        addressView.setText(address);
        showLocation(latitude,longitude);
    }

    /**
     * x is the latitude and y the longitude, in LatLng's order. The draggable marker is drawn at
     * zIndex 4, and then the camera animates to the point at zoom 17.
     */
    public void showLocation(double x,double y){
        //显示获取到的地址信息
        LatLng latlng = new LatLng(x, y);
        //定义Maker坐标点
        MarkerOptions option = new MarkerOptions()
                .position(latlng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_locating))
                .zIndex(4)
                .draggable(true);
        //在地图上添加Marker，并显示
        baiduMap.addOverlay(option);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latlng, 17f);
        baiduMap.animateMapStatus(u);
    }

    @Override
    protected void onPause() {
        // The map view is paused and any location client stopped before the superclass pause.
        // onResume below does the mirror image and also enables the my-location layer.
        mapView.onPause();
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onPause();
        bdLocation = null;
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        if (locationClient != null) {
            locationClient.start();
        }
        baiduMap.setMyLocationEnabled(true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped before the map view is destroyed.
        if (locationClient != null) {
            locationClient.stop();
        }
        mapView.onDestroy();
        super.onDestroy();
    }
}
