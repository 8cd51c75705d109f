// Stand-in for the Baidu Geofence SDK's GeoFenceClient: creates polygon fences and answers on the main looper.
package com.baidu.geofence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.geofence.model.DPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoFenceClient {
    public static final int ADDGEOFENCE_SUCCESS = 7;
    public static final int ERROR_PARAMETER = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private GeoFenceListener listener;

    public GeoFenceClient(Context context) {
    }

    public void createPendingIntent(String action) { }
    public void setGeoFenceListener(GeoFenceListener listener) { this.listener = listener; }
    public void setActivateAction(int activateAction) { }
    /**
     * This does nothing here, whereas the Baidu client removes the fences it created.
     */
    public void removeGeoFence() { }

    /** A polygon needs at least three points; the answer comes on the main looper. */
    public void addGeoFence(ArrayList<DPoint> points, String coordType, String customId) {
        List<GeoFence> created = new ArrayList<>();
        if (points != null && points.size() >= 3) {
            created.add(new GeoFence(customId, points));
        }
        int code = created.isEmpty() ? ERROR_PARAMETER : ADDGEOFENCE_SUCCESS;
        main.post(() -> {
            if (listener != null) listener.onGeoFenceCreateFinished(Collections.unmodifiableList(created), code, customId);
        });
    }
}
