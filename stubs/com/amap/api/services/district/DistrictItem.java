// Stand-in for AMap's com.amap.api.services.district.DistrictItem.
package com.amap.api.services.district;

import java.util.ArrayList;
import java.util.List;

/**
 * There are no level, centre or city-code getters here, unlike AMap's DistrictItem.
 */
public class DistrictItem {
    private final String name;
    private final String adcode;
    private final String[] boundary;
    final List<DistrictItem> subDistrict = new ArrayList<>();

    DistrictItem(String name, String adcode, String[] boundary) {
        this.name = name;
        this.adcode = adcode;
        this.boundary = boundary;
    }

    /** One "lon,lat;lon,lat;..." string per ring, empty unless the query asked for boundaries. */
    public String[] districtBoundary() {
        return boundary;
    }

    public List<DistrictItem> getSubDistrict() {
        return subDistrict;
    }

    public String getName() {
        return name;
    }

    public String getAdcode() {
        return adcode;
    }
}
