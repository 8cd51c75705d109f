/*
 * Drives the Baidu navigation features end to end under Robolectric. Each test calls a plug-in
 * action through the Cordova bridge with exec, then builds each activity the code starts from its
 * intent (open) and records its request code. When a child finishes, back() hands its result to
 * the parent, so the plug-in's answer finally lands in the queue that result() reads. Fixes go in
 * through the shadow LocationManager, spoken warnings come from the last TextToSpeech shadow, and
 * alerts show up in the server's records. Timers that run on the wall clock are moved by rewinding
 * Date fields or by writing past times under SpHandle keys.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import cn.com.evronia.BNDemoFactory;
import cn.com.evronia.BNDemoUtils;
import cn.com.evronia.BaiduLocationService;
import cn.com.evronia.BoundaryManager;
import cn.com.evronia.ForegroundService;
import cn.com.evronia.activity.BaiduDhActivity;
import cn.com.evronia.activity.DemoGuideActivity;
import cn.com.evronia.activity.DemoMainActivity;
import cn.com.evronia.activity.LocationBaiDuActivity;
import cn.com.evronia.activity.PolygonActivity;
import cn.com.quamevia.db.SpHandle;
import cn.com.quamevia.util.DateUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNaviListener;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Baidu navigation: BaiduDhPlugin, the guide with its services, DemoMain, Polygon and LocationBaiDu screens. */
public class BaiduNaviTest extends AppTestBase {
    /**
     * Passed as the waypoints argument so the guide drives along the filed route; its first two
     * points also form the onG25 leg of the speed-limit test, and 37.30,118.56 is where fix()
     * reports standing on the route.
     */
    private static final String G25 = "37.30,118.56|37.6205,118.5407|37.90,118.70";   // inner points of BA2024001's filed route
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests set speedKmh to choose the emulated driving speed; step() advances the drive and
     * returns false once the route's end is reached, as the loop in the BaidunaiPlugin test relies
     * on.
     */
    private final BaiduNaviManagerFactory.RouteGuideManager drive = BaiduNaviManagerFactory.getRouteGuideManager();
    /**
     * Request code each built activity was started with, so back() can return the child's result
     * under the same code.
     */
    private final Map<Activity, Integer> codes = new HashMap<>();
    private MainActivity main;
    private BaiduDhActivity dh;
    private TextToSpeech voice;
    /**
     * Starts at the test's wall clock and grows by 10 s per fix, so each simulated fix is newer
     * than the one before.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void startPage() throws Exception {
        // Granted before MainActivity starts, so the location clients can register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Several tests raise the speed, so each test starts again from 60 km/h.
        drive.speedKmh = 60;
        main = startMain();
        // what the page's cordova.js does: choose a bridge mode (no-op: results wait in the queue)
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        ((NativeToJsMessageQueue) queue.get(appView(main))).setBridgeMode(0);
    }

    @Test
    public void dhPluginGuidesTheFiledRouteAndAnswersStartWarnWhenTheGuideEnds() throws Exception {
        // BA2024001 with one way point; the expected route is a start, that way point, and an end,
        // so the way point sits between the filed route's ends.
        String id = exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", "37.0,118.45"));
        DemoGuideActivity guide = guide();
        assertTrue(serverGot("GET /api/newbaidu/listWhplxByBabh?babh=BA2024001"));
        assertEquals(Arrays.asList(new LatLng(36.95, 118.55), new LatLng(37.0, 118.45), new LatLng(38.0602, 118.9501)),
                BaiduNaviManagerFactory.getRoutePlanManager().getRoute());
        assertNotNull(started(ForegroundService.class));
        // Leaving the guide must be passed back one level at a time: guide to BaiduDhActivity,
        // then BaiduDhActivity to MainActivity, before the plug-in answers.
        guide.onBackPressed();   // leaving the guide ends it
        back(dh, guide);
        back(main, dh);
        assertEquals("start_Warn", new JSONObject(result(main, id, 5000).getMessage()).getString("start_Warn"));
    }

    @Test
    public void routeJsonWithoutRoutesOpensNoGuide() {
        // An empty waypoint list with a babh whose route JSON has no routes.
        String id = exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024002", ""));
        open(BaiduDhActivity.class);
        assertTrue(serverGot("listWhplxByBabh?babh=BA2024002"));
        assertNull(next(DemoGuideActivity.class, 1500));
        // A zero wait still idles the looper and checks the queue at least once, so this proves no
        // answer was queued.
        assertNull(result(main, id, 0));
    }

    @Test
    public void actwarnOpensTheGuideAndItsServiceAndStopactwarnStopsTheService() {
        exec(main, "BaiduDhPlugin", "actwarn", "[]");
        DemoGuideActivity guide = open(DemoGuideActivity.class);
        assertNotNull(started(BaiduLocationService.class));
        // Nothing was stopped before stopactwarn, so the stopped service read next can only come
        // from that call.
        assertNull(shadowOf(app).getNextStoppedService());
        String id = exec(main, "BaiduDhPlugin", "stopactwarn", "[]");
        assertEquals(BaiduLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopactwarn stops only the service; the guide stays open and no answer is queued within
        // 300 ms.
        assertFalse(guide.isFinishing());
        assertNull(result(main, id, 300));
    }

    @Test
    public void aClosedGuideStopsItsLocationUpdates() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Counting listeners before the guide exists lets the check after destroy show that every
        // listener it added was removed.
        int before = shadowOf(lm).getLocationUpdateListeners().size();
        Robolectric.buildActivity(DemoGuideActivity.class).setup().destroy();
        assertEquals(before, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void offRouteInDongyingIsSpokenUploadedAndRecordedAndTheServersStopAnswersWayPointFlag() throws Exception {
        String id = exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", "37.0,118.45"));   // a way point off the filed route
        DemoGuideActivity guide = guide();
        // A high speed leaves the filed route quickly after the off-route way point.
        drive.speedKmh = 200;
        // Each round steps the drive first; because of the short-circuit, the speech is checked
        // only while step() still returns true.
        assertTrue(waitUntil(() -> drive.step() && spoken().contains("您已偏离规划路线"), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the screenshot, 2 s after the warning
        for (int i = 0; i < 20 && !guide.isFinishing(); i++) {   // the server answers "500" at every third alert of a babh
            drive.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // each alert is sent with its screenshot
            waitUntil(guide::isFinishing, 500);
        }
        // The latest insertBlyj record is the alert for this babh, carrying the screenshot's file
        // name in pic.
        JSONObject alert = last("/api/newbaidu/insertBlyj");
        assertEquals("BA2024001", alert.getString("babh"));
        assertTrue(alert.getString("pic").endsWith("screenshot.png"));
        assertTrue(serverGot("POST /minio/upload"));
        back(dh, guide);
        back(main, dh);
        // wayPointFlag reaches the page only after both results are handed back.
        assertEquals("1", new JSONObject(result(main, id, 5000).getMessage()).getString("wayPointFlag"));
    }

    @Test
    public void theFirstOffRouteAlertIsSentWithItsScreenshot() throws Exception {
        exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", "37.0,118.45"));
        guide();
        drive.onStop();   // no emulated driving: only the steps below
        // The server starts once per test class, so records from earlier tests remain; only growth
        // beyond this count proves a new alert.
        int before = server.records("/api/newbaidu/insertBlyj").size();
        drive.speedKmh = 200;
        assertTrue(waitUntil(() -> drive.step() && spoken().contains("您已偏离规划路线"), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the screenshot, 2 s after the warning
        assertTrue(waitUntil(() -> server.records("/api/newbaidu/insertBlyj").size() > before, 5000));
        assertTrue(last("/api/newbaidu/insertBlyj").getString("pic").endsWith("screenshot.png"));
    }

    @Test
    public void offRouteIsWarnedBeyond100MetresInsideDongyingOnly() {
        exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", ""));
        DemoGuideActivity guide = guide();
        // checkOffRoute takes longitude first, then latitude; the silence up to 62 m and the
        // warning at 177 m bound the 100 m threshold from both sides.
        guide.checkOffRoute("118.56", "37.30");     // on the route
        guide.checkOffRoute("118.5607", "37.30");   // 62 m off
        // Far off the route but outside Dongying, so no warning is spoken.
        guide.checkOffRoute("117.90", "37.30");     // far off, west of Dongying
        assertEquals(Collections.emptyList(), spoken());
        guide.checkOffRoute("118.562", "37.30");    // 177 m off
        assertEquals(Collections.singletonList("您已偏离规划路线"), spoken());
    }

    @Test
    public void serviceUploadsGpsAndItsStopFatigueAndSpeedingAlertsAreSpokenAndRecorded() throws Exception {
        exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", G25));   // the guide drives on the filed route
        DemoGuideActivity guide = guide();
        // Built from the intent the plug-in started, so the service carries the babh that later
        // appears in the saveGps record.
        ServiceController<BaiduLocationService> service = Robolectric.buildService(BaiduLocationService.class,
                started(BaiduLocationService.class)).create().startCommand(0, 1);
        // Baseline, as the records persist across the class's tests.
        int gps = server.records("/api/saveGps").size();
        // 10 m/s (36 km/h) counts as moving.
        fix(37.30, 118.56, 10);
        assertTrue(waitUntil(() -> server.records("/api/saveGps").size() > gps, 5000));
        assertEquals("BA2024001", last("/api/saveGps").getString("bah"));
        // the alerts carry the last off-route screenshot
        guide.checkOffRoute("118.60", "37.45");
        // Runs the looper for 300 ms with a condition that never holds; the 2 s idle then lets the
        // delayed screenshot run.
        waitUntil(() -> false, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A driving start 251 minutes back lies past the last fatigue step, so the next fix must
        // warn.
        new SpHandle(app).saveValue("dhkssj", ago(251));   // driving for 251 minutes
        assertTrue(alerted("/api/newbaidu/insertPljsyj", "您已疲劳驾驶，请就近进入服务区或停车场休息至少20分钟",
                () -> fix(37.30, 118.56, 10)));
        // The service's stop timer counts from currentDate; moving it ten minutes back makes the
        // following zero-speed fix a ten-minute stop.
        rewind(service.get(), "currentDate");   // standing on the route for 10 minutes
        assertTrue(alerted("/api/newbaidu/insertWtyj", "您已违规停车10分钟", () -> fix(37.30, 118.56, 0)));
        drive.speedKmh = 85;
        // At 85 km/h on the filed route, the three spaced samples exceed the route's limit; the
        // record stores that limit, 80.
        assertTrue(alerted("/api/newbaidu/insertCsyj", "您已超速", () -> speedSamples(guide)));
        assertEquals(80, last("/api/newbaidu/insertCsyj").getInt("gd_speed"));
    }

    @Test
    public void aNewGuideTakesASpeedBeforeItsFirstFixAndSendsAStopAlertWithoutScreenshot() throws Exception {
        exec(main, "BaiduDhPlugin", "baidunavi", args("BA2024001", G25));
        guide();
        // The guide manager keeps its listener in a private field; calling onSpeedUpdate on it
        // directly delivers a speed before any location exists.
        Field listener = drive.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((IBNaviListener) listener.get(drive)).onSpeedUpdate(85, 0);   // before the first location
        drive.step();
        int before = server.records("/api/newbaidu/insertWtyj").size();
        // The same broadcast action the service sends, with flag "tc", makes the guide send a stop
        // alert; no screenshot has been taken yet, so the record has no pic.
        app.sendBroadcast(new Intent("com.example.locationbroadcast.LOCATION_RECEIVED").putExtra("flag", "tc"));
        assertTrue(waitUntil(() -> server.records("/api/newbaidu/insertWtyj").size() > before, 5000));
        assertFalse(last("/api/newbaidu/insertWtyj").has("pic"));
    }

    @Test
    public void speedLimitIs80OnTheRoutesAnd60Elsewhere() {
        double[] onG25 = {37.30, 118.56, 37.6205, 118.5407}, offRoutes = {37.45, 118.60, 37.45, 118.65};
        // The four cases bracket each limit: 75 passes and 85 exceeds the route limit of 80; 55
        // passes and 65 exceeds the limit of 60 elsewhere.
        assertFalse(speeding(onG25, 75));
        assertTrue(speeding(onG25, 85));
        assertTrue(speeding(offRoutes, 65));
        assertFalse(speeding(offRoutes, 55));
    }

    @Test
    public void fatigueIsWarnedAt180210240And250MinutesAndARestOf20MinutesRestartsTheClock() {
        SpHandle sp = new SpHandle(app);
        // A fresh service; each fix below follows a new driving start stored under dhkssj.
        ServiceController<BaiduLocationService> first = Robolectric.buildService(BaiduLocationService.class).create();
        // 179 warns nothing, 181 gives jc1, 185 stays in the same step, 211 gives jc2, 241 and 251
        // give jc3 each, and 260 adds nothing, matching the four expected flags.
        for (int minutes : new int[]{179, 181, 185, 211, 241, 251, 260}) {
            sp.saveValue("dhkssj", ago(minutes));
            fix(37.45, 118.60, 10);
        }
        assertEquals(Arrays.asList("jc1", "jc2", "jc3", "jc3"), flags());
        // The first service is destroyed so that only the second one receives the later fixes.
        first.destroy();
        Robolectric.buildService(BaiduLocationService.class).create();
        sp.saveValue("dhkssj", ago(251));
        sp.saveValue("zerokssj", ago(19));   // standing for 19 minutes: still fatigued
        fix(37.45, 118.60, 0);
        sp.saveValue("zerokssj", ago(21));   // 21 minutes: the driving clock starts again
        fix(37.45, 118.60, 0);
        // Only the 19-minute rest adds a flag; after 21 minutes nothing is broadcast and dhkssj is
        // rewritten.
        assertEquals(Arrays.asList("jc1", "jc2", "jc3", "jc3", "jc3"), flags());
        assertFalse(DateUtils.judgeTimeDiff(new Date(), DateUtils.getStrDate(sp.getValue("dhkssj"), ""), 1));
    }

    @Test
    public void fatigueIsWarnedAgainAfterARestRestartsTheClock() {
        SpHandle sp = new SpHandle(app);
        Robolectric.buildService(BaiduLocationService.class).create();
        sp.saveValue("dhkssj", ago(181));
        fix(37.45, 118.60, 10);
        sp.saveValue("zerokssj", ago(21));   // a rest of 21 minutes
        fix(37.45, 118.60, 0);
        sp.saveValue("dhkssj", ago(181));
        fix(37.45, 118.60, 10);
        // After the 21-minute rest, 181 minutes of driving gives jc1 again, so the steps restart
        // with the clock.
        assertEquals(Arrays.asList("jc1", "jc1"), flags());
    }

    @Test
    public void commonPluginBaidunaviPlansTheTruckRouteGuidesItAndStartsTheLocationService() {
        // Start and end are given as "name&longitude,latitude", followed by babh, plate, ID
        // number, name and two further values.
        exec(main, "CommonPlugin", "baidunavi",
                "[\"胜利石化装卸区&118.56,37.40\",\"东营港&118.9501,38.0602\",\"BA2024001\",\"鲁E12345\",\"370502198001011234\",\"张三\",\"d1\",\"1\"]");
        DemoMainActivity demo = open(DemoMainActivity.class);
        Intent service = started(BaiduLocationService.class);
        assertEquals("BA2024001", service.getStringExtra("bah"));
        assertEquals("张三", service.getStringExtra("sbrxm"));
        // whplx_id and the truck plate below are not among the arguments; the test pins the values
        // the code sets.
        assertEquals("tttt", service.getStringExtra("whplx_id"));
        assertEquals("鲁B88888", BaiduNaviManagerFactory.getCommonSettingManager().truckInfo.plate);
        List<LatLng> route = BaiduNaviManagerFactory.getRoutePlanManager().getRoute();
        // The planned nodes are only required within 1500 m of the given points, since they are
        // converted before planning.
        assertTrue(DistanceUtil.getDistance(route.get(0), new LatLng(37.40, 118.56)) < 1500);
        assertTrue(DistanceUtil.getDistance(route.get(1), new LatLng(38.0602, 118.9501)) < 1500);
        DemoGuideActivity guide = open(DemoGuideActivity.class);
        // The guide opened from DemoMainActivity uses request code 1001, which back() reuses
        // below.
        assertEquals(1001, (int) codes.get(guide));
        guide.onBackPressed();
        back(demo, guide);
    }

    @Test
    public void routeNodesAreAllConvertedAlikeAndTheCurrentNodeIsTheCurrentPosition() {
        BNDemoFactory factory = BNDemoFactory.getInstance();
        // Stores "latitude,longitude" and reads it back as the reference node for the other
        // conversions.
        factory.setStartNode(app, "37.45,118.60");
        BNRoutePlanNode here = factory.getStartNode(app);
        factory.setStartNode(app, "37.40,118.56");
        factory.setEndNode(app, "37.45,118.60");
        // Written straight under the current_node key, so getCurrentNode must convert it the same
        // way the factory converts its own nodes.
        BNDemoUtils.setString(app, "current_node", "37.45,118.60");
        for (BNRoutePlanNode node : Arrays.asList(factory.getEndNode(app), factory.getCurrentNode(app, 0))) {
            assertEquals(here.getLatitude(), node.getLatitude(), 1e-9);
            assertEquals(here.getLongitude(), node.getLongitude(), 1e-9);
        }
    }

    @Test
    public void baidunaiPluginGuidesTheTruckRouteThroughItsWayPointAndAnswersSuccess() {
        // Arguments: start and end as "name&longitude,latitude", then 0, an empty pass id and a
        // "latitude,longitude" way point, which the route places between start and end.
        String id = exec(main, "BaidunaiPlugin", "baidunavi", "[\"起点&118.5578,37.5531\",\"终点&118.5486,37.5989\",0,\"\",\"37.58,118.55\"]");
        PolygonActivity polygon = open(PolygonActivity.class);
        DemoGuideActivity guide = open(DemoGuideActivity.class);
        assertEquals(Arrays.asList(new LatLng(37.5531, 118.5578), new LatLng(37.58, 118.55), new LatLng(37.5989, 118.5486)),
                BaiduNaviManagerFactory.getRoutePlanManager().getRoute());
        drive.speedKmh = 600;
        // Each step advances the drive at 600 km/h until step() reports the end.
        while (drive.step()) { }   // to the end
        back(polygon, guide);
        back(main, polygon);
        // The success answer is spelled "succress".
        assertEquals("succress", result(main, id, 5000).getStrMessage());
    }

    @Test
    public void baidunaiPluginAnswersAnErrorWhenTheRouteScreenIsLeftAndSendsOnlyTheCallsPass() {
        String route = "[\"起点&118.5578,37.5531\",\"终点&118.5486,37.5989\",0,\"";
        String id = exec(main, "BaidunaiPlugin", "baidunavi", route + "P1\",\"\"]");
        PolygonActivity polygon = open(PolygonActivity.class);
        String first = polygon.getIntent().getStringExtra("passIds");
        // The pass id from the call ends the passIds extra after a semicolon.
        assertTrue(first.endsWith(";P1"));
        polygon.onBackPressed();
        back(main, polygon);
        // Leaving the route screen without guiding answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, id, 5000).getStatus());
        exec(main, "BaidunaiPlugin", "baidunavi", route + "P2\",\"\"]");
        // The second call's passIds equal the first with P1 replaced by P2, so an earlier call's
        // pass id is not carried over.
        assertEquals(first.replace(";P1", ";P2"), next(PolygonActivity.class, 10000).intent.getStringExtra("passIds"));
    }

    @Test
    public void locationBaiduPluginAnswersOneFix() throws Exception {
        String id = exec(main, "LocationBaiduPlugin", "curLocatioon", "[]");
        LocationBaiDuActivity screen = open(LocationBaiDuActivity.class);
        // A single fix is enough for the screen to finish and answer.
        fix(37.45, 118.60, 0);
        back(main, screen);
        JSONObject json = new JSONObject(result(main, id, 5000).getStrMessage());
        assertEquals("37.45", json.getString("latitude"));
        // The coordinates come back as strings, so 118.60 appears as "118.6".
        assertEquals("118.6", json.getString("longitude"));
        assertEquals("东营区", json.getString("district"));
        assertEquals("370502", json.getString("districtcode"));
        assertEquals("山东省", json.getString("province"));
        assertEquals("中国", json.getString("country"));
        assertFalse(json.has("streetnum"));
    }

    private static String args(String babh, String waypoints) {
        // Builds the JSON array babh, plate, ID number, waypoints ("lat,lng" joined by "|") and a
        // final "tk".
        return "[\"" + babh + "\",\"鲁E12345\",\"370502198001011234\",\"" + waypoints + "\",\"tk\"]";
    }

    /** BaiduDhActivity, opened by the plug-in, reads the route, plans it and opens the guide, both with 1001. */
    private DemoGuideActivity guide() {
        dh = open(BaiduDhActivity.class);
        DemoGuideActivity guide = open(DemoGuideActivity.class);
        assertEquals(Arrays.asList(1001, 1001), Arrays.asList(codes.get(dh), codes.get(guide)));
        // The Dongying boundary loads asynchronously; the off-route and speed checks depend on it,
        // so the guide is returned only once 118.6,37.45 (longitude first) lies inside.
        assertTrue(waitUntil(() -> BoundaryManager.getInstance(app).isPointInside(118.6, 37.45), 5000));
        return guide;
    }

