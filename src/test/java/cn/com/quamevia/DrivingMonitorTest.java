/*
 * Exercises the monitoring plug-in end to end. startMonitoring binds the real
 * DrivingMonitorService, GPS fixes are injected through the LocationManager shadow, and the test
 * reads three outputs: records at the test server, texts spoken by VoiceManager's engine, and the
 * typed results queued for the page's callback id. Time is simulated by pass, which moves
 * Robolectric's clock and shifts every Date and timestamp field the service holds back by the same
 * amount. Tests call start before relying on service, and tearDown stops monitoring and clears the
 * bind property.
 */
package cn.com.quamevia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import cn.com.evronia.DrivingMonitorService;
import cn.com.evronia.ONApplicationForStart;
import cn.com.evronia.VoiceManager;
import cn.com.evronia.config.ServiceConfig;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** warnLocationPlugin with DrivingMonitorService, called through the page's bridge. */
public class DrivingMonitorTest extends AppTestBase {
    private static final String PLUGIN = "warnLocationPlugin";
    private static final double[] ON_ROUTE = {37.125, 118.555};   // on G25 (route 1, limit 80)
    private static final double[] OFF_ROUTE = {37.45, 118.60};    // off every route, outside every stop area
    private static final double[] PARKING = {37.5785, 118.55};    // inside 垦利危化品停车场 (tcc2)
    private static final long MIN = 60_000;

    private Application app;
    private MainActivity main;
    /**
     * Set by start. It stays null until then, and pass checks for that.
     */
    private DrivingMonitorService service;

    @Before
    public void setUp() {
        // bindService creates and binds the real service, as BIND_AUTO_CREATE does on a device
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the activity starts, so the service's location
        // requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = startMain();
    }

