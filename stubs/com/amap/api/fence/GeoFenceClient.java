// Stand-in for AMap's com.amap.api.fence.GeoFenceClient: answers addGeoFence on the main looper (it sends no enter/leave broadcasts).
package com.amap.api.fence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoFenceClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private GeoFenceListener listener;

    public GeoFenceClient(Context context) {
    }

    public void createPendingIntent(String action) {
    }

    public void setGeoFenceListener(GeoFenceListener listener) {
        this.listener = listener;
    }

    public void setActivateAction(int action) {
    }

    /** A polygon needs at least three points; otherwise the listener gets ERROR_CODE_INVALID_PARAMETER. */
    public void addGeoFence(List<DPoint> points, String customId) {
        if (points == null || points.size() < 3) {
            main.post(() -> listener.onGeoFenceCreateFinished(new ArrayList<>(), GeoFence.ERROR_CODE_INVALID_PARAMETER, customId));
            return;
        }
        GeoFence fence = new GeoFence(customId, points);
        main.post(() -> listener.onGeoFenceCreateFinished(Collections.singletonList(fence), GeoFence.ADDGEOFENCE_SUCCESS, customId));
    }

    /**
     * Does nothing here; AMap's removes the fences added.
     */
    public void removeGeoFence() {
    }
}
