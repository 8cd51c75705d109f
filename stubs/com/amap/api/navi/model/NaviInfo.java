// Stand-in for AMap's com.amap.api.navi.model.NaviInfo (where on the path the car is).
package com.amap.api.navi.model;

public class NaviInfo {
    private final int curStep;
    private final int curLink;

    public NaviInfo(int curStep, int curLink) {
        this.curStep = curStep;
        this.curLink = curLink;
    }

    public int getCurStep() {
        return curStep;
    }

    public int getCurLink() {
        return curLink;
    }
}
