// Stand-in for AMap's com.amap.api.services.district.DistrictSearchQuery.
package com.amap.api.services.district;

public class DistrictSearchQuery {
    String keywords = "";
    boolean showBoundary;
    int subDistrict = 1;

    public void setKeywords(String keywords) {
        this.keywords = keywords == null ? "" : keywords;
    }

    public void setShowBoundary(boolean showBoundary) {
        this.showBoundary = showBoundary;
    }

    public void setSubDistrict(int subDistrict) {
        this.subDistrict = subDistrict;
    }
}
