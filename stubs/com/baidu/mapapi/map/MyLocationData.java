// Stand-in for the Baidu Map SDK's MyLocationData (the "my location" dot).
package com.baidu.mapapi.map;

public final class MyLocationData {
    public static final class Builder {
        public Builder accuracy(float accuracy) { return this; }
        public Builder latitude(double latitude) { return this; }
        public Builder longitude(double longitude) { return this; }
        public MyLocationData build() { return new MyLocationData(); }
    }
}
