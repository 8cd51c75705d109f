/*
 * Opens WhpRouteActivity with naviIntent's extras pointed at it, and takes the third route tab
 * becoming visible as the sign that route calculation has finished. The first test checks the
 * first route's summary, the way-point markers, the guide drawer filled by NaviGuideWidget,
 * switching strategy, and the extras each start button sends. The second deletes a way point
 * through the marker's confirm dialog and waits for the shorter route.
 */
package cn.com.quamevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import cn.com.quamevia.util.WhpUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The route screen shows the computed routes, their details and way points, and opens navigation. */
public class AmapNaviRouteTest extends AmapNaviBase {
    private WhpRouteActivity route;
    private AMap map;

    private void openRoute(boolean inDongying) {
        // inDongying is passed on as the isIndy extra.
        Intent intent = naviIntent("鲁E12345", true).setClass(app, WhpRouteActivity.class).putExtra("isIndy", inDongying);
        route = Robolectric.buildActivity(WhpRouteActivity.class, intent).setup().get();
        map = ((MapView) route.findViewById(R.id.mapview)).getMap();
        assertTrue(waitUntil(() -> route.findViewById(R.id.route_2).getVisibility() == View.VISIBLE, 5000));
    }

    private String text(int id) {
        return ((TextView) route.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRoutesThroughTheWayPointsAndNavigatesWithTheChosenStrategy() {
        openRoute(true);
        AMapNavi amapNavi = app.getAMapNavi();
        // getNaviPaths is keyed by route id; 12 is the key of the path the first tab is compared
        // with.
        AMapNaviPath first = amapNavi.getNaviPaths().get(12);
        assertEquals("推荐", text(R.id.route_title_0));
        assertEquals(WhpUtil.getHoursMinuteFromSecnds(first.getAllTime()), text(R.id.route_time_0));
        assertEquals(WhpUtil.getKmFromMetre(first.getAllLength()), text(R.id.route_distance_0));
        assertEquals("红绿灯" + first.getTrafficLightCount() + "个", text(R.id.traffic_light_0));
        // the server's 4 way points along the filed G25 line are on the map and in the route
        assertEquals(4, map.getMarkers().size());
        // Four way points plus start and end give six coordinates.
        assertEquals(6, first.getCoordList().size());

        click(route, "路线详情");
        assertTrue(((DrawerLayout) route.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        ListAdapter guide = ((ListView) route.findViewById(R.id.route_select_guidelist)).getAdapter();
        // One row per step, plus the start and end rows that NaviGuideWidget adds.
        assertEquals(first.getSteps().size() + 2, guide.getCount());
        // The end row shows only the part of DEST before "&".
        assertEquals("终点：东营港危化品车辆停车场", guide.getItem(guide.getCount() - 1));

        click(route, "不走高速");
        assertTrue(waitUntil(() -> text(R.id.route_title_0).equals("不走高速"), 5000));
        route.findViewById(R.id.route_1).performClick();
        // Tapping the second tab makes path 13 the active one.
        assertSame(amapNavi.getNaviPaths().get(13), amapNavi.getNaviPath());

        click(route, "开始导航");
        Intent gps = next(WhpNaviActivity.class, 1000);
        // The no-highway choice reaches the navigation screen as strategy 15, and the
        // real-navigation button sends gps true.
        assertEquals(15, gps.getIntExtra("strategy", 0));
        assertTrue(gps.getBooleanExtra("gps", false));
        click(route, "模拟导航");
        assertFalse(next(WhpNaviActivity.class, 1000).getBooleanExtra("gps", true));
    }

    @Test
    public void aTappedWayPointIsDeletedAfterAskingAndTheRouteIsPlannedAgain() {
        openRoute(true);
        assertTrue(map.clickMarker(map.getMarkers().get(1)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除此途经点吗？", shadowOf(ask).getMessage().toString());
        // The negative button keeps all four markers.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(4, map.getMarkers().size());
        map.clickMarker(map.getMarkers().get(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the route is recomputed without that way point, which leaves
        // five coordinates.
        assertTrue(waitUntil(() -> app.getAMapNavi().getNaviPath().getCoordList().size() == 5, 5000));
        assertEquals(3, map.getMarkers().size());
        assertEquals("1", map.getMarkers().get(1).getTitle());
    }
}
