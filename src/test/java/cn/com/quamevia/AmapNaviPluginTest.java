/*
 * Runs the page's navi action of NaviPlugin or NaviPlugin_Copy on MainActivity, sends the one fix
 * the plugin waits for, and checks which screen it starts and with which extras. Fixes west of
 * Dongying open the route screen with isIndy false and fixes inside with true, while a fix in a
 * forbidden zone opens navigation directly. The Copy plugin opens MapRoute and AMap's route page,
 * and hands over to WhpNaviActivity only when a fix falls inside.
 */
package cn.com.quamevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.amap.api.navi.AmapRouteActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** NaviPlugin and NaviPlugin_Copy: the page's navi call takes one fix and opens the route or navigation screen. */
public class AmapNaviPluginTest extends AmapNaviBase {
    private Intent navi(String plugin, double lon, double lat, Class<?> opened) {
        // The departure is given as "name&lon,lat", and the same coordinates are then sent as the
        // fix.
        exec(startMain(), plugin, "navi", args("出发地&" + lon + "," + lat));
        fix(lon, lat, 0);
        return next(opened, 5000);
    }

    @Test
    public void naviOpensTheRouteScreenOutsideAndInsideDongying() {
        Intent out = navi("NaviPlugin", 117.97, 37.38, WhpRouteActivity.class);
        assertFalse(out.getBooleanExtra("isIndy", true));
        assertEquals("BA2024001", out.getStringExtra("babh"));
        // The loading dialog has been dismissed once the route screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent in = navi("NaviPlugin", 118.56, 37.30, WhpRouteActivity.class);
        assertTrue(in.getBooleanExtra("isIndy", false));
    }

    @Test
    public void naviInAForbiddenZoneGoesStraightToNavigation() {
        Intent in = navi("NaviPlugin", 118.68, 37.435, WhpNaviActivity.class);
        assertTrue(in.getBooleanExtra("isIndy", false));
        assertEquals("鲁E12345", in.getStringExtra("cph"));
    }

    @Test
    public void naviWithoutAFixClosesTheDialogAndAnswersAnError() {
        // With location denied no fix arrives, and the call is answered with ERROR within five
        // seconds.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        String id = exec(main, "NaviPlugin", "navi", args("出发地&118.56,37.30"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, id, 5000).getStatus());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copyNavigatesWithAmapsPageUntilTheCarEntersDongying() {
        Intent route = navi("NaviPlugin_Copy", 117.97, 37.38, MapRoute.class);
        assertFalse(route.getBooleanExtra("isContains", true));
        MapRoute mapRoute = Robolectric.buildActivity(MapRoute.class, route).setup().get();
        AmapRouteActivity page = Robolectric.buildActivity(AmapRouteActivity.class, next(AmapRouteActivity.class, 1000)).setup().get();
        fix(117.97, 37.38, 50);
        fix(118.02, 37.40, 50);
        // A fix at longitude 118.02 is still outside, so navigation has not started yet; 118.07 is
        // the first fix inside.
        assertNull(next(WhpNaviActivity.class, 300));
        fix(118.07, 37.41, 50);
        Intent navi = next(WhpNaviActivity.class, 1000);
        // The departure is rebuilt from the fix that entered, as "当前位置&lon,lat".
        assertEquals("当前位置&118.07,37.41", navi.getStringExtra("departure"));
        assertTrue(navi.getBooleanExtra("isContains", false));
        assertTrue(mapRoute.isFinishing() && page.isFinishing());
        // the record number reaches the navigation screen, which plans the hazmat route with it
        navigate(navi);
        assertTrue(serverGot("/api/route/shortroutesByDyBj {\"x0\":118.07,\"y0\":37.41,\"x1\":118.9501,\"y1\":38.0602,\"BABH\":\"BA2024001\"}"));
    }
}
