/*
 * Opens the navigation SDK's route page toward a destination passed in the intent, and hands over
 * to WhpNaviActivity once the vehicle enters the geofence stored as "dy_geofence". The extras
 * babb, cph and sfz are read along with departure and destination strings in the form
 * name&longitude,latitude. Location updates from the route page are tested against the polygon. On
 * the first fix inside, the route page exits, the same intent gains isContains and a
 * current-position departure, and this activity starts the next screen and finishes. The other
 * navigation callbacks are left empty.
 */
package cn.com.quamevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.quamevia.util.ToastUtil;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;

public class MapRoute extends Activity implements INaviInfoCallback {

    private String[] destination;
    private Poi startp, endp;
    AMapNavi mAMapNavi;

    private String babb = "";
    private String cph = "";
    private String sfz = "";

    Polygon polygon;
    //是否在电围内
    private boolean dy_geofence_in = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getStartEndPoint();

        WhpApplication whpApplication = (WhpApplication) getApplication();
        // If no polygon is stored under this key, polygon is null and onLocationChange never hands
        // over.
        polygon = whpApplication.getWhpysGeoFence().getGeoFences().get("dy_geofence");

        // Only endp is supplied here. It stays null when the destination extra is missing or
        // malformed.
        AmapNaviParams params = new AmapNaviParams(
                null,
                null,
                endp,
                AmapNaviType.DRIVER,
                AmapPageType.ROUTE);

        // Keeps the navigation instance alive after the page closes, because the application keeps
        // handing that same instance out.
        params.setNeedDestroyDriveManagerInstanceWhenNaviExit(false);

        // Passing this as the callback is what routes location updates to onLocationChange.
        AmapNaviPage.getInstance().showRouteActivity(getApplicationContext(), params, this);

        mAMapNavi = whpApplication.getAMapNavi();
    }

    private void getStartEndPoint(){
        Intent intent = getIntent();
        try {
            // cph and sfz are read only when babb is present; otherwise all three stay empty.
            if(intent.getStringExtra("babb") != null) {
                babb = intent.getStringExtra("babb");
                cph = intent.getStringExtra("cph") == null ? "" : intent.getStringExtra("cph");
                sfz = intent.getStringExtra("sfz") == null ? "" : intent.getStringExtra("sfz");
            }

            //起始位置
            if(intent.getStringExtra("departure") != null){
                // Example: "Depot&116.40,39.90" gives name "Depot", longitude 116.40 and latitude
                // 39.90. LatLng takes latitude first, hence the swapped indices.
                String[] deps = intent.getStringExtra("departure").split("&");
                if(deps.length > 1){
                    String[] poc = deps[1].split(",");
                    if(poc.length > 1){
                        double lat = Double.parseDouble(poc[1]);
                        double lng = Double.parseDouble(poc[0]);
                        startp = new Poi(deps[0], new LatLng(lat, lng), null);
                    }
                }
            }

            //目的地参数,格式为: 名称&经度,纬度
            if(intent.getStringExtra("destination") != null) {
                // Same format as departure. Fewer than two parts, or fewer than two coordinates,
                // leaves endp null.
                destination = intent.getStringExtra("destination").split("&");
                if (destination.length > 1) {
                    String[] poc = destination[1].split(",");
                    if (poc.length > 1) {
                        double lat = Double.parseDouble(poc[1]);
                        double lng = Double.parseDouble(poc[0]);
                        endp = new Poi(destination[0], new LatLng(lat, lng), null);
                    }
                }
            }

        }catch (Exception e){
            // Non-numeric coordinates throw NumberFormatException and end here. Values parsed
            // before the failure are kept.
            ToastUtil.show(this, "起始点数据解析失败，请联系管理员");
        }
     }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onGetNavigationText(String s) {
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        if(polygon != null) {
            if(!dy_geofence_in){
                boolean isContains = polygon.contains(new LatLng(aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude()));
                if (isContains) {
                    AmapNaviPage.getInstance().exitRouteActivity();
                    // The departure is built in the same name&longitude,latitude form so the next
                    // screen can parse it the same way.
                    String departure = "当前位置&" + aMapNaviLocation.getCoord().getLongitude() + "," + aMapNaviLocation.getCoord().getLatitude();

                    dy_geofence_in = true;

                    // Reusing the incoming intent carries babb, cph, sfz and destination along to
                    // WhpNaviActivity.
                    Intent intent = getIntent();
                    intent.putExtra("isContains", isContains);
                    intent.putExtra("departure", departure);
                    intent.setClass(this, WhpNaviActivity.class);
                    startActivity(intent);

                    // Finishing here keeps the back key from returning to a route screen that has
                    // already exited.
                    finish();
                }
            }
        }
    }

    @Override
    public void onArrivedWayPoint(int i) {
    }

    @Override
    public void onMapTypeChanged(int i) {
    }

    @Override
    public View getCustomNaviBottomView() {
        return null;
    }

    @Override
    public View getCustomMiddleView() {
        return null;
    }

    @Override
    public void onNaviDirectionChanged(int i) {
    }

    @Override
    public void onDayAndNightModeChanged(int i) {
    }

    @Override
    public void onBroadcastModeChanged(int i) {
    }

    @Override
    public void onScaleAutoChanged(boolean b) {
    }

    @Override
    public View getCustomNaviView() {
        return null;
    }

    @Override
    public void onExitPage(int i) {
    }

    @Override
    public void onStrategyChanged(int i) {
    }

    @Override
    public void onArriveDestination(boolean b) {
    }

    @Override
    public void onStartNavi(int i) {
    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {
    }

    @Override
    public void onCalculateRouteFailure(int i) {
    }

    @Override
    public void onReCalculateRoute(int i) {
    }

    @Override
    public void onStopSpeaking() {
    }
}
