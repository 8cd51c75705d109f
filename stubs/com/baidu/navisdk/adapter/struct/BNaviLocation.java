// Stand-in for the Baidu Navigation SDK's BNaviLocation (a position reported by the guide).
package com.baidu.navisdk.adapter.struct;

public class BNaviLocation {
    private final double latitude, longitude;
    private final float direction;

    public BNaviLocation(double latitude, double longitude, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getDirection() { return direction; }
}
