// Stand-in for the Baidu Geofence SDK's DPoint (a fence vertex).
package com.baidu.geofence.model;

public class DPoint {
    private final double latitude, longitude;

    public DPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
