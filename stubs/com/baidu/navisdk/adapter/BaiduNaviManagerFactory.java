// Stand-in for the Baidu Navigation SDK's BaiduNaviManagerFactory: singleton managers, straight-leg route plan, emulated guide.
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.struct.BNGuideConfig;
import com.baidu.navisdk.adapter.struct.BNMotorInfo;
import com.baidu.navisdk.adapter.struct.BNTTsInitConfig;
import com.baidu.navisdk.adapter.struct.BNTruckInfo;
import com.baidu.navisdk.adapter.struct.BNaviLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Managers are fixed singletons held in static fields; planning ignores roads, and guidance moves
 * a simulated position instead of following the device's GPS.
 */
public class BaiduNaviManagerFactory {
    private static final CommonSettingManager COMMON = new CommonSettingManager();
    private static final TTSManager TTS = new TTSManager();
    private static final CruiserManager CRUISER = new CruiserManager();
    private static final ProfessionalNaviSettingManager PROFESSIONAL = new ProfessionalNaviSettingManager();
    private static final RoutePlanManager ROUTE_PLAN = new RoutePlanManager();
    private static final RouteGuideManager ROUTE_GUIDE = new RouteGuideManager();

    public static CommonSettingManager getCommonSettingManager() { return COMMON; }
    public static TTSManager getTTSManager() { return TTS; }
    public static CruiserManager getCruiserManager() { return CRUISER; }
    public static ProfessionalNaviSettingManager getProfessionalNaviSettingManager() { return PROFESSIONAL; }
    public static RoutePlanManager getRoutePlanManager() { return ROUTE_PLAN; }
    public static RouteGuideManager getRouteGuideManager() { return ROUTE_GUIDE; }

    public static class CommonSettingManager {
        public BNTruckInfo truckInfo;

        public void setTruckInfo(BNTruckInfo info) { truckInfo = info; }
        public void setMotorInfo(BNMotorInfo info) { }
        public void setNodeClick(boolean click) { }
        public void setViaPointCount(int count) { }
    }

    public static class TTSManager {
        /**
         * Does nothing, so no voice guidance plays; the SDK sets up spoken prompts here.
         */
        public void initTTS(BNTTsInitConfig config) { }
    }

    public static class CruiserManager {
        private boolean started;

        /**
         * Always false here, as nothing sets started; the SDK reports whether cruise mode is
         * running.
         */
        public boolean isCruiserStarted() { return started; }
        public void stopCruise() { started = false; }
    }

    public static class ProfessionalNaviSettingManager {
        public void setFullViewMode(int fullViewMode, int carIconMode) {
        }

        public void useOldSetting(boolean old) { }
    }

    /** Plans the straight legs through the nodes and tells the handler as the SDK does. */
    public static class RoutePlanManager {
        public static final int MSG_START = 1000, MSG_SUCCESS = 1002, MSG_FAILED = 1003, MSG_GO_NAVI = 8000;

        private List<LatLng> route;

        /**
         * The preference and options are ignored here, while the SDK plans by them.
         */
        public void routePlan(List<BNRoutePlanNode> nodes, int preference, Bundle options, Handler handler) {
            handler.sendEmptyMessage(MSG_START);
            if (nodes == null || nodes.size() < 2) {
                route = null;
                handler.sendEmptyMessage(MSG_FAILED);
                return;
            }
            List<LatLng> points = new ArrayList<>();
            for (BNRoutePlanNode n : nodes) {
                LatLng p = new LatLng(n.getLatitude(), n.getLongitude());
                points.add(p);
            }
            route = points;
            Bundle result = new Bundle();
            result.putString("traffic_limit_info", "");
            handler.sendMessage(handler.obtainMessage(MSG_SUCCESS, result));
            handler.sendEmptyMessage(MSG_GO_NAVI);
        }

        /** The planned route (start, way points, end), or null. */
        public List<LatLng> getRoute() { return route; }
    }

    /** Emulates driving along the planned route on the main looper, one step a second once started. */
    public static class RouteGuideManager implements IBNRouteGuideManager {
        /** Emulated speed in km/h; a test may change it. */
        public int speedKmh = 60;

        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (step()) main.postDelayed(this, 1000);
            }
        };
        private IBNaviListener listener;
        private List<LatLng> route;
        private LatLng position;
        private int leg;

        @Override
        public View onCreate(Activity activity, BNGuideConfig config) {
            route = ROUTE_PLAN.getRoute();
            position = route == null ? null : route.get(0);
            leg = 0;
            // An empty View, where the SDK returns its guidance screen.
            return new View(activity);
        }

        @Override public void onStart() { main.removeCallbacks(tick); main.postDelayed(tick, 1000); }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onStop() { main.removeCallbacks(tick); }
        @Override public void onDestroy(boolean isNaviEnd) { onStop(); route = null; }
        @Override public void onConfigurationChanged(Configuration newConfig) { }
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public void setNaviListener(IBNaviListener listener) { this.listener = listener; }

        /** Leaving the guide ends it. */
        @Override
        public void onBackPressed(boolean isExit, boolean showDialog) {
            // Both flags are ignored and the guide ends at once; the SDK can ask first when
            // showDialog is true.
            if (route != null) end();
        }

        /** Test hook: drives one second at speedKmh; way points and the end are reported on reaching them. False once over. */
        public boolean step() {
            if (route == null || listener == null) return false;
            LatLng from = position;
            double left = speedKmh / 3.6;
            List<Integer> reached = new ArrayList<>();
            while (leg < route.size() - 1) {
                LatLng next = route.get(leg + 1);
                double d = DistanceUtil.getDistance(position, next);
                if (d > left) {
                    double f = left / d;
                    position = new LatLng(position.latitude + (next.latitude - position.latitude) * f,
                            position.longitude + (next.longitude - position.longitude) * f);
                    break;
                }
                left -= d;
                position = next;
                if (++leg < route.size() - 1) reached.add(leg - 1);
            }
            double dx = (position.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude));
            float bearing = (float) ((Math.toDegrees(Math.atan2(dx, position.latitude - from.latitude)) + 360) % 360);
            listener.onLocationChange(new BNaviLocation(position.latitude, position.longitude, bearing));
            listener.onSpeedUpdate(speedKmh, 0);
            for (int i : reached) listener.onArrivedWayPoint(i);
            if (leg < route.size() - 1) return true;
            end();
            return false;
        }

        private void end() {
            onStop();
            route = null;
            if (listener != null) listener.onNaviGuideEnd();
        }
    }
}
