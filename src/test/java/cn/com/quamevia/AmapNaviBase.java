package cn.com.quamevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the AMap navigation tests. */
public abstract class AmapNaviBase extends AppTestBase {
    /**
     * Name, then "&lon,lat", as departure is also given.
     */
    static final String DEST = "东营港危化品车辆停车场&118.9501,38.0602";
    final WhpApplication app = (WhpApplication) RuntimeEnvironment.getApplication();
    /**
     * Per-path record counts taken before each test, so posts() returns only this test's records.
     */
    private final Map<String, Integer> seen = new HashMap<>();
    private long fixes;
    ActivityController<WhpNaviActivity> navi;

    /** The fences, zones and lines of the app's start are loaded; location is allowed. */
    @Before
    public void ready() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WhpysGeoFence f = app.getWhpysGeoFence();
        // Without all 8 fences, 3 zones and the lines loaded, the checks would run against empty
        // data.
        assertTrue(waitUntil(() -> f.getGeoFences().size() == 8 && f.getForbiddenMap().size() == 3 && !app.getWhpLines().isEmpty(), 10000));
        for (String p : new String[]{"/api/saveGps", "/api/bjjl/addBjjlAndTzjf", "/api/bjjl/insertPljs", "/api/bjjl/insertCdpl", "/api/applog/addAppLog"}) {
            seen.put(p, server.records(p).size());
        }
    }

    /** navi's strings: departure, destination, babh, cph, sfz, sbrxm, sbrid, balx. */
    static String args(String from) {
        // The order the navi call reads its strings in.
        return "[\"" + from + "\",\"" + DEST + "\",\"BA2024001\",\"鲁E12345\",\"370502198001011234\",\"张三\",\"7\",\"1\"]";
    }

    /** NaviPlugin's extras for a car on the G25 line. */
    static Intent naviIntent(String cph, boolean gps) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WhpNaviActivity.class).putExtra("isIndy", true)
                .putExtra("departure", "起点&118.56,37.30").putExtra("destination", DEST).putExtra("babh", "BA2024001")
                .putExtra("cph", cph).putExtra("sfz", "370502198001011234").putExtra("balx", "1");
        // A missing gps extra means GPS navigation; only false is ever added.
        return gps ? i : i.putExtra("gps", false);
    }

    /** Opens the navigation screen; returns once it navigates. */
    WhpNaviActivity navigate(Intent intent) {
        navi = Robolectric.buildActivity(WhpNaviActivity.class, intent).setup();
        // setup() returns before naviAlarm exists, so wait up to 5 seconds for it.
        assertTrue(waitUntil(() -> get(navi.get(), "naviAlarm") != null, 5000));
        return navi.get();
    }

    /** A GPS fix at lon,lat with a speed in km/h, a minute after the one before. */
    void fix(double lon, double lat, float kmh) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        // km/h to m/s: 72 km/h gives 20 m/s.
        l.setSpeed(kmh / 3.6f);
        l.setTime(System.currentTimeMillis());
        // Fix n is stamped n minutes of elapsed time, so consecutive fixes are one minute apart.
        l.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // A condition that never holds just waits 100 ms for the fix to be handled.
        waitUntil(() -> false, 100);
    }

    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No TTS instance yet means nothing has been spoken.
        return tts == null ? Collections.emptyList() : shadowOf(tts).getSpokenTextList();
    }

    /** True once the voice said a text starting so. */
    static boolean said(String text) {
        return waitUntil(() -> spoken().stream().anyMatch(t -> t.startsWith(text)), 5000);
    }

    /** This test's posts to a storing path of the server. */
    List<JSONObject> posts(String path) {
        List<JSONObject> all = server.records(path);
        // Paths not counted in ready() start from 0, so all their records count.
        return all.subList(seen.computeIfAbsent(path, p -> 0), all.size());
    }

    /** This test's first post to the path with key = value, waiting for it; null if none. */
    JSONObject posted(String path, String key, String value) {
        JSONObject[] out = new JSONObject[1];
        // The array lets the lambda hand the match out.
        waitUntil(() -> (out[0] = posts(path).stream().filter(r -> value.equals(r.optString(key))).findFirst().orElse(null)) != null, 3000);
        return out[0];
    }

    static <T> T get(Object owner, String field) {
        return ReflectionHelpers.getField(owner, field);
    }

    /** Minutes pass for a rule keeping its start in a Date field. */
    static void minutesPass(Object owner, String dateField, int minutes) {
        Date d = get(owner, dateField);
        // Moves the Date back in place, as if the minutes had passed; the field must be non-null.
        d.setTime(d.getTime() - minutes * 60_000L);
    }

    /** Taps the view showing the text, then runs frames (a drawer slides in). */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        decor.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows the text.
        found.get(0).performClick();
        // Twenty 50 ms frames, one second in all, let the drawer finish sliding.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** The next started activity of the type (others are passed over); null if none. */
    Intent next(Class<?> type, long ms) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Started activities of other types are drained and lost to later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return (found[0] = i) != null;
            }
            return false;
        }, ms);
        return found[0];
    }
}
