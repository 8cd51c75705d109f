/*
 * Tests the place picker end to end. A Cordova exec of baidupoi on BaidupoiPlugin or CommonPlugin
 * starts PoiActivity for a result, and the test builds that activity from the captured intent. It
 * then drives the activity's search, map, paging and common-destination views, feeds its result
 * back into MainActivity and reads the PluginResult the page gets. openPicker sets the shared
 * main, poiStart and callbackId fields that resultToPage reads, so tests that check the returned
 * pick call it first. The test server's request log tells when the picker's point list has been
 * requested. Search hits come from GeoData's place list, which one test extends and then restores.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.evronia.R;
import cn.com.evronia.activity.CommonDestinationsActivity;
import cn.com.evronia.activity.PoiActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.core.PoiInfo;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.GeoData;

/** BaidupoiPlugin baidupoi → PoiActivity → picked location, and CommonPlugin's baidupoi. */
public class PoiPickerTest extends AppTestBase {
    /**
     * Sent as the first exec argument and expected back as the jsyid query parameter of the
     * position request.
     */
    private static final String DRIVER = "370502198001011234";

    /**
     * Set by openPicker and read by resultToPage: main is the activity that receives the pick,
     * poiStart is the intent it started the picker with, and callbackId is the call the page waits
     * on.
     */
    private MainActivity main;
    private IntentForResult poiStart;
    private String callbackId;

