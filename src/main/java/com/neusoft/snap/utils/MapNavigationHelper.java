package com.neusoft.snap.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.neusoft.nmaf.util.AppContextHolder;

/**
 * Hands a destination to an installed map app for navigation.
 */
public class MapNavigationHelper {

    public static boolean isAppInstalled(String packageName) {
        try {
            AppContextHolder.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Navigation in Baidu Map to the point, in Baidu (BD-09) coordinates. dev and style are the
     * Amap options of the same call and do not apply here.
     */
    public static void navigateToBaidu(Activity activity, String appName, String poiName, double lat, double lon,
                                       String dev, String style) {
        StringBuilder uri = new StringBuilder("baidumap://map/direction?destination=");
        if (poiName != null) {
            uri.append("name:").append(poiName).append("|");
        }
        uri.append("latlng:").append(lat).append(",").append(lon)
                .append("&coord_type=bd09ll&mode=driving&src=").append(appName);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
    }

    /**
     * Navigation in Amap to the point, in GCJ-02 coordinates (see convertCoordinates). dev is "1"
     * when the point must still be converted from WGS-84, style the route preference.
     */
    public static void navigateToAmap(Activity activity, String appName, String poiName, double lat, double lon,
                                      String dev, String style) {
        StringBuilder uri = new StringBuilder("androidamap://navi?sourceApplication=").append(appName);
        if (poiName != null) {
            uri.append("&poiname=").append(poiName);
        }
        uri.append("&lat=").append(lat).append("&lon=").append(lon)
                .append("&dev=").append(dev).append("&style=").append(style);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        intent.setPackage("com.autonavi.minimap");
        activity.startActivity(intent);
    }

    /**
     * Baidu (BD-09) to Mars (GCJ-02) coordinates, as Amap uses them: {lat, lon}.
     */
    public static double[] convertCoordinates(double lat, double lon) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
