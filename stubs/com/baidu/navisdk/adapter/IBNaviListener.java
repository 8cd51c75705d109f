// Stand-in for the Baidu Navigation SDK's IBNaviListener (the guide's callbacks the code uses).
package com.baidu.navisdk.adapter;

import com.baidu.navisdk.adapter.struct.BNaviLocation;

public interface IBNaviListener {
    enum DayNightMode { DAY }

    void onNaviGuideEnd();

    void onSpeedUpdate(int speed, int speedLimit);

    void onLocationChange(BNaviLocation location);

    void onArrivedWayPoint(int index);

    void onStartYawing(String flag);
}
