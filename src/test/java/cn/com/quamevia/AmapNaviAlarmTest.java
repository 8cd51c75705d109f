/*
 * Robolectric tests that open WhpNaviActivity, feed it GPS fixes through AmapNaviBase, and judge
 * the alarm rules of NaviAlarm and LocationService by what TextToSpeech speaks and what is posted
 * to the server. Elapsed time is faked rather than waited out: start times are written into the
 * "whpys" SharedPreferences, or a rule's Date field is moved back by reflection. posts and posted
 * only count records made after the baseline taken in @Before, so earlier tests' alarms do not
 * match.
 */
package cn.com.quamevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.com.quamevia.alarm.NaviAlarm;
import cn.com.quamevia.util.DateUtils;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

/** The navigation screen navigates and runs NaviAlarm's checks on each location; its LocationService too. */
public class AmapNaviAlarmTest extends AmapNaviBase {
    /**
     * Endpoint shared by all these alarm posts; the kind of alarm is told apart by the bjbm field
     * of each record.
     */
    static final String BJ = "/api/bjjl/addBjjlAndTzjf";

    /**
     * Reads the screen's private naviAlarm by reflection, untyped, so it can be passed straight to
     * get and minutesPass.
     */
    private Object alarm() {
        return get(navi.get(), "naviAlarm");
    }

    @Test
    public void gpsNavigationChecksEachFixAndRunsTheLocationServiceWhileOpen() {
        WhpNaviActivity screen = navigate(naviIntent("鲁E12345", true));
        // With gps true the screen starts LocationService; the emulated run below starts none.
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // at the Kenli service area its details are asked for; in a forbidden zone the pass is checked
        fix(118.5407, 37.6205, 40);
        assertTrue(serverGot("/api/getTccOrFwqById {\"id\":\"fwq1\"}"));
        fix(118.68, 37.435, 30);
        assertTrue(said("您在禁行区内,无法导航"));

        click(screen, "退出导航");
        assertTrue(screen.isFinishing());
        navi.pause().stop().destroy();
        // filterEquals compares the intents but not their extras, which shows that the service
        // stopped on destroy is the one started when the screen opened.
        assertTrue(service.filterEquals(shadowOf(screen).getNextStoppedService()));
    }