    /** The page's call; returns the picker opened with the driver's positions, its company list loaded. */
    private PoiActivity openPicker(String service, String args) {
        main = startMain();
        // server is static and its log keeps earlier tests' requests, so the count taken before
        // the exec lets the wait below notice only a new getPointAll request.
        int before = count("/api/newbaidu/getPointAll");
        callbackId = exec(main, service, "baidupoi", args);
        // getNextStartedActivityForResult removes each entry it returns, so entries without a
        // component (the permission requests) are dropped while polling until the PoiActivity
        // intent appears.
        assertTrue(waitUntil(() -> (poiStart = shadowOf(main).getNextStartedActivityForResult()) != null    // after the permission request
                && poiStart.intent.getComponent() != null && poiStart.intent.getComponent().getClassName().endsWith("PoiActivity"), 10000));
        // setup runs the activity through create, start and resume with the captured intent, as
        // Android would on launch.
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, poiStart.intent).setup().get();
        assertTrue(waitUntil(() -> count("/api/newbaidu/getPointAll") > before, 5000));
        waitUntil(() -> false, 1000);    // the company list is read after the answer was sent
        return poi;
    }

    private static int count(String text) {
        // Matches lines that contain the text anywhere, so a path also counts requests that carry
        // a query string.
        return (int) server.log().stream().filter(l -> l.contains(text)).count();
    }

    private static List<String> search(PoiActivity poi, String key) {
        ((EditText) poi.findViewById(R.id.searchkey)).setText(key);
        poi.findViewById(R.id.search).performClick();
        // A condition that never holds just lets 100 pass, enough for the search answer to fill
        // the list.
        waitUntil(() -> false, 100);
        return names(poi);
    }

    private static List<String> names(PoiActivity poi) {
        ListAdapter a = ((ListView) poi.findViewById(R.id.searchResult)).getAdapter();
        List<String> out = new ArrayList<>();
        // With no adapter set yet the result is an empty list, which lets emptyKeywordIsRefused
        // call this before any search has run.
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(((PoiInfo) a.getItem(i)).getName());
        return out;
    }

    private static BaiduMap map(PoiActivity poi) {
        return ((MapView) poi.findViewById(R.id.bmapView)).getMap();
    }

    /** Hands the picker's result back to MainActivity; returns what the page gets. */
    private JSONObject resultToPage(PoiActivity poi) throws Exception {
        // The picker must have finished itself with result code 1200, which MainActivity is then
        // given.
        assertTrue(poi.isFinishing());
        assertEquals(1200, shadowOf(poi).getResultCode());
        // receiveResult finds the request by the intent MainActivity started, so this must be the
        // poiStart intent captured in openPicker.
        shadowOf(main).receiveResult(poiStart.intent, 1200, shadowOf(poi).getResultIntent());
        PluginResult r = result(main, callbackId, 3000);
        assertNotNull("no result reached the page", r);
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        return new JSONObject(r.getStrMessage());
    }

    @Test
    public void searchHitPickedReturnsItsLocationToThePage() throws Exception {
        PoiActivity poi = openPicker("BaidupoiPlugin", "[\"" + DRIVER + "\",\"0\",\"tok\"]");
        // The exec must have produced the driver's position request, and the map then centres on
        // that position.
        assertTrue(serverGot("/api/ba/getJsyPosition?jsyid=" + DRIVER + "&snswflag=2"));
        assertEquals(37.440373, map(poi).getMapStatus().target.latitude, 1e-9);

        // 东营港危化品车辆停车场 is one of the server's companies: filtered out of the hits
        assertEquals(List.of("东营市人民政府", "东营站"), search(poi, "东营"));
        ListView list = poi.findViewById(R.id.searchResult);
        // getView builds row 1 (东营站) with the adapter's own button handlers, so the clicks below
        // run the same code as a tap.
        View row = list.getAdapter().getView(1, null, list);
        // poi_show only marks and centres the place; the picker stays open, as the isFinishing
        // check below confirms.
        row.findViewById(R.id.poi_show).performClick();
        Marker shown = (Marker) map(poi).getOverlays().get(0);
        assertEquals("东营站", shown.getTitle());
        assertEquals(shown.getPosition(), map(poi).getMapStatus().target);
        assertFalse(poi.isFinishing());

        // poi_select, unlike poi_show, ends the picker with the chosen place.
        row.findViewById(R.id.poi_select).performClick();
        JSONObject got = resultToPage(poi);
        assertEquals("东营站", got.getString("name"));
        assertEquals("西四路1号", got.getString("address"));
        assertEquals("东营市", got.getString("city"));
        assertEquals(37.4452, got.getDouble("latitude"), 1e-9);
        assertEquals(118.493, got.getDouble("longitude"), 1e-9);
        assertEquals("370502", got.getString("districtcode"));
        assertEquals("370500", got.getString("citycode"));
        assertEquals("370000", got.getString("provicecode"));
    }

    @Test
    public void failedPositionRequestAnswersAnError() {
        main = startMain();
        String up = cn.com.quamevia.util.Constants.SERVER;
        // Nothing listens on port 9 of the loopback address, so the position request fails to
        // connect.
        cn.com.quamevia.util.Constants.SERVER = "http://127.0.0.1:9";   // the network is down
        try {
            PluginResult r = result(main, exec(main, "BaidupoiPlugin", "baidupoi", "[\"" + DRIVER + "\",\"0\",\"tok\"]"), 5000);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        } finally {
            // SERVER is static, so it must be restored or every later test would lose the test
            // server.
            cn.com.quamevia.util.Constants.SERVER = up;
        }
    }

    @Test
    public void commonDestinationPickedReturnsTheDriversPosition() throws Exception {
        PoiActivity poi = openPicker("BaidupoiPlugin", "[\"" + DRIVER + "\",\"0\",\"tok\"]");
        poi.findViewById(R.id.commonDestination).performClick();
        IntentForResult dest = shadowOf(poi).getNextStartedActivityForResult();
        assertEquals(CommonDestinationsActivity.class.getName(), dest.intent.getComponent().getClassName());
        // Building it from the intent the picker sent gives it the destination list that the
        // picker loaded.
        CommonDestinationsActivity cd = Robolectric.buildActivity(CommonDestinationsActivity.class, dest.intent).setup().get();
        ListView list = cd.findViewById(R.id.cityListView);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) cd.findViewById(R.id.searchEditText)).setText("港");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(cd.isFinishing());

        // The destination's result goes back into the picker, which must then finish with 1200
        // itself, as resultToPage checks.
        shadowOf(poi).receiveResult(dest.intent, shadowOf(cd).getResultCode(), shadowOf(cd).getResultIntent());
        JSONObject got = resultToPage(poi);
        assertEquals("东营港危化品车辆停车场", got.getString("name"));
        assertEquals("山东省", got.getString("province"));
        assertEquals("东营市", got.getString("city"));
        assertEquals("370503", got.getString("districtcode"));
        // A common destination returns its coordinates as the strings it was listed with, compared
        // exactly here.
        assertEquals("38.0602", got.getString("latitude"));
        assertEquals("118.9501", got.getString("longitude"));
    }

    @Test
    public void commonDestinationsOfTheSameNameAreListedOnce() {
        // Two entries share the cfdwz 东营港, so three entries must give two rows; a set is used
        // because the row order is not fixed.
        String text = "{\"data\":[{\"cfdwz\":\"东营港\"},{\"cfdwz\":\"东营港\"},{\"cfdwz\":\"胜利油田\"}]}";
        Intent intent = new Intent().putExtra("text", text);
        CommonDestinationsActivity cd = Robolectric.buildActivity(CommonDestinationsActivity.class, intent).setup().get();
        ListAdapter a = ((ListView) cd.findViewById(R.id.cityListView)).getAdapter();
        assertEquals(2, a.getCount());
        assertEquals(Set.of("东营港", "胜利油田"), Set.of(a.getItem(0), a.getItem(1)));
    }

    @Test
    public void commonPluginOpensThePickerWithoutFlag() {
        PoiActivity poi = openPicker("CommonPlugin", "[]");
        // CommonPlugin sends no extras at all, yet the common-destination button stays enabled and
        // the map opens at the driver's position.
        assertNull(poiStart.intent.getExtras());
        assertTrue(poi.findViewById(R.id.commonDestination).isEnabled());
        assertEquals(118.681492, map(poi).getMapStatus().target.longitude, 1e-9);
        assertEquals(List.of("东营市人民政府", "东营站"), search(poi, "东营"));
    }

    @Test
    public void commonPluginOpensOnePickerAndAnswersThePick() throws Exception {
        PoiActivity poi = openPicker("CommonPlugin", "[]");
        // Drains the remaining started intents; any one that names a component would be a second
        // picker.
        for (IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNull("a second picker", r.intent.getComponent());   // the rest are permission requests
        }
        search(poi, "东营");
        ListView list = poi.findViewById(R.id.searchResult);
        list.getAdapter().getView(1, null, list).findViewById(R.id.poi_select).performClick();
        assertEquals("东营站", resultToPage(poi).getString("name"));
    }

    @Test
    public void otherDriversAndGrabbedOrdersHaveNoCommonDestinationsAndStartAtBeijing() {
        // With flag "3" and no exec or server call, the button must be disabled and the map must
        // open at 39.91508.
        Intent intent = new Intent().putExtra("flag", "3");
        PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
        assertFalse(poi.findViewById(R.id.commonDestination).isEnabled());
        assertEquals(39.91508, map(poi).getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void pagesOfHitsFollowThePageButtons() throws Exception {
        // Thirteen matching places at latitudes 37.441 to 37.453, so a page of 10 leaves 3 for
        // page 2.
        List<GeoData.Place> added = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            GeoData.Place p = new GeoData.Place();
            p.name = "园区停车点" + i;
            p.address = "东营区" + i + "号";
            p.district = "东营区";
            p.street = "南一路";
            p.lat = 37.44 + i * 0.001;
            p.lon = 118.60;
            added.add(p);
        }
        // pois is shared by every test, so the finally block removes these again.
        GeoData.pois().addAll(added);
        try {
            PoiActivity poi = openPicker("BaidupoiPlugin", "[\"" + DRIVER + "\",\"0\",\"tok\"]");
            Button previous = poi.findViewById(R.id.btnPreviousPage), next = poi.findViewById(R.id.btnNextPage);
            TextView info = poi.findViewById(R.id.pageInfo);
            assertEquals(10, search(poi, "园区停车点").size());
            assertEquals("园区停车点1", names(poi).get(0));
            assertFalse(previous.isEnabled());

            next.performClick();
            waitUntil(() -> false, 100);
            assertEquals(List.of("园区停车点11", "园区停车点12", "园区停车点13"), names(poi));
            assertEquals("第 2 页, 每页 10 条", info.getText().toString());
            assertFalse(next.isEnabled());
            // A further next on the last page must leave the same 3 rows.
            next.performClick();
            waitUntil(() -> false, 100);
            assertEquals(3, names(poi).size());

            previous.performClick();
            waitUntil(() -> false, 100);
            assertEquals("园区停车点1", names(poi).get(0));
            assertEquals("第 1 页, 每页 10 条", info.getText().toString());
            assertFalse(previous.isEnabled());

            next.performClick();
            waitUntil(() -> false, 100);
            ListView list = poi.findViewById(R.id.searchResult);
            // Position 2 of page 2 (11, 12, 13) is 园区停车点13, and a plain tap on the row also picks
            // it.
            list.performItemClick(null, 2, 2);      // a tap on the row picks it
            assertEquals("园区停车点13", resultToPage(poi).getString("name"));
        } finally {
            GeoData.pois().removeAll(added);
        }
    }

    @Test
    public void emptyKeywordIsRefused() {
        PoiActivity poi = openPicker("BaidupoiPlugin", "[\"" + DRIVER + "\",\"0\",\"tok\"]");
        // An empty key shows no toast, while a key of only spaces shows one; neither gives rows,
        // opens the list or closes the picker.
        assertTrue(search(poi, "").isEmpty());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(search(poi, "   ").isEmpty());
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, poi.findViewById(R.id.listContainer).getVisibility());
        assertFalse(poi.isFinishing());
    }
}
