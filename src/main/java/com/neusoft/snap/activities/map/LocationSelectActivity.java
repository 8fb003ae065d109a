/*
 * A map screen where the user picks a place and returns its coordinates, address and name to the
 * caller. On start it locates the user through LocationHelper and drops a marker. Each finished
 * map move, except the one a list tap causes, reverse-geocodes the map centre, lists nearby places
 * with the centre as the first row, and shows the send button. latitude, longitude, address and
 * locationName hold the current pick; the location fix, the geocode result and list taps all
 * overwrite them. returnResult writes them into the launching intent as the RESULT_OK result.
 */
package com.neusoft.snap.activities.map;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.adapter.PoiAdapter;
import com.neusoft.snap.utils.LocationHelper;
import com.neusoft.snap.utils.PermissionUtils;
import com.neusoft.snap.vo.LocationVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地址
 * 
 */
public class LocationSelectActivity extends NmafFragmentActivity {
	private SnapTitleBar titleBar; // 顶部标题栏
	private MapView mapView; // 中间地图控件
	private BaiduMap baiduMap; // 地图基本信息
	private LocationVO currentLocation; // 当前用户位置
	private ListView poiListView; // 底部的兴趣点列表
	private PoiAdapter poiAdapter;
	private ImageButton locateButton; // 当前位置定位按钮
	private ProgressBar progressBar; // 等待标识

