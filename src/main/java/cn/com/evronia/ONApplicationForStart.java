package cn.com.evronia;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;

/**
 * Baidu side of the app start: SDK, location privacy consent and the Baidu geofence.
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
