// Stand-in for the Baidu Map SDK's MyLocationData (the "my location" dot).
package com.baidu.mapapi.map;

public final class MyLocationData {
    MyLocationData(float accuracy, double latitude, double longitude) {
    }

    public static final class Builder {
        private float accuracy;
        private double latitude, longitude;

        public Builder accuracy(float accuracy) { this.accuracy = accuracy; return this; }
        public Builder latitude(double latitude) { this.latitude = latitude; return this; }
        public Builder longitude(double longitude) { this.longitude = longitude; return this; }
        public MyLocationData build() { return new MyLocationData(accuracy, latitude, longitude); }
    }
}
