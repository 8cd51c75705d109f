// Stand-in for AMap's com.amap.api.navi.AMapNavi: plans straight-leg routes, drives them (emulated or by GPS fixes from LocationManager) and speaks through Android's TextToSpeech.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class AMapNavi {
    /** Distance to the end at which GPS navigation counts as arrived. */
    private static final float ARRIVED_METRES = 50;
    private static AMapNavi instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private final HashMap<Integer, AMapNaviPath> paths = new HashMap<>();
    private final LocationListener gps = this::onGpsFix;
    private final Runnable emulatorTick = this::emulatorTick;
    private AMapNaviPath path;
    private int emulatorSpeed = 60;
    private double driven;
    private TextToSpeech tts;
    private boolean speaking = true;
    /** The open AmapRouteActivity's callback, or null. */
    INaviInfoCallback page;

    private AMapNavi(Context context) {
        this.context = context;
    }

    /** One engine per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized AMapNavi getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AMapNavi(app);
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    // The stand-in has no cruise mode, no cameras and no guidance voice of its own: these settings change nothing.
    public void addAimlessModeListener(AimlessModeListener listener) {
    }

    public void removeAimlessModeListener(AimlessModeListener listener) {
    }

    public void setUseInnerVoice(boolean useInnerVoice, boolean callBackText) {
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
    }

    /** km/h. */
    public void setEmulatorNaviSpeed(int speed) {
        emulatorSpeed = speed;
    }

    /**
     * AMap's strategy codes: multi-route 10 (default), 12 congestion, 13 no highway, 14 no tolls, 15-18 their combinations,
     * 19 highway first, 20 highway first + congestion; single route 0 default, 1 no tolls, 3 no highway, 4 congestion.
     */
    public int strategyConvert(boolean congestion, boolean avoidHighway, boolean avoidCost, boolean highwayFirst, boolean multipleRoute) {
        if (!multipleRoute) {
            return avoidHighway ? 3 : congestion ? 4 : avoidCost ? 1 : 0;
        }
        if (highwayFirst) {
            return congestion ? 20 : 19;
        }
        if (avoidHighway) {
            return avoidCost ? (congestion ? 18 : 16) : (congestion ? 15 : 13);
        }
        return avoidCost ? (congestion ? 17 : 14) : (congestion ? 12 : 10);
    }

    /**
     * Routes are straight legs from the start through the way points to the end: the first as given, the other two
     * (multi-route strategies 10-20) with a side detour in their longest leg. Road class follows the strategy.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        paths.clear();
        path = null;
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            int code = from == null || from.isEmpty() ? 3 : 6; // AMap: 3 start error, 6 end error
            dispatch(l -> l.onCalculateRouteFailure(new AMapCalcRouteResult(null)), p -> p.onCalculateRouteFailure(code));
            return false;
        }
        List<NaviLatLng> points = new ArrayList<>();
        points.add(from.get(0));
        if (wayPoints != null) {
            points.addAll(wayPoints);
        }
        points.add(to.get(0));
        boolean avoidHighway = strategy == 3 || strategy == 13 || (strategy >= 15 && strategy <= 18 && strategy != 17);
        boolean highwayFirst = strategy == 19 || strategy == 20;
        int[] roadClass = avoidHighway ? new int[]{1, 2, 3} : highwayFirst ? new int[]{0, 1, 2} : new int[]{1, 0, 2};
        String[] labels = {avoidHighway ? "不走高速" : highwayFirst ? "高速优先" : "推荐", "方案二", "方案三"};
        double[] detour = {0, 0.2, -0.3};
        int[] ids = new int[strategy >= 10 && strategy <= 20 ? 3 : 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 12 + i;
            paths.put(ids[i], new AMapNaviPath(withDetour(points, detour[i]), labels[i], roadClass[i]));
        }
        path = paths.get(ids[0]);
        dispatch(l -> l.onCalculateRouteSuccess(new AMapCalcRouteResult(ids)), p -> p.onCalculateRouteSuccess(ids));
        return true;
    }

    /** Adds a point beside the middle of the longest leg, offset by side * the leg's length. */
    private static List<NaviLatLng> withDetour(List<NaviLatLng> points, double side) {
        List<NaviLatLng> out = new ArrayList<>(points);
        if (side == 0) {
            return out;
        }
        int longest = 0;
        for (int i = 1; i + 1 < points.size(); i++) {
            if (metres(points.get(i), points.get(i + 1)) > metres(points.get(longest), points.get(longest + 1))) {
                longest = i;
            }
        }
        NaviLatLng a = points.get(longest), b = points.get(longest + 1);
        double k = Math.cos(Math.toRadians(a.getLatitude()));
        double dx = (b.getLongitude() - a.getLongitude()) * k, dy = b.getLatitude() - a.getLatitude();
        out.add(longest + 1, new NaviLatLng((a.getLatitude() + b.getLatitude()) / 2 + side * dx,
                (a.getLongitude() + b.getLongitude()) / 2 - side * dy / k));
        return out;
    }

    public HashMap<Integer, AMapNaviPath> getNaviPaths() {
        return paths;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    public boolean selectRouteId(int id) {
        if (!paths.containsKey(id)) {
            return false;
        }
        path = paths.get(id);
        return true;
    }

    /** NaviType.EMULATOR drives the selected path at the emulator speed, one position a second; NaviType.GPS follows LocationManager's GPS fixes. */
    public boolean startNavi(int type) {
        if (path == null) {
            return false;
        }
        stopNavi();
        dispatch(l -> l.onStartNavi(type), p -> p.onStartNavi(type));
        if (type == NaviType.EMULATOR) {
            driven = 0;
            main.postDelayed(emulatorTick, 1000);
            return true;
        }
        try {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gps, Looper.getMainLooper());
        } catch (SecurityException e) {
            dispatch(l -> l.onGpsOpenStatus(false), null);
        }
        return true;
    }

    public void stopNavi() {
        main.removeCallbacks(emulatorTick);
        locationManager().removeUpdates(gps);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void emulatorTick() {
        driven += emulatorSpeed / 3.6;
        double left = driven;
        for (int s = 0; s < path.getSteps().size(); s++) {
            List<AMapNaviLink> links = path.getSteps().get(s).getLinks();
            for (int k = 0; k < links.size(); k++) {
                NaviLatLng a = links.get(k).getCoords().get(0), b = links.get(k).getCoords().get(1);
                double len = metres(a, b);
                if (left < len) {
                    double t = left / len;
                    NaviLatLng at = new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                            a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
                    report(new AMapNaviLocation(at, emulatorSpeed, bearing(a, b), System.currentTimeMillis()), s, k);
                    main.postDelayed(emulatorTick, 1000);
                    return;
                }
                left -= len;
            }
        }
        List<NaviLatLng> c = path.getCoordList();
        report(new AMapNaviLocation(c.get(c.size() - 1), 0, 0, System.currentTimeMillis()),
                path.getSteps().size() - 1, path.getSteps().get(path.getSteps().size() - 1).getLinks().size() - 1);
        stopNavi();
        dispatch(l -> {
            l.onArriveDestination();
            l.onEndEmulatorNavi();
        }, p -> p.onArriveDestination(true));
    }

    /** A GPS fix is placed on the nearest link (projection onto each link) and reported; near the end, navigation arrives. */
    private void onGpsFix(Location fix) {
        NaviLatLng at = new NaviLatLng(fix.getLatitude(), fix.getLongitude());
        int step = 0, link = 0;
        double best = Double.MAX_VALUE;
        for (int s = 0; s < path.getSteps().size(); s++) {
            List<AMapNaviLink> links = path.getSteps().get(s).getLinks();
            for (int k = 0; k < links.size(); k++) {
                double d = metresToSegment(at, links.get(k).getCoords().get(0), links.get(k).getCoords().get(1));
                if (d < best) {
                    best = d;
                    step = s;
                    link = k;
                }
            }
        }
        report(new AMapNaviLocation(at, fix.getSpeed() * 3.6f, fix.getBearing(), fix.getTime()), step, link);
        List<NaviLatLng> c = path.getCoordList();
        if (metres(at, c.get(c.size() - 1)) <= ARRIVED_METRES) {
            stopNavi();
            dispatch(AMapNaviListener::onArriveDestination, p -> p.onArriveDestination(false));
        }
    }

    private void report(AMapNaviLocation location, int step, int link) {
        NaviInfo info = new NaviInfo(step, link);
        for (AMapNaviListener l : new ArrayList<>(listeners)) {
            l.onNaviInfoUpdate(info);
            l.onLocationChange(location);
        }
        if (page != null) {
            page.onLocationChange(location);
        }
    }

    /** Calls every listener, and the navigation page if open, on the main looper. */
    private void dispatch(Consumer<AMapNaviListener> each, Consumer<INaviInfoCallback> toPage) {
        main.post(() -> {
            for (AMapNaviListener l : new ArrayList<>(listeners)) {
                each.accept(l);
            }
            if (page != null && toPage != null) {
                toPage.accept(page);
            }
        });
    }

    private static double metres(NaviLatLng a, NaviLatLng b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
    }

    private static double metresToSegment(NaviLatLng p, NaviLatLng a, NaviLatLng b) {
        double k = Math.cos(Math.toRadians(p.getLatitude()));
        double dx = (b.getLongitude() - a.getLongitude()) * k, dy = b.getLatitude() - a.getLatitude(), len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1,
                ((p.getLongitude() - a.getLongitude()) * k * dx + (p.getLatitude() - a.getLatitude()) * dy) / len));
        return metres(p, new NaviLatLng(a.getLatitude() + t * dy, a.getLongitude() + t * dx / k));
    }

    private static float bearing(NaviLatLng a, NaviLatLng b) {
        double dx = (b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude()));
        return (float) ((Math.toDegrees(Math.atan2(dx, b.getLatitude() - a.getLatitude())) + 360) % 360);
    }

    /** Speaks through Android's TextToSpeech (queued); after stopSpeak only forced text is spoken until startSpeak. */
    public boolean playTTS(String text, boolean forcePlay) {
        if (!speaking && !forcePlay) {
            return false;
        }
        if (tts == null) {
            tts = new TextToSpeech(context, status -> {
            });
        }
        return tts.speak(text, TextToSpeech.QUEUE_ADD, null, "amapnavi") == TextToSpeech.SUCCESS;
    }

    public void stopSpeak() {
        speaking = false;
        if (tts != null) {
            tts.stop();
        }
    }

    public void startSpeak() {
        speaking = true;
    }
}
