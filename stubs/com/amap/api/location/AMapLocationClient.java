// Stand-in for AMap's com.amap.api.location.AMapLocationClient: GPS fixes from Android's LocationManager, addressed by the geocoder stand-in.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

public class AMapLocationClient {
    private static boolean addressService = true;
    private final Context context;
    private final LocationManager manager;
    private final LocationListener gps = this::onFix;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether AMap's own address service answers (it needs the network); off, fixes come without address fields. */
    public static void setAddressService(boolean answers) {
        addressService = answers;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        try {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACCESS_FINE_LOCATION");   // as Android's LocationManager does (Robolectric's doesn't check)
            }
            // Only the GPS provider is used here, whereas AMap's client can also locate by network
            // and Wi-Fi.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, gps, Looper.getMainLooper());
        } catch (SecurityException e) {
            AMapLocation failed = new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
            new Handler(Looper.getMainLooper()).post(() -> deliver(failed));
        }
    }

    public void stopLocation() {
        manager.removeUpdates(gps);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void onFix(Location fix) {
        if (option.onceLocation) {
            stopLocation();
        }
        // The fix's coordinates pass through unchanged, whereas AMap's SDK gives GCJ-02
        // coordinates for points in China.
        AMapLocation loc = new AMapLocation(fix);
        if (option.needAddress && addressService) {
            try {
                RegeocodeAddress a = new GeocodeSearch(context).getFromLocation(
                        new RegeocodeQuery(new LatLonPoint(fix.getLatitude(), fix.getLongitude()), 200, GeocodeSearch.AMAP));
                loc.country = a.getCountry();
                loc.province = a.getProvince();
                loc.city = a.getCity();
                loc.district = a.getDistrict();
                loc.adCode = a.getAdCode();
                loc.street = a.getStreetNumber().getStreet();
                loc.streetNum = a.getStreetNumber().getNumber();
                loc.address = a.getFormatAddress();
            } catch (AMapException outsideData) {
                // No address outside the stand-in's data: the fields stay empty, as AMap leaves them when it has none.
            }
        }
        deliver(loc);
    }

    private void deliver(AMapLocation loc) {
        if (listener != null) {
            listener.onLocationChanged(loc);
        }
    }
}
