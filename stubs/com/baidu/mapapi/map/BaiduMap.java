// Stand-in for the Baidu Map SDK's BaiduMap: keeps the overlays added and the map status, for tests to read.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus.Builder().build();

    BaiduMap() {
    }

    public synchronized Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlays.add(overlay);
        return overlay;
    }

    /** What the map shows now, in the order it was added. */
    public synchronized List<Overlay> getOverlays() { return Collections.unmodifiableList(new ArrayList<>(overlays)); }
    public synchronized void clear() { overlays.clear(); }
    public void setMyLocationEnabled(boolean enabled) { }
    public void setMapStatus(MapStatusUpdate update) { status = update.applyTo(status); }
    /**
     * Applied at once here; the SDK animates the change.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }
    public MapStatus getMapStatus() { return status; }
}
