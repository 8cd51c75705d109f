// Stand-in for AMap's com.amap.api.navi.model.AMapCalcRouteResult.
package com.amap.api.navi.model;

/**
 * Holds only the route ids; AMap's result also carries an error code.
 */
public class AMapCalcRouteResult {
    private final int[] routeid;

    public AMapCalcRouteResult(int[] routeid) {
        this.routeid = routeid;
    }

    public int[] getRouteid() {
        return routeid;
    }
}
