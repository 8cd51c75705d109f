// Stand-in for the Baidu Search SDK's GeoCoder: keeps its listener (the code starts no geocoding request).
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }
}
