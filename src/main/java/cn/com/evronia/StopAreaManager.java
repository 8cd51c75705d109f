/*
 * Answers whether a point falls inside one of the loaded parking or service-area fences. It reads
 * the fence map from ONApplicationForStart and reports through a callback invoked on the caller's
 * thread before checkStopArea returns.
 */
package cn.com.evronia;

import android.content.Context;

import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.util.Map;

/**
 * 判断点是否在百度电子围栏的停车场或服务区围栏内
 */
public class StopAreaManager {
    private static volatile StopAreaManager instance;

    public interface StopAreaCallback {
        void onSuccess(boolean inStopArea);
        void onError(String error);
    }

    private StopAreaManager() {
    }

    /**
     * The context is not used; double-checked locking on the volatile field creates one shared
     * instance.
     */
    public static StopAreaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StopAreaManager.class) {
                if (instance == null) {
                    instance = new StopAreaManager();
                }
            }
        }
        return instance;
    }

    public void checkStopArea(LatLng point, StopAreaCallback callback) {
        BaiduWhpysGeoFence geoFence = ONApplicationForStart.getWhpysGeoFence();
        if (geoFence == null) {
            callback.onError("电子围栏未加载");
            return;
        }
        // 东营边界和禁行区与 /api/listTccAndFwq 的围栏共用一个表
        for (Map.Entry<String, Polygon> entry : geoFence.getGeoFences().entrySet()) {
            String id = entry.getKey();
            if (id.equals("dy_geofence_baidu") || id.startsWith("forbidden")) {
                continue;
            }
            if (SpatialRelationUtil.isPolygonContainsPoint(entry.getValue().getPoints(), point)) {
                callback.onSuccess(true);
                return;
            }
        }
        callback.onSuccess(false);
    }
}
