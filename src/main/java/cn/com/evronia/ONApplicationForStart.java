/*
 * Initializes the Baidu SDKs at app start and builds the shared geofence holder, which other code
 * reads through getWhpysGeoFence; until start has run, that getter returns null.
 */
package cn.com.evronia;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;

/**
 * 应用启动的百度部分：SDK、定位隐私同意、百度电子围栏
 */
public class ONApplicationForStart {
    private static BaiduWhpysGeoFence whpysGeoFence;

    public void start(Context context) {
        LocationClient.setAgreePrivacy(true);
        SDKInitializer.initialize(context);
        whpysGeoFence = new BaiduWhpysGeoFence(context, new MapView(context).getMap());
    }

    public static BaiduWhpysGeoFence getWhpysGeoFence() {
        return whpysGeoFence;
    }
}
