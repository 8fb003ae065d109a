/*
 * Holds one place's address text with its latitude and longitude. Until the setters run, the
 * address is null and both coordinates are 0.0, which is itself a valid point.
 */
package com.neusoft.snap.vo;

/**
 * A nearby place offered when tagging a feed post with a position.
 */
public class PositionVO {
    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