    /** Is "您已超速" spoken after three samples a minute apart on a guide over the leg? */
    private boolean speeding(double[] leg, int kmh) {
        // Plans the two-node leg directly on the route planner, without a plug-in, then builds a
        // fresh guide for it.
        BaiduNaviManagerFactory.getRoutePlanManager().routePlan(Arrays.asList(node(leg[0], leg[1]), node(leg[2], leg[3])),
                1, new Bundle(), new Handler(Looper.getMainLooper()));
        DemoGuideActivity guide = Robolectric.buildActivity(DemoGuideActivity.class).setup().get();
        // The new guide creates its own TextToSpeech, so spoken() must read from that instance.
        voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(waitUntil(() -> BoundaryManager.getInstance(app).isPointInside(118.6, 37.45), 5000));
        drive.speedKmh = kmh;
        speedSamples(guide);
        return spoken().contains("您已超速");
    }

    private void speedSamples(DemoGuideActivity guide) {
        for (int i = 0; i < 3; i++) {
            // Each sample moves judgeDate and speedDate ten minutes back before stepping, so three
            // steps count as samples a minute or more apart.
            rewind(guide, "judgeDate", "speedDate");
            drive.step();
        }
    }

    private static BNRoutePlanNode node(double lat, double lng) {
        return new BNRoutePlanNode.Builder().latitude(lat).longitude(lng).build();
    }