    @After
    public void tearDown() {
        // Pending work is drained first, then monitoring is stopped and the looper idled again so
        // unbinding completes; clearing the property keeps later test classes from binding real
        // services.
        shadowOf(getMainLooper()).idle();
        exec(main, PLUGIN, "stopMonitoring", "[]");
        shadowOf(getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void monitoringSendsFixesAndSpeedAlarmToServerVoiceAndPage() throws Exception {
        // Baselines are read before starting because the server keeps records from earlier tests;
        // the assertions compare against these counts.
        int gps = server.records("/api/saveGps").size(), alarms = server.records("/api/newbaidu/insertCsyj").size();
        String id = start("{\"babh\":\"BA2024001\",\"vehicleNo\":\"鲁E12345\"}");
        // Three fixes at 70 km/h away from every route, each a little over a minute after the last
        // (MIN + 1000, plus the 3 s that fix adds).
        fix(OFF_ROUTE, 70);
        pass(MIN + 1000);
        fix(OFF_ROUTE, 70);
        pass(MIN + 1000);
        fix(OFF_ROUTE, 70);
        assertTrue(waitUntil(() -> server.records("/api/saveGps").size() == gps + 3, 5000));
        assertEquals("BA2024001", server.records("/api/saveGps").get(gps).getString("bah"));
        // Every fix gives one "location" result, and the speed alarm raised by the third fix is
        // queued before that fix's own location.
        assertEquals(Arrays.asList("location", "location", "OVER_SPEED", "location"), page(id));
        assertTrue(waitUntil(() -> server.records("/api/newbaidu/insertCsyj").size() == alarms + 1, 5000));
        // The uploaded speed is 70, the value set on the fix as 70 / 3.6 m/s and read back in
        // km/h.
        assertEquals(70, server.records("/api/newbaidu/insertCsyj").get(alarms).getInt("speed"));
        assertEquals(Arrays.asList("您已超速，请注意控制车速"), spoken());
    }

    @Test
    public void stopMonitoringEndsFixesAndPageResults() throws Exception {
        int gps = server.records("/api/saveGps").size();
        String id = start("{}");
        fix(OFF_ROUTE, 40);
        assertTrue(waitUntil(() -> server.records("/api/saveGps").size() == gps + 1, 5000));
        // The page's own stop is awaited and must answer OK before the next fix is sent.
        PluginResult stop = result(main, exec(main, PLUGIN, "stopMonitoring", "[]"), 2000);
        assertEquals(PluginResult.Status.OK.ordinal(), stop.getStatus());
        fix(OFF_ROUTE, 40);
        // The condition is never true, so this just waits 500 ms to give a wrongly sent upload
        // time to arrive.
        waitUntil(() -> false, 500);
        assertEquals(gps + 1, server.records("/api/saveGps").size());
        assertEquals(Arrays.asList("location"), page(id));
    }

    @Test
    public void updateConfigFromThePageTurnsVoiceOff() throws Exception {
        String id = start("{\"enableVoice\":true}");
        // Voice is turned off through the page. routeChecks then turns on route checks directly on
        // the service, so the off-route fix raises an alarm on the page with nothing spoken.
        PluginResult update = result(main, exec(main, PLUGIN, "updateConfig", "[{\"enableVoice\":false}]"), 2000);
        assertEquals(PluginResult.Status.OK.ordinal(), update.getStatus());
        routeChecks();
        fix(OFF_ROUTE, 40);
        assertEquals(Arrays.asList("OFF_ROUTE", "location"), page(id));
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void speedLimitAbove80IsTheHighwayLimitFromTheBundle() {
        // ServiceConfig is tested without a service. At 90 km/h, which is above 80, the limit
        // comes from highwaySpeedLimit in the bundle, here 100; the delta is 0 because the value
        // must be exact.
        ServiceConfig config = new ServiceConfig();
        Bundle b = new Bundle();
        b.putFloat("highwaySpeedLimit", 100);
        config.updateFromBundle(b);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setSpeed(90 / 3.6f);
        assertEquals(100, config.getSpeedLimit(new BDLocation(l, false)), 0);
    }

    @Test
    public void speedAlarmNeedsThreeFixesAboveTheRouteLimitAMinuteApart() throws Exception {
        String id = start("{}");
        // Trace: 75 is under route 1's limit of 80 and is not counted. The two 85s are counted,
        // then 50 breaks the run, then the next two 85s are counted again, so no alarm has been
        // raised yet.
        int[] kmh = {75, 75, 75, 85, 85, 50, 85, 85};
        for (int i = 0; i < kmh.length; i++) {
            if (i > 0) pass(MIN + 1000);
            fix(ON_ROUTE, kmh[i]);
        }
        pass(10_000);
        fix(ON_ROUTE, 85);          // within a minute of the last counted fix: not counted
        assertFalse(page(id).contains("OVER_SPEED"));
        // With MIN plus fix's 3 s, this fix is more than a minute after the last counted one and
        // is the third in the run, which raises OVER_SPEED.
        pass(MIN);
        fix(ON_ROUTE, 85);
        assertTrue(page(id).contains("OVER_SPEED"));
    }

    @Test
    public void fatigueAlarmPastAlarmMinutesUnlessStoppedAndAfterReset() throws Exception {
        int uploads = server.records("/api/newbaidu/insertPljsyj").size();
        String id = start("{\"babh\":\"BA2024001\"}");
        fix(ON_ROUTE, 50);
        // 299 minutes plus the fixes' 3 s steps stays under the alarm minutes; two more minutes
        // pass them and give exactly one FATIGUE_DRIVING and one upload.
        pass(299 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(0, count(page(id), "FATIGUE_DRIVING"));
        pass(2 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(1, count(page(id), "FATIGUE_DRIVING"));
        assertTrue(waitUntil(() -> server.records("/api/newbaidu/insertPljsyj").size() == uploads + 1, 5000));
        assertEquals("您已连续驾驶超过4小时，请注意休息", last(spoken()));

        // After the reset, 280 minutes of driving plus a 21-minute stop at PARKING hold the alarm
        // back. Only 300 further minutes of driving produce the second one.
        PluginResult reset = result(main, exec(main, PLUGIN, "resetFatigueDriving", "[]"), 2000);
        assertEquals(PluginResult.Status.OK.ordinal(), reset.getStatus());
        pass(280 * MIN);
        fix(PARKING, 0);            // a 21-minute stop before the alarm minutes are reached
        pass(21 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(1, count(page(id), "FATIGUE_DRIVING"));
        pass(300 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(2, count(page(id), "FATIGUE_DRIVING"));
    }

    @Test
    public void fatigueAlarmDueWithinThirtySecondsOfASpeedAlarmComesAtTheNextFix() throws Exception {
        // Trace: the third fast fix, at about 299 minutes, raises the speed alarm. The fix 13 s
        // later reaches 300 minutes while it is still within 30 s of that alarm, so fatigue waits.
        // The fix 33 s after that carries it.
        String id = start("{}");
        fix(OFF_ROUTE, 70);
        pass(MIN + 1000);
        fix(OFF_ROUTE, 70);
        pass(298 * MIN + 40_000);
        fix(OFF_ROUTE, 70);         // speed alarm at 299 minutes
        pass(10_000);
        fix(OFF_ROUTE, 70);         // 300 minutes, 13 s after it
        pass(30_000);
        fix(OFF_ROUTE, 70);
        assertTrue(page(id).containsAll(Arrays.asList("OVER_SPEED", "FATIGUE_DRIVING")));
    }

    @Test
    public void fatigueAlarmIsHeldByARestOfTwentyMinutesAmongTheLastFixesNotByAShortStop() throws Exception {
        String id = start("{}");
        // A 3-second stop partway through does not count as rest, so 100 plus 200 minutes still
        // raise one alarm.
        pass(100 * MIN);
        fix(ON_ROUTE, 50);
        fix(ON_ROUTE, 0);           // a 3-second stop, 200 minutes before the alarm minutes
        fix(ON_ROUTE, 50);
        pass(200 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(1, count(page(id), "FATIGUE_DRIVING"));

        // The reset is called directly on the service, not through the page.
        service.resetFatigueDriving();
        pass(80 * MIN);
        fix(PARKING, 0);            // a 21-minute rest, then 61 fixes
        pass(21 * MIN);
        // Without the 21-minute rest, the time from the reset to the last fix (80 + 21 + about 203
        // minutes) would pass the alarm minutes. The 60 fixes in between check that the rest is
        // still found among the recorded fixes.
        for (int i = 0; i < 60; i++) fix(ON_ROUTE, 50);
        pass(200 * MIN);
        fix(ON_ROUTE, 50);
        assertEquals(1, count(page(id), "FATIGUE_DRIVING"));
    }

    @Test
    public void stopIsSpokenAtStopMinutesAndAlarmedPastMaximumOutsideStopAreas() throws Exception {
        // The geofences are loaded in the background, so the test waits until tcc2 exists and
        // PARKING counts as a stop area.
        assertTrue(waitUntil(() -> ONApplicationForStart.getWhpysGeoFence().getGeoFences().containsKey("tcc2"), 5000));
        int uploads = server.records("/api/newbaidu/insertWtyj").size();
        String id = start("{\"babh\":\"BA2024001\"}");
        // After 5 minutes stopped off any stop area the warning is only spoken; after 16 minutes
        // ILLEGAL_STOP reaches the page and the server, and a second text is spoken.
        fix(OFF_ROUTE, 0);
        pass(5 * MIN);
        fix(OFF_ROUTE, 0);
        assertEquals(Arrays.asList("您已在非停车区域停车超过5分钟，请及时驶离"), spoken());
        assertEquals(0, count(page(id), "ILLEGAL_STOP"));
        pass(11 * MIN);
        fix(OFF_ROUTE, 0);
        assertEquals(1, count(page(id), "ILLEGAL_STOP"));
        assertTrue(waitUntil(() -> server.records("/api/newbaidu/insertWtyj").size() == uploads + 1, 5000));
        assertEquals("您已在非停车区域停车超过15分钟，请及时驶离", last(spoken()));

        // A stop inside tcc2 for 11 minutes adds no further ILLEGAL_STOP.
        fix(PARKING, 0);
        pass(11 * MIN);
        fix(PARKING, 0);
        assertEquals(1, count(page(id), "ILLEGAL_STOP"));
    }

    @Test
    public void stopTimeGrowsOverFixesAMinuteApartAndTheStopIsSpokenOnce() throws Exception {
        String id = start("{}");
        for (int i = 0; i < 13; i++) {
            if (i > 0 && i != 6) pass(MIN);     // the 7th fix 3 s after the 6th, both at 5 minutes
            fix(OFF_ROUTE, 0);
        }
        // Each message is spoken once, although two fixes fall at 5 minutes.
        assertEquals(Arrays.asList("您已在非停车区域停车超过5分钟，请及时驶离", "您已在非停车区域停车超过15分钟，请及时驶离"), spoken());
        assertEquals(1, count(page(id), "ILLEGAL_STOP"));
    }

    @Test
    public void offRouteAlarmsAreThirtySecondsApart() throws Exception {
        String id = start("{}");
        // Route checks have to be turned on before off-route fixes raise OFF_ROUTE.
        routeChecks();
        fix(ON_ROUTE, 40);
        assertEquals(0, count(page(id), "OFF_ROUTE"));
        // The off-route fixes are spaced 23 s and then 13 s apart (fix adds 3 s), so a second
        // alarm follows only once more than 30 s separate it from the first.
        fix(OFF_ROUTE, 40);
        pass(20_000);
        fix(OFF_ROUTE, 40);
        assertEquals(1, count(page(id), "OFF_ROUTE"));
        pass(10_000);
        fix(OFF_ROUTE, 40);
        assertEquals(2, count(page(id), "OFF_ROUTE"));
        assertEquals("您已偏离规划路线，请及时返回指定路线", last(spoken()));
    }

    @Test
    public void resetAndUpdateAnswerNotBoundBeforeTheServiceIsBound() {
        List<String> ids = new ArrayList<>();
        // Both calls are made before startMonitoring, while no service is bound.
        ids.add(exec(main, PLUGIN, "resetFatigueDriving", "[]"));
        ids.add(exec(main, PLUGIN, "updateConfig", "[{}]"));
        exec(main, PLUGIN, "startMonitoring", "[{}]");   // bound once the connection is called back
        // This call comes before the looper is idled, so the connection callback has not run yet
        // and it is also refused.
        ids.add(exec(main, PLUGIN, "resetFatigueDriving", "[]"));
        for (String id : ids) {
            PluginResult r = result(main, id, 2000);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
            assertEquals("Service not bound", r.getStrMessage());
        }
    }

    /** startMonitoring as the page calls it; the system then delivers the start intent to the service it bound. */
    private String start(String config) throws Exception {
        String id = exec(main, PLUGIN, "startMonitoring", "[" + config + "]");
        // Idling lets the bind connection callback run, so the plug-in's monitorBinder is set
        // before it is read.
        shadowOf(getMainLooper()).idle();
        Object plugin = appView(main).getPluginManager().getPlugin(PLUGIN);
        service = ((DrivingMonitorService.MonitorBinder) get(plugin, "monitorBinder")).getService();
        // Robolectric's startService only records the intent, so the test hands it to
        // onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the route data is loaded, so ON_ROUTE counts as on route and the limit of 80
        // applies.
        assertTrue(waitUntil(() -> service.isWhpLoad(new LatLng(ON_ROUTE[0], ON_ROUTE[1])), 5000));
        return id;
    }

    private void routeChecks() {
        Bundle b = new Bundle();
        b.putBoolean("routeCheckEnabled", true);
        service.updateConfig(b);
    }

    /** A GPS fix through the location stand-in, 3 s after the previous one. */
    private void fix(double[] at, float kmh) throws Exception {
        // Each fix lands 3 s after the previous one, so fix times are distinct and every fix adds
        // 3 s to the elapsed time.
        pass(3000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        // km/h is converted to m/s: 70 becomes about 19.44.
        l.setSpeed(kmh / 3.6f);
        l.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp is taken from Robolectric's clock, which pass moves forward.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling runs the location listeners on the main thread before fix returns.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Lets time pass: Robolectric's clock moves on, and since the service reads the wall clock
     * (new Date(), System.currentTimeMillis()), the instants it has recorded move back by as much.
     */
    private void pass(long ms) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // Before start there is no service, so only the clock moves.
        if (service == null) return;
        Object processor = get(service, "locationProcessor");
        List<Object> owners = new ArrayList<>(Arrays.asList(service, get(service, "config"), get(service, "state"),
                processor, get(service, "alarmManager")));
        // Entries in the location history carry their own timestamps, and those must move back
        // too.
        owners.addAll((List<?>) get(processor, "locationHistory"));
        for (Object o : owners) {
            for (Field f : o.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                // A Date field is replaced by one ms earlier; after pass(MIN), an instant recorded
                // as now reads as one minute old. Any field named timestamp is read with getLong,
                // so it must be a long.
                if (f.getType() == Date.class && f.get(o) != null) f.set(o, new Date(((Date) f.get(o)).getTime() - ms));
                if (f.getName().equals("timestamp")) f.setLong(o, f.getLong(o) - ms);
            }
        }
    }

    /** The "type" of every result the plug-in sent to the page for the callback id, in order. */
    private List<String> page(String id) throws Exception {
        shadowOf(getMainLooper()).idle();
        List<String> types = new ArrayList<>();
        // Reads Cordova's queued native-to-JS messages by reflection, keeps those for this
        // callback id, and parses each message as JSON for its "type".
        for (Object m : (List<?>) get(get(appView(main), "nativeToJsMessageQueue"), "queue")) {
            if (id.equals(get(m, "jsPayloadOrCallbackId"))) {
                types.add(new JSONObject(((PluginResult) get(m, "pluginResult")).getMessage()).getString("type"));
            }
        }
        return types;
    }

    private List<String> spoken() throws Exception {
        // Reads VoiceManager's own TextToSpeech instance rather than the last one created, so
        // texts spoken by other engines are not counted.
        return shadowOf((TextToSpeech) get(VoiceManager.getInstance(app), "textToSpeech")).getSpokenTextList();
    }

    private static int count(List<String> list, String item) {
        return (int) list.stream().filter(item::equals).count();
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField only searches the object's own class, so each field name must be
        // declared there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
