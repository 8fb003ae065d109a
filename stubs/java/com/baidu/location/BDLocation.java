/* Stand-in for the Baidu Location SDK: one location fix. */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    double latitude;
    double longitude;
    int locType;
    float radius;
    float speed;
    int satelliteNumber;
    float direction;
    int operators;
    String time;
    String province;
    String city;
    String district;
    String street;
    String addrStr;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    /**
     * Accuracy radius in metres.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Speed in km/h; GPS fixes only.
     */
    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public float getDirection() {
        return direction;
    }

    /**
     * Mobile operator code (0 when unknown); network fixes only.
     */
    public int getOperators() {
        return operators;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    public String getTime() {
        return time;
    }

    /** Address fields are null unless the option asked for the address. */
    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddrStr() {
        return addrStr;
    }

    @Override
    public String toString() {
        return "BDLocation[type=" + locType + ", latitude=" + latitude + ", longitude=" + longitude + ", time=" + time
                + (addrStr != null ? ", address=" + addrStr : "") + "]";
    }
}