	private Marker locationMarker = null; // 定位图标
	private List<PoiInfo> poiList = null;
	/**
	 * A list tap clears this so the camera move it causes does not search again and replace the
	 * list; onMapStatusChangeFinish sets it back to true.
	 */
	private boolean shouldRefreshOnMove = true;
	/**
	 * These starting values are always replaced before the send button can appear, because only a
	 * geocode result shows it.
	 */
	private double latitude = 41.0;
	private double longitude = 123.0;
	private String address = "";
	private String locationName = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_select);

		initViews();
		initListeners();
		initLocation();
	}

	@Override
	protected void onPause() {
		// Location updates stop while paused. lastLocation is reset so the first fix after
		// resuming redraws the marker even at the same spot.
		mapView.onPause();

		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
		lastLocation = null;
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		// The my-location layer is enabled again on every resume.
		baiduMap.setMyLocationEnabled(true);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * 初始化界面元素
	 */
	public void initViews() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		// Send stays hidden until a reverse geocode succeeds, so returnResult cannot run before
		// then.
		titleBar.hideRightLayout(); // 未获取到位置前不能发送
		mapView = (MapView) findViewById(R.id.location_map_view);
		poiListView = (ListView) findViewById(R.id.location_list_view_around);
		locateButton = (ImageButton) findViewById(R.id.location_image_button_current);
		progressBar = (ProgressBar) findViewById(R.id.location_progress);
		initMap();
	}

	/**
	 * 监听器
	 */
	public void initListeners() {
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});

		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locateCurrent();
			}
		});

		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // 选中poi列表中的一项
				// This suppresses the search for the camera move that moveMapTo triggers, so the
				// tapped list and its selection survive.
				shouldRefreshOnMove = false;
				// The tapped row's coordinates, address and name become the result. Row 0 is the
				// geocoded centre, whose name and address are the same joined text.
				latitude = poiList.get(position).location.latitude;
				longitude = poiList.get(position).location.longitude;
				address = poiList.get(position).address;
				locationName = poiList.get(position).name;
				LocationHelper.moveMapTo(poiList.get(position).location.latitude, poiList.get(position).location.longitude, baiduMap);
				poiListView.setSelection(position);
				// The tapped position is passed so the adapter moves the selection mark to that
				// row.
				poiAdapter.updateData(poiList, position);// 修改选中图标
			}
		});
	}

	/**
	 * 返回选中的结果
	 */
	public void returnResult() {
		Intent intent = getIntent();
		// The result goes into the intent that started this screen, so any extras the caller sent
		// come back as well.
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("address", address);
		intent.putExtra("name", locationName);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	LocationClient locationClient;
	BDLocation lastLocation = null;

	public void initLocation() {
		locateCurrent();
	}

	public void locateCurrent() {
		// 定位前不能发送
		titleBar.hideRightLayout();
		LocationHelper.startLocation(getActivity(), 2000, new LocationHelper.LocationCallback() {
			@Override
			public void onLocationReceived(LocationVO locationVO) {
				latitude = locationVO.getLatitude();
				longitude = locationVO.getLongitude();
				// Only the name is rebuilt here; the search the map's move starts (onPoiResult) sets the address.
				locationName = locationVO.getProvince() + locationVO.getCity() + locationVO.getDistrict() + locationVO.getStreet() + locationVO.getStreetNum();
				currentLocation = locationVO;
				// An earlier marker is removed on its own; on the first fix the whole map is
				// cleared instead, before the new marker is added.
				if (locationMarker != null) {
					locationMarker.remove();
				} else {
					baiduMap.clear();
				}
				locationMarker = LocationHelper.addMarker(locationVO.getLatitude(), locationVO.getLongitude(), R.drawable.icon_gcoding, baiduMap, 0, true);
				// Double.MIN_VALUE in either coordinate opens the location-permission dialog, and
				// denying it closes the screen. By then a marker has already been placed at those
				// values.
				if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
					PermissionUtils.showLocationPermissionDialog(LocationSelectActivity.this, new PermissionUtils.PermissionCallback() {

						@Override
						public void onDenied() {
							finish();
						}
					});
				}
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
	 * For each BDLocation that differs from the last one, this clears the map, adds a draggable
	 * marker and animates to it at zoom 17.
	 */
	public class LocationReceiver implements BDLocationListener {

		// 得到地图接口的信息后，更新界面，并描点
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				Log.d("map", "On location change received:" + location);
				Log.d("map", "addr:" + location.getAddrStr());
				hideLoading();
				// Exact double equality with lastLocation skips the redraw; onPause clears
				// lastLocation so a fix after resuming always redraws.
				if (lastLocation != null && lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude()) {
					Log.d("map", "same location, skip refresh");
				} else {
					lastLocation = location; // 缓存上次所在的位置，如果位置没有变化不需要刷新描点
					// clear removes every overlay, including any marker that locateCurrent added.
					baiduMap.clear();
					LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
					LatLng convertPoint = toMapCoordinate(point);
					MarkerOptions option = new MarkerOptions().position(convertPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)).zIndex(4).draggable(true);
					baiduMap.addOverlay(option);

					MapStatusUpdate ms = MapStatusUpdateFactory.newLatLngZoom(convertPoint, 17.0f);
					baiduMap.animateMapStatus(ms);
				}
			}
		}

		// 坐标不做转换，原样返回
		private LatLng toMapCoordinate(LatLng oriPoint) {
			// The conversion is the identity: the point reaches the map unchanged.
			return oriPoint;
		}
	}

	public LocationReceiver locationReceiver = new LocationReceiver();

	/**
	 * 初始化地图
	 */
	private void initMap() {
		// The zoom starts at 17, the same level the receiver animates to.
		LocationHelper.hideOverlays(mapView, false, true);
		mapView.setLongClickable(true);
		baiduMap = mapView.getMap();

		float initZoom = 17.0f;
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(initZoom));

		// Every finished camera move, programmatic ones included, goes through the listener below.
		baiduMap.setOnMapStatusChangeListener(mapStatusListener);

	}

	BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {

		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {
		}

		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			// When true, the code searches around the new centre. When false, a list tap moved the
			// map, so the search is skipped once and the flag is re-armed.
			if (shouldRefreshOnMove) {
				LatLng point = new LatLng(mapStatus.target.latitude, mapStatus.target.longitude);
				searchNearby(point, true); // 地图拖动完成，获取点位信息，需要刷新
			} else {
				shouldRefreshOnMove = true;
			}

		}
	};

	public void searchNearby(LatLng point, boolean force) {
		// Send is hidden at once, so an old pick cannot be sent while the new search runs.
		titleBar.hideRightLayout();
		progressBar.setVisibility(View.VISIBLE);
		// The list object the adapter shows is emptied and redrawn. On the first search poiList is
		// null and the list view is left untouched.
		if (poiList != null) {
			poiList.clear();
			showPoiList(poiList, 0);
		}
		LocationHelper.reverseGeocode(point.latitude, point.longitude, new LocationHelper.GeoCodeCallback() {

			@Override
			public void onPoiResult(LocationVO locationVO, List<PoiInfo> reverseGeoCodeList) {
				titleBar.showRightLayout();
				progressBar.setVisibility(View.INVISIBLE);
				// The code works on a clone of the geocode result. Address and name both become
				// the province, city, district, street and number joined with no separators.
				currentLocation = (LocationVO) locationVO.clone();
				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();
				locationName = address = currentLocation.getProvince() + currentLocation.getCity() + currentLocation.getDistrict() + currentLocation.getStreet() + currentLocation.getStreetNum();
				if(poiList==null){
					poiList=new ArrayList<PoiInfo>();
				}
				// The same list instance is reused, so the adapter keeps pointing at the current
				// data.
				poiList.clear();
				if (reverseGeoCodeList != null) {
					poiList.addAll(reverseGeoCodeList);
				} else {
					// A null result means no nearby places and shows a toast, yet the centre row
					// is still added below, leaving a one-row list.
					Toast.makeText(getActivity(), "该周围没有热点建筑", Toast.LENGTH_SHORT).show();
				}

				// list数组的第一个poi为当前位置

				PoiInfo first = new PoiInfo();
				// Row 0 is the map centre itself, with the joined text as both name and address,
				// so tapping it returns the geocoded spot.
				first.name = first.address = currentLocation.getProvince() + currentLocation.getCity() + currentLocation.getDistrict() + currentLocation.getStreet() + currentLocation.getStreetNum();
				first.location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				poiList.add(0, first);

				// Index 0 marks the centre row as selected, matching the pick set above.
				showPoiList(poiList, 0);
			}

			@Override
			public void onGeoCodeFailed() {
				// Send stays hidden on failure, so no pick can be returned until a later search
				// succeeds.
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void showPoiList(List<PoiInfo> list, int index) {
		poiListView.setVisibility(View.VISIBLE);

		// The first call creates the adapter on this same list and scrolls to the top; later calls
		// pass the selected index to updateData.
		if (poiAdapter == null) {
			poiAdapter = new PoiAdapter(getActivity(), list);
			poiListView.setAdapter(poiAdapter);
			poiListView.setSelection(0);
		} else {
			poiAdapter.updateData(list,index);
		}

	}
	
}