    @Test
    public void withoutADepartureTheScreenAsksForTheStartAndEndPoints() {
        Intent intent = naviIntent("鲁E12345", true);
        // Without a departure the screen shows an alert instead of navigating.
        intent.removeExtra("departure");
        // Built directly rather than through navigate, which asserts that naviAlarm appears.
        navi = Robolectric.buildActivity(WhpNaviActivity.class, intent).setup();
        assertEquals("请您设置正确的起始点", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emulatedNavigationDrivesTheRouteAndOnlySpeaksItsAlarms() {
        // starting off the hazmat lines: the emulated car is off route for its first seconds
        WhpNaviActivity screen = navigate(naviIntent("鲁E12345", false).putExtra("departure", "起点&118.80,37.30"));
        assertNull(shadowOf(screen).getNextStartedService());
        // Runs four seconds of main-looper time so the emulated car moves along its route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(said("您已偏离危化品路线，请在五分钟内"));
        // Emulated navigation speaks the off-route warning but posts no alarm record with that
        // code.
        assertNull(posted(BJ, "bjbm", "BAGDLXXSBJ"));
    }

    @Test
    public void fatigueIsWarnedAt180And210MinutesAndAlarmedAt240And250UntilARestOf20Minutes() {
        navigate(naviIntent("鲁E12345", true));
        // 179 minutes is under the three-hour threshold, so this fix is expected to make nothing
        // be spoken.
        drivenFor(179);
        fix(118.56, 37.30, 40);
        assertTrue(spoken().isEmpty());
        drivenFor(181);
        fix(118.56, 37.30, 40);
        assertTrue(said("您已连续行驶三小时，接近疲劳驾驶"));
        // The spoken warning is also logged to addAppLog, with its text as log_content.
        assertNotNull(posted("/api/applog/addAppLog", "log_content", spoken().get(0)));
        drivenFor(211);
        fix(118.56, 37.30, 40);
        assertTrue(said("您已连续行驶三个半小时"));
        drivenFor(241);
        fix(118.56, 37.30, 40);
        assertTrue(said("您已疲劳驾驶"));
        // The alarm carries the driver's ID number from the intent's sfz extra.
        assertEquals("370502198001011234", posted(BJ, "bjbm", "PLJSBJ").optString("barsfz"));
        drivenFor(251);
        fix(118.56, 37.30, 40);
        // At 251 minutes the fatigue record itself is posted to insertPljs.
        assertNotNull(posted("/api/bjjl/insertPljs", "vehiclename", "鲁E12345"));

        // 20 minutes without a fix count as a rest: the driving time starts again
        sp().edit().putString("dhgxsj", ago(21)).commit();
        fix(118.56, 37.30, 40);
        // The stored start time has been reset to now, within one minute.
        assertTrue(System.currentTimeMillis() - DateUtils.getStrDate(sp().getString("dhkssj", ""), "").getTime() < 60_000);
    }

    @Test
    public void afterARestFatigueIsWarnedAndAlarmedAgain() {
        navigate(naviIntent("鲁E12345", true));
        drivenFor(251);
        fix(118.56, 37.30, 40);
        assertNotNull(posted("/api/bjjl/insertPljs", "vehiclename", "鲁E12345"));
        // A last fix 21 minutes ago counts as a rest, so the next fix starts a new driving period.
        sp().edit().putString("dhgxsj", ago(21)).commit();
        fix(118.56, 37.30, 40);
        drivenFor(241);
        fix(118.56, 37.30, 40);
        // A second stretch of 241 minutes posts the fatigue alarm again, so the alarm from before
        // the rest does not block it.
        assertNotNull(posted(BJ, "bjbm", "PLJSBJ"));
    }

    @Test
    public void aNewFilingStartsItsOwnDrivingTimeAndWarnings() {
        // State of a different filing: a start 300 minutes ago with both fatigue flags already
        // set.
        sp().edit().putString("babh", "BA2023009").putString("dhkssj", ago(300))
                .putString("isPljs_yj", "true").putString("isPljs_bj", "true").commit();
        navigate(naviIntent("鲁E12345", true));
        fix(118.56, 37.30, 40);
        // Because the record number differs, the start time is reset to now rather than continuing
        // from 300 minutes ago.
        assertTrue(System.currentTimeMillis() - DateUtils.getStrDate(sp().getString("dhkssj", ""), "").getTime() < 60_000);
        drivenFor(181);
        fix(118.56, 37.30, 40);
        assertTrue(said("您已连续行驶三小时"));
    }

    @Test
    public void speedingThreeTimesInARowIsAlarmedAbove60OnNationalRoadsAndAbove80OnHighways() {
        navigate(naviIntent("鲁E12345", true));
        // 75 km/h is over the national-road limit of 60; two such fixes, then a normal one, then
        // two more make no run of three, so nothing is spoken until the next one.
        speeding(75, 2);
        fix(118.56, 37.30, 55);    // not speeding: counting starts again
        // Moves the rule's speedDate back a minute, as speeding does between its own fixes.
        minutesPass(alarm(), "speedDate", 1);
        speeding(75, 2);
        assertTrue(spoken().isEmpty());
        speeding(75, 1);
        assertTrue(said("您已超速，车速请控制在60以下"));
        assertTrue(posted(BJ, "bjbm", "ZCCSBJ").optString("bz").startsWith("道路类型：国省道，速度：75"));

        navi.pause().stop().destroy();
        navigate(naviIntent("鲁E12345", true).putExtra("strategy", 20));     // highway first
        // 75 is under the highway limit of 80, so these three fixes add nothing to the one spoken
        // text.
        speeding(75, 3);
        assertEquals(1, spoken().size());
        speeding(90, 3);
        assertTrue(said("您已超速，车速请控制在80以下"));
        // Waits for the second post, since the first is the national-road alarm from the screen
        // closed above.
        assertTrue(waitUntil(() -> posts(BJ).size() == 2, 3000));
        assertTrue(posts(BJ).get(1).optString("bz").startsWith("道路类型：高速"));
    }

    @Test
    public void offTheHazmatLinesThreeFixesAreWarnedAndFiveMinutesLaterAlarmed() {
        navigate(naviIntent("鲁E12345", true));
        // Two off-route fixes stay below the three that trigger the warning.
        offRoute(2);
        assertTrue(spoken().isEmpty());
        offRoute(1);
        assertTrue(said("您已偏离危化品路线，请在五分钟内"));
        assertEquals("偏离危化品指定通行路线", posted(BJ, "bjbm", "BAGDLXXSBJ").optString("bz"));
        // Three more fixes within the five minutes do not yet give the over-five-minutes alarm.
        offRoute(3);
        assertFalse(spoken().contains("您已偏离危化品路线超过5分钟。"));
        // Moves the start of the off-route period back five minutes, so the next fixes count as
        // past the limit.
        minutesPass(alarm(), "plgdDATE", 5);
        offRoute(3);
        assertTrue(said("您已偏离危化品路线超过5分钟。"));
        assertNotNull(posted("/api/bjjl/insertCdpl", "vehiclename", "鲁E12345"));
    }

    @Test
    public void offRouteFixesCountOnlyInARow() {
        navigate(naviIntent("鲁E12345", true));
        offRoute(2);
        // An on-route fix between the two runs restarts the count, so 2 + 2 never reaches 3.
        fix(118.56, 37.30, 40);
        offRoute(2);
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void withoutAValidPassAForbiddenZoneIsWarnedAndAlarmedAfterFiveMinutes() {
        navigate(naviIntent("鲁E54321", true));
        // For this plate the fix in the forbidden zone gives the no-pass warning and an alarm post
        // at once.
        fix(118.68, 37.435, 30);
        assertTrue(said("您没有通行证"));
        assertEquals("未办理通行证在禁行区内行驶", posted(BJ, "cph", "鲁E54321").optString("bz"));
        fix(118.685, 37.435, 30);
        // A second fix in the zone within five minutes posts no insertCdpl record yet.
        assertNull(posted("/api/bjjl/insertCdpl", "vehiclename", "鲁E54321"));
        // The five-minute timer for this rule is held on the activity, not on naviAlarm.
        minutesPass(navi.get(), "forbiddenDate", 5);
        fix(118.69, 37.435, 30);
        assertNotNull(posted("/api/bjjl/insertCdpl", "vehiclename", "鲁E54321"));
    }

    @Test
    public void thePassCheckAtAPositionSendsItsLongitudeAndLatitude() {
        navigate(naviIntent("鲁E12345", true));
        NaviAlarm alarm = (NaviAlarm) alarm();
        // NaviLatLng takes latitude first, then longitude.
        alarm.checkHasPassAtPosition(new AMapNaviLocation(new NaviLatLng(37.435, 118.68), 30, 0, System.currentTimeMillis()), "yj");
        // The request body carries the point back as separate longitude and latitude fields.
        assertTrue(serverGot("\"longitude\":118.68,\"latitude\":37.435"));
        assertTrue(said("您在禁行区内,无法导航"));   // the pass found at that point
    }

    /** LocationService, as this screen starts it, uploads each fix and warns of long stops. */
    @Test
    public void eachFixIsUploadedAndAStopOfTenMinutesIsWarnedOutsideTheParkingAndServiceAreas() throws Exception {
        Intent intent = shadowOf(navigate(naviIntent("鲁E12345", true))).getNextStartedService();
        navi.pause().stop().destroy();
        // The service is built straight from the intent the screen used, so its own fields, such
        // as currentDate, can be moved by minutesPass.
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
        // Ten minutes pass while the car is parked in the parking area, and no stop warning is
        // expected there.
        fix(118.55, 37.578, 0);          // in the Kenli parking area
        minutesPass(service, "currentDate", 10);
        fix(118.55, 37.578, 0);
        fix(118.60, 37.35, 0);           // outside the fences
        // 118.60 is sent as the string "118.6", so the lookup matches that form.
        JSONObject gps = posted("/api/saveGps", "longitude", "118.6");
        assertEquals("BA2024001", gps.getString("bah"));
        assertEquals("鲁E12345", gps.getString("cph"));
        assertEquals("370502198001011234", gps.getString("sfz"));
        assertEquals("37.35", gps.getString("latitude"));
        // A fix 0.0001 degrees away still counts as stopped, but the ten minutes have not yet
        // passed outside the fences.
        fix(118.6001, 37.35, 0);
        assertTrue(spoken().isEmpty());
        minutesPass(service, "currentDate", 10);
        fix(118.6002, 37.35, 0);
        assertTrue(said("停车时间超过10分钟，请尽快离开! 停车时间超过10分钟"));
        JSONObject stop = posted(BJ, "bjbm", "TCBJ");
        assertEquals("BA2024001", stop.getString("babh"));
        assertEquals("1", stop.getString("whplx_id"));
        // One saveGps post for each of the five fixes sent since the service was created.
        assertEquals(5, posts("/api/saveGps").size());
    }

    @Test
    public void aStopOfTenMinutesIsAlsoAlarmedWhenTheStopAlarmIsOn() {
        Intent intent = shadowOf(navigate(naviIntent("鲁E12345", true))).getNextStartedService();
        navi.pause().stop().destroy();
        // Set before the service is created, so it starts with the stop alarm switched on.
        sp().edit().putString("isWztc_bj", "true").commit();
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
        fix(118.60, 37.35, 0);
        minutesPass(service, "currentDate", 10);
        fix(118.6001, 37.35, 0);
        assertNotNull(posted("/api/bjjl/insertZzwt", "vehiclename", "鲁E12345"));
    }

    private SharedPreferences sp() {
        return app.getSharedPreferences("whpys", Context.MODE_PRIVATE);
    }

    private static String ago(int minutes) {
        // Formatted with the same DateUtils call the tests use to parse dhkssj back.
        return DateUtils.getDateStr(new Date(System.currentTimeMillis() - minutes * 60_000L), "");
    }

    /** This record's trip started the minutes ago. */
    private void drivenFor(int minutes) {
        // Also sets babh to the intent's record number; otherwise the screen would treat the start
        // time as another filing's and reset it.
        sp().edit().putString("babh", "BA2024001").putString("dhkssj", ago(minutes)).commit();
    }

    /** Fixes at the speed on the G25 line, a minute apart. */
    private void speeding(float kmh, int fixes) {
        for (int i = 0; i < fixes; i++) {
            fix(118.56, 37.30, kmh);
            // Once the rule has started timing, each fix moves its speedDate back a minute, so the
            // rule sees fixes a minute apart.
            if (get(alarm(), "speedDate") != null) minutesPass(alarm(), "speedDate", 1);
        }
    }

    private void offRoute(int fixes) {
        // Each fix is 0.001 degrees further north at longitude 118.80, so the positions are off
        // the lines and differ from one another.
        for (int i = 0; i < fixes; i++) fix(118.80, 37.30 + i * 0.001, 40);
    }
}
