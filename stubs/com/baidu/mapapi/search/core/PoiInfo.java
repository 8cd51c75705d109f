// Stand-in for the Baidu Search SDK's PoiInfo (one place found).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name, address, province, city, street_id, adCode;
    public LatLng location;

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getStreetId() { return street_id; }
    public String getAdCode() { return adCode; }
    public LatLng getLocation() { return location; }
}
