/*
 * Holds a position as coordinates plus province, city, district, street and street number, and the
 * fix details of a location reading: time, type, radius, speed, satellites, direction and
 * operationers. Address parts and coordinates can be read and written, but the fix details and
 * locName can only be set here. clone gives a separate object with the same values, so later
 * setters on either one leave the other unchanged.
 */
package com.neusoft.snap.vo;

/**
 * A located or reverse-geocoded position: coordinates, address parts, and the fix details of the location SDK.
 */
public class LocationVO implements Cloneable {
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;
    private String locName;
    /**
     * latitude and longitude are boxed Doubles, so they are null until set, and unboxing a null
     * into a double throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private String time;
    private int locType;
    private float radius;
    private float speed;
    private int satellite;
    private float direction;
    private int operationers;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSatellite(int satellite) {
        this.satellite = satellite;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setOperationers(int operationers) {
        this.operationers = operationers;
    }

    /**
     * A copy of this location; every field is immutable, so the copy shares nothing that can change.
     */
    @Override
    public Object clone() {
        try {
            // Object.clone copies each field as it is; since the class implements Cloneable, the
            // catch is not expected to run, and turning it into an AssertionError spares callers a
            // try block.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
