// Stand-in for the Baidu Location SDK's LocationClient: hands on to Android's LocationManager (GPS provider).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static boolean agreePrivacy;

    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener fixes = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    /** Like the SDK, refuses to work before the privacy agreement has been set. */
    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) throw new Exception("LocationClient: setAgreePrivacy(true) has not been called");
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) { listeners.add(listener); }
    public void unRegisterLocationListener(BDLocationListener listener) { listeners.remove(listener); }
    public LocationClientOption getLocOption() { return option; }
    public boolean isStarted() { return started; }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (started) {
            stop();
            start();
        }
    }

    public void start() {
        if (started) return;
        started = true;
        try {
            // Only the GPS provider is used here, whatever the options say; the SDK also locates
            // by network.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0f, fixes, Looper.getMainLooper());
        } catch (SecurityException noPermission) {
            // the SDK reports nothing without the location permission
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(fixes);
    }

    /** A scan span under 1000 ms means a single fix, as in the SDK. */
    private void deliver(Location fix) {
        if (option.scanSpan < 1000) stop();
        BDLocation location = new BDLocation(fix, option.isNeedAddress);
        for (BDLocationListener l : listeners) l.onReceiveLocation(location);
    }
}
