// Stand-in for AMap's com.amap.api.navi.model.AMapNaviGuide (one line of the route details: a step's road, length and time).
package com.amap.api.navi.model;

public class AMapNaviGuide {
    private final String name;
    private final int length;
    private final int time;

    AMapNaviGuide(String name, int length, int time) {
        this.name = name;
        this.length = length;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    /** Metres. */
    public int getLength() {
        return length;
    }

    /** Seconds. */
    public int getTime() {
        return time;
    }
}
