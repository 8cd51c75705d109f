/*
 * Calls CommonPlugin's actions through exec from AppTestBase, each test with its own MainActivity:
 * push alias, dialing, the track map, a posted route, saving a picture and reading a plate. Each
 * outcome is checked where the action leaves it: the push alias, intents MainActivity starts, the
 * map's polylines and markers, the server's log, files under external storage, or the PluginResult
 * queued for the callback id. The plate test also supplies a location fix and the picker's result
 * by hand, then decodes the returned image to look for the watermark's red pixels.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import cn.com.quamevia.util.Constants;
import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Polyline;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** CommonPlugin's actions (baidunavi and baidupoi aside), called as the page's bridge calls them. */
public class CommonPluginTest extends AppTestBase {
    @Test
    public void aliasAndDelaliasReachThePush() {
        MainActivity main = startMain();
        // The alias is set through the push library and read back from it; delalias leaves no
        // alias.
        exec(main, "CommonPlugin", "alias", "[\"zhangsan\"]");
        assertEquals("zhangsan", JPushInterface.getAlias());
        exec(main, "CommonPlugin", "delalias", "[]");
        assertNull(JPushInterface.getAlias());
    }

    @Test
    public void dialStartsTheCall() {
        MainActivity main = startMain();
        exec(main, "CommonPlugin", "dial", "[\"13800000001\"]");
        Intent call = shadowOf(main).getNextStartedActivity();
        // A direct call with a tel: URI, not a dialer screen.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13800000001"), call.getData());
    }

