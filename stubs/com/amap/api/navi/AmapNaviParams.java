// Stand-in for AMap's com.amap.api.navi.AmapNaviParams (what the navigation page is opened with).
package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.List;

public class AmapNaviParams {
    final Poi start;
    final List<Poi> ways;
    final Poi end;

    /**
     * naviType and pageType are ignored here, whereas AMap's params keep them for the page.
     */
    public AmapNaviParams(Poi start, List<Poi> ways, Poi end, AmapNaviType naviType, AmapPageType pageType) {
        this.start = start;
        this.ways = ways;
        this.end = end;
    }

    /** The stand-in never destroys the shared AMapNavi when the page closes, whatever is asked. */
    public void setNeedDestroyDriveManagerInstanceWhenNaviExit(boolean destroy) {
    }
}
