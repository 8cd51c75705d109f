// Stand-in for AMap's com.amap.api.services.district.DistrictResult (its AMapException holds code 1000 on success, as AMap's does).
package com.amap.api.services.district;

import com.amap.api.services.core.AMapException;

import java.util.List;

public class DistrictResult {
    private final List<DistrictItem> district;
    private final AMapException exception;

    DistrictResult(List<DistrictItem> district, AMapException exception) {
        this.district = district;
        this.exception = exception;
    }

    public AMapException getAMapException() {
        return exception;
    }

    public List<DistrictItem> getDistrict() {
        return district;
    }
}
