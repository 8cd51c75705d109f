// Stand-in for the Baidu Search SDK's GeoCoder (the code starts no geocoding request).
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
    }
}
