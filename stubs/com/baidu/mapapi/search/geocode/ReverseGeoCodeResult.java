// Stand-in for the Baidu Search SDK's ReverseGeoCodeResult.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    String address;
    int cityCode;

    public String getAddress() { return address; }
    public int getCityCode() { return cityCode; }
}