    @Test
    public void gpsTrackShowsTrackRouteZonesAndStartEnd() {
        MainActivity main = startMain();
        // Arguments: babh, then start longitude, start latitude, end longitude, end latitude.
        exec(main, "CommonPlugin", "gpsTrack", "[\"BA2024001\",\"118.55\",\"36.95\",\"118.9501\",\"38.0602\"]");
        // TrackActivity is built from the intent MainActivity started, as the system would launch
        // it.
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AMap map = ((MapView) track.findViewById(R.id.map_track)).getMap();
        // Five lines: the track, the filed route and three zones; drawing finishes only after the
        // server answers, hence the wait.
        assertTrue(waitUntil(() -> map.getPolylines().size() == 5, 5000));
        assertEquals("出发地", map.getMarkers().get(0).getTitle());
        // Marker 0 is the start, titled 出发地, at the given start latitude; marker 1 is the end.
        assertEquals(36.95, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(118.9501, map.getMarkers().get(1).getPosition().longitude, 1e-9);
        // the track from the server's GPS records, the filed route, and the three forbidden zones (WGS-84 -> GCJ-02)
        assertEquals(36.95, lines(map, Constants.DRAW_LINE_COLOR).get(0).getPoints().get(0).latitude, 1e-9);
        assertEquals(1, lines(map, Constants.DRAW_LINES_COLOR).size());
        List<Polyline> zones = lines(map, Constants.DY_JXQ_COLOR);
        assertEquals(3, zones.size());
        // Only within 0.01 degrees, since the zone points are converted before drawing.
        assertEquals(37.44, zones.get(0).getPoints().get(0).latitude, 0.01);
        assertEquals(118.43, zones.get(0).getPoints().get(0).longitude, 0.01);
        ((ViewGroup) track.findViewById(R.id.map_track).getParent()).getChildAt(1).performClick();
        assertTrue(track.isFinishing());
    }

    @Test
    public void gpsTrackWithoutStartAndEndShowsTheTrackWithoutMarkers() {
        MainActivity main = startMain();
        // Empty start and end give no markers, yet all five lines are still drawn.
        exec(main, "CommonPlugin", "gpsTrack", "[\"BA2024001\",\"\",\"\",\"\",\"\"]");
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AMap map = ((MapView) track.findViewById(R.id.map_track)).getMap();
        assertTrue(waitUntil(() -> map.getPolylines().size() == 5, 5000));
        assertTrue(map.getMarkers().isEmpty());
    }

    private static List<Polyline> lines(AMap map, int color) {
        // Picks lines by stroke colour, so each kind of line is counted separately.
        return map.getPolylines().stream().filter(p -> p.getColor() == color).collect(Collectors.toList());
    }

    @Test
    public void ghTrackPostsLongitudeAsXAndLatitudeAsY() throws Exception {
        MainActivity main = startMain();
        // Start and end as "name&longitude,latitude", then the babh the log line is matched on.
        exec(main, "CommonPlugin", "ghTrack", "[\"起点&118.56,37.4\",\"终点&118.9501,38.0602\",\"BA-GH-1\"]");
        assertTrue(serverGot("BA-GH-1"));
        String line = server.log().stream().filter(l -> l.contains("BA-GH-1")).findFirst().get();
        // The posted JSON begins at the first brace of the logged request line.
        JSONObject posted = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals(118.56, posted.getDouble("x0"), 1e-9);
        assertEquals(37.4, posted.getDouble("y0"), 1e-9);
        assertEquals(118.9501, posted.getDouble("x1"), 1e-9);
        assertEquals(38.0602, posted.getDouble("y1"), 1e-9);
    }

    @Test
    public void saveFileWritesTheImageIntoDcim() throws Exception {
        MainActivity main = startMain();
        // A minimal JPEG: start and end markers around three bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // A data URL whose base64 part is saved as decoded bytes.
        String id = exec(main, "CommonPlugin", "saveFile", "[\"data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\"]");
        assertEquals("ok", result(main, id, 5000).getStrMessage());
        // The first file under DCIM named IMG_ must hold exactly the decoded bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles((d, n) -> n.startsWith("IMG_"))[0];
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveFileAnswersAnErrorWhenDcimCannotBeWritten() throws Exception {
        MainActivity main = startMain();
        // With DCIM a plain file, no file can be written inside it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM").createNewFile());   // a file, not a folder
        // Raw base64 without a data: prefix.
        String id = exec(main, "CommonPlugin", "saveFile", "[\"" + Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP) + "\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, id, 5000).getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void licensePlateReadsThePlateAndWatermarksThePhoto() throws Exception {
        // Native graphics so the watermark is really drawn and its pixels can be read back; the
        // permission lets the plug-in take the fix for the address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        String id = exec(main, "CommonPlugin", "licensePlate", "[]");
        LocationPluginTest.fix(37.4346, 118.6748);
        shadowOf(Looper.getMainLooper()).idle();
        // The action first opens the picture picker, whose result is supplied below by hand.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PictureSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());

        File photo = new File(main.getCacheDir(), "plate.jpg");
        // An all-white 400×300 photo, so any red pixel comes from the watermark.
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getPath());
        media.setCompressPath(photo.getPath());
        media.setCompressed(true);
        // Returns the compressed photo as the picker's single selection.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));

        PluginResult answer = result(main, id, 10000);
        JSONObject json = new JSONObject(answer.getStrMessage());
        assertEquals("鲁E12345", json.getString("number"));
        // The plate is read by the OCR service at the server's address.
        assertTrue(serverGot("POST /rest/2.0/ocr/v1/license_plate"));
        byte[] image = Base64.decode(json.getString("image"), Base64.DEFAULT);
        Bitmap marked = BitmapFactory.decodeByteArray(image, 0, image.length);
        // the address at the top left, the plate and time at the bottom right, nothing in between
        assertTrue(red(marked, 0, 0, 200, 60));
        assertTrue(red(marked, 200, 240, 400, 300));
        assertFalse(red(marked, 100, 100, 300, 200));
    }

    @Test
    public void licensePlateAnswersAnErrorWhenThePlateIsNotRead() throws Exception {
        MainActivity main = startMain();
        String id = exec(main, "CommonPlugin", "licensePlate", "[]");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // An empty file, so no plate is read.
        File photo = new File(main.getCacheDir(), "empty.jpg");   // the OCR service reads no plate from it
        assertTrue(photo.createNewFile());
        LocalMedia media = new LocalMedia();
        media.setCompressPath(photo.getPath());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        // An unread plate answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, id, 10000).getStatus());
    }

    private static boolean red(Bitmap b, int x0, int y0, int x1, int y1) {
        // Scans the rectangle from x0,y0 up to but excluding x1,y1 and stops at the first red
        // pixel.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int c = b.getPixel(x, y);
                // Red means red above 180 with green and blue below 100: pure red matches, white
                // and the photo's grey never do.
                if (Color.red(c) > 180 && Color.green(c) < 100 && Color.blue(c) < 100) return true;
            }
        }
        return false;
    }
}