    /** Runs the action; true once the guide has spoken the text, the server has a new record under the path and the alert is done. */
    private boolean alerted(String path, String text, Runnable action) {
        int before = server.records(path).size();
        action.run();
        // Waiting until the shared screenshot file is gone keeps the next alert from seeing this
        // alert's file.
        return waitUntil(() -> spoken().contains(text) && server.records(path).size() > before
                && !new File(app.getCacheDir(), "screenshot.png").exists(), 5000);   // the alerts share that file
    }

    private List<String> spoken() {
        return shadowOf(voice).getSpokenTextList();
    }

    private List<String> flags() {
        List<String> flags = new ArrayList<>();
        // Collects the flag extra of every LOCATION_RECEIVED broadcast sent in this test, in
        // order, as the fatigue steps.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.example.locationbroadcast.LOCATION_RECEIVED".equals(i.getAction())) flags.add(i.getStringExtra("flag"));
        }
        return flags;
    }

    private static JSONObject last(String path) {
        List<JSONObject> records = server.records(path);
        // Throws IndexOutOfBoundsException when the path has no records yet.
        return records.get(records.size() - 1);
    }

    private static String ago(int minutes) {
        // Example: 251 minutes gives 15,060,000 ms before now; the L suffix keeps the product in
        // long arithmetic.
        return DateUtils.getDateStr(new Date(System.currentTimeMillis() - minutes * 60000L), "");
    }

    /** Moves the Date fields ten minutes back: the code's timers run on the wall clock. */
    private static void rewind(Object owner, String... fields) {
        try {
            for (String name : fields) {
                // Looks up fields declared on the owner's own class only, not inherited ones.
                Field f = owner.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Date d = (Date) f.get(owner);
                // Null Date fields are left as they are; 600000 ms is ten minutes.
                if (d != null) f.set(owner, new Date(d.getTime() - 600000));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void fix(double lat, double lng, float metresPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Speed is in metres per second; 10 gives 36 km/h and 0 a stop.
        l.setSpeed(metresPerSecond);
        l.setTime(fixTime += 10000);   // the clients ask for a fix every 5 s
        // Elapsed realtime is in nanoseconds: fixTime in ms times 1,000,000.
        l.setElapsedRealtimeNanos(fixTime * 1000000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A zero wait idles the main looper once, delivering the fix to its listeners.
        waitUntil(() -> true, 0);
    }

    private Intent started(Class<?> service) {
        // Consumes started-service intents in order, dropping the non-matching ones, so a later
        // call will not see them again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(service + " not started");
    }

    /** The next activity of the class started (for a result), waiting for it; null if none came. */
    private ShadowActivity.IntentForResult next(Class<?> cls, long millis) {
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // Each poll consumes one started activity; ones of another class or without a component
        // are discarded, and null comes back on timeout.
        return waitUntil(() -> (r[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && r[0].intent.getComponent() != null && cls.getName().equals(r[0].intent.getComponent().getClassName()), millis) ? r[0] : null;
    }

    /** Builds the activity started next, from its intent. */
    private <T extends Activity> T open(Class<T> cls) {
        ShadowActivity.IntentForResult r = next(cls, 10000);
        assertNotNull(cls + " not started", r);
        // setup() creates, starts and resumes the activity, so it does its work as if the system
        // had launched it.
        T activity = Robolectric.buildActivity(cls, r.intent).setup().get();
        codes.put(activity, r.requestCode);
        // Every new guide creates its own TextToSpeech, so spoken() follows the newest guide.
        if (activity instanceof DemoGuideActivity) voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return activity;
    }

    /** Hands the finished child's result to its parent, as the system does. */
    private void back(Activity parent, Activity child) {
        // The child must finish within 10 s; its result code and data then go to the parent under
        // the request code open() recorded.
        assertTrue(waitUntil(child::isFinishing, 10000));
        shadowOf(parent).callOnActivityResult(codes.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
