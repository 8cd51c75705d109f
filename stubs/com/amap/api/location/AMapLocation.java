// Stand-in for AMap's com.amap.api.location.AMapLocation: an Android Location plus AMap's error code and address fields.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int LOCATION_TYPE_GPS = 1;

    int errorCode = LOCATION_SUCCESS;
    String errorInfo = "success";
    String country = "", province = "", city = "", district = "", adCode = "", street = "", streetNum = "", address = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("gps");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * Every successful fix reports GPS here, while AMap reports the source it actually used, such
     * as network.
     */
    public int getLocationType() {
        return errorCode == LOCATION_SUCCESS ? LOCATION_TYPE_GPS : 0;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getAddress() {
        return address;
    }
}
