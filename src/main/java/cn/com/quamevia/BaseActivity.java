/*
 * Base screen for map navigation: it reads a record and start/end points from the launching
 * intent, can ask the server for a route and via points, draws that route and its markers, and
 * passes start, end and via points to the shared AMap navigation engine for a driving route. aMap,
 * mContext and guideWidget are read here but never assigned, so they must be set before any method
 * that uses them runs. The usual order is: onCreate registers the navigation listeners,
 * getStartEndPoint fills sList and eList, getWayPoint or calculateDrive requests the route, and
 * the engine reports back through the callbacks. Most of those callbacks are empty here.
 */
package cn.com.quamevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.ToastUtil;
import cn.com.quamevia.util.WhpUtil;
import cn.com.quamevia.view.NaviGuideWidget;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements AMapNaviListener, AimlessModeListener, DistrictSearch.OnDistrictSearchListener {
    protected Context mContext;
    /**
     * Route strategy passed to every calculateDriveRoute call. It defaults to 10 and is replaced
     * by the intent's "strategy" extra only when "babh" is present.
     */
    protected int strategy = 10;
    protected WhpysGeoFence whpysGeoFence;
    protected AMapNavi mAMapNavi;
    protected MapView mMapView;
    protected AMap aMap;
    protected NaviLatLng mEndLatlng;
    protected NaviLatLng mStartLatlng;
    protected DrawerLayout drawerLayout;
    protected NaviGuideWidget guideWidget;
    protected Polyline polyline;
    /**
     * sList and eList each hold at most one point, the latest start or end parsed from the intent.
     * calculateDrive needs both to be non-empty.
     */
    protected List<NaviLatLng> sList = new ArrayList<>();
    protected List<NaviLatLng> eList = new ArrayList<>();
    /**
     * Via points rebuilt from each server response in getWayPoint. They are used only when routing
     * with isInDy true.
     */
    protected List<NaviLatLng> mWayPointList = new ArrayList<>();
    /**
     * Markers currently on the map for the via points, kept so that drawWayPoints can remove them
     * before drawing new ones.
     */
    protected List<Marker> wayMarker = new ArrayList<>();
    protected String startName = "当前位置";
    protected String endName = "目的地";
    /**
     * Record fields copied from the intent. babh is sent to the server as "BABH", and whplx_id is
     * taken from the route response.
     */
    protected String babh = "";
    protected String cph = "";
    protected String sfz = "";
    protected String sbrxm = "";
    protected String sbrid = "";
    protected String balx = "";
    protected String whplx_id="";
    //是否根据动多边形计算线路
    protected boolean qdIsIndy = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature only works before content is set, so subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The cast needs the application class to be WhpApplication. The navigation engine and
        // geofence come from it, so every screen shares one AMapNavi instance.
        WhpApplication whpApplication = (WhpApplication) getApplication();
        whpysGeoFence=whpApplication.getWhpysGeoFence();
        mAMapNavi = whpApplication.getAMapNavi();
        // Registering here sends all route and guidance events from the shared engine to the
        // callbacks below, so subclasses get them by overriding.
        mAMapNavi.addAMapNaviListener(this);
        mAMapNavi.addAimlessModeListener(this);
        mAMapNavi.setUseInnerVoice(true, true);
        mAMapNavi.setCameraInfoUpdateEnabled(false);
    }

    public void getStartEndPoint() {
        Intent intent = getIntent();
        // Any exception, such as a NumberFormatException from a bad coordinate, is swallowed.
        // Values set before the failure stay, and later ones keep their previous values.
        try {
            // Record fields are read only when "babh" is present. Missing strings then become
            // empty, and isIndy and strategy fall back to true and 10.
            if (intent.getStringExtra("babh")!=null){
                babh = intent.getStringExtra("babh") == null ? "" : intent.getStringExtra("babh");
                cph = intent.getStringExtra("cph") == null ? "" : intent.getStringExtra("cph");
                sfz = intent.getStringExtra("sfz")== null ?"" : intent.getStringExtra("sfz");
                sbrxm = intent.getStringExtra("sbrxm") == null ? "" :intent.getStringExtra("sbrxm");
                sbrid = intent.getStringExtra("sbrid") == null ? "" :intent.getStringExtra("sbrid");
                balx = intent.getStringExtra("balx") != null ? intent.getStringExtra("balx") : "";
                qdIsIndy = intent.getBooleanExtra("isIndy", true);
                strategy = intent.getIntExtra("strategy", 10);}

            if (intent.getStringExtra("departure") != null) {
                // The expected format is "name&lon,lat" with longitude first. For example,
                // "Depot&118.5,37.4" sets startName to "Depot" and mStartLatlng to latitude 37.4,
                // longitude 118.5. Without "&" the default name and the old point are kept.
                String[] sArray = intent.getStringExtra("departure").split("&");
                // 判断是否含有"&"字符，若有，则更新起点
                if (sArray.length > 1) {
                    startName = sArray[0];
                    String[] jwdStart = sArray[1].split(",");
                    if (jwdStart.length > 1) {
                        double s_lat = Double.parseDouble(jwdStart[1]);
                        double s_lon = Double.parseDouble(jwdStart[0]);
                        mStartLatlng = new NaviLatLng(s_lat, s_lon);
                        // Clearing first keeps sList at a single start point even if this is
                        // called again.
                        sList.clear();
                        sList.add(mStartLatlng);
                    }
                }
            }

            // Same "name&lon,lat" parsing as for the departure, but it fills endName, mEndLatlng
            // and eList.
            if (intent.getStringExtra("destination") != null) {
                String[] eArray = intent.getStringExtra("destination").split("&");
                // 判断是否含有"&"字符，若有，则更新终点
                if (eArray.length > 1) {
                    endName = eArray[0];
                    String[] jwdEnd = eArray[1].split(",");
                    if (jwdEnd.length > 1) {
                        double e_lat = Double.parseDouble(jwdEnd[1]);
                        double e_lon = Double.parseDouble(jwdEnd[0]);
                        mEndLatlng = new NaviLatLng(e_lat, e_lon);
                        eList.clear();
                        eList.add(mEndLatlng);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    //请求途经点，计算路线
    public void getWayPoint() {
        // With polygon routing off, the server is skipped and the route is calculated directly,
        // with no via points.
        if (!qdIsIndy) {
            calculateDrive(false);
            return;
        }
        // 起点或终点未设置（或坐标解析失败）时提示设置起始点
        if (mStartLatlng == null || mEndLatlng == null) {
            showQsdDialog();
            return;
        }
        // x holds longitude and y holds latitude for the start (0) and end (1), plus the record
        // number.
        final JSONObject object = new JSONObject();
        try {
            object.put("x0", mStartLatlng.getLongitude());
            object.put("y0", mStartLatlng.getLatitude());
            object.put("x1", mEndLatlng.getLongitude());
            object.put("y1", mEndLatlng.getLatitude());
            object.put("BABH",babh);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The route is calculated only inside requestSuccess, after the server replies. Until then
        // the map and the via points stay as they were.
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/route/shortroutesByDyBj", object.toString(), new WhpDataCallBack(mContext) {
            @Override
            public void requestSuccess(String result) {
                List<LatLng> points = new ArrayList<>();
                try {
                    // The via-point list is cleared before parsing. If parsing then fails, it
                    // stays empty or holds only the entries added before the failure.
                    mWayPointList.clear();
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray lines = jsonObject.getJSONObject("data").getJSONArray("points");
                    // In each viaPoint entry, "start" holds longitude and "end" holds latitude.
                    JSONArray wayPointArray = jsonObject.getJSONObject("data").getJSONArray("viaPoint");
                    whplx_id=jsonObject.getJSONObject("data").getString("whplx_id");
                    int pLength = wayPointArray.length();
                    for (int i = 0; i < pLength; i++) {
                        double wp_lon = Double.parseDouble(wayPointArray.getJSONObject(i).getString("start"));
                        double wp_lat = Double.parseDouble(wayPointArray.getJSONObject(i).getString("end"));
                        mWayPointList.add(new NaviLatLng(wp_lat, wp_lon));
                    }

                    // "points" is the polyline to draw, with x as longitude and y as latitude.
                    // These points are drawn but are not sent to the navigation engine.
                    int length = lines.length();
                    for (int i = 0; i < length; i++) {
                        double lon = Double.parseDouble(lines.getJSONObject(i).getString("x"));
                        double lat = Double.parseDouble(lines.getJSONObject(i).getString("y"));
                        points.add(new LatLng(lat, lon));
                    }
                    drawWayPoints(aMap);
                    // Removing the previous line keeps only one server route on the map across
                    // repeated requests.
                    if (polyline != null) {
                        polyline.remove();
                    }
                    polyline = aMap.addPolyline(new PolylineOptions().
                            addAll(points).width(55).color(Constants.DRAW_LINE_COLOR));
                    // Uses the via points just parsed, so the engine's route passes through them.
                    calculateDrive(true);
                } catch (Exception e) {
                    sendMsg(0, "接口数据异常，解析失败");
                }
            }
        });
    }

    //进行路线规划
    public void calculateDrive(boolean isInDy) {
        // Both lists are non-empty only after getStartEndPoint has parsed valid coordinates.
        // Otherwise the user is asked to set the points.
        if (sList.size() > 0 && eList.size() > 0) {
            // The result arrives asynchronously through onCalculateRouteSuccess or
            // onCalculateRouteFailure.
            if (isInDy) mAMapNavi.calculateDriveRoute(sList, eList, mWayPointList, strategy);
            else
                mAMapNavi.calculateDriveRoute(sList, eList, null, strategy);
        } else {
            showQsdDialog();
        }
    }

    //判断起始点是否存在
    public void showQsdDialog() {
        // Uses mContext, so a subclass must have set it. The single button only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("请您设置正确的起始点");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //绘制途经点
    public void drawWayPoints(AMap amap) {
        // Old markers are removed from the map and forgotten first, so repeated calls don't stack
        // markers.
        for (Marker marker : wayMarker) {
            marker.remove();
        }
        wayMarker.clear();
        if (mWayPointList == null) {
            return;
        }
        int size = mWayPointList.size();
        for (int i = 0; i < size; i++) {
            NaviLatLng naviLatLng = mWayPointList.get(i);
            LatLng latlng = new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
            MarkerOptions options = new MarkerOptions();
            // The first 16 via points get per-index icons from Constants.WAY_POINTS_MARKER, so
            // that array needs at least 16 entries. For example, with 18 points, indexes 0–15 use
            // their own icons and 16 and 17 share amap_through.
            if (i < 16) {
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), Constants.WAY_POINTS_MARKER[i])));
            } else {
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amap_through)));
            }
            // The title is the zero-based index of the via point.
            options.position(latlng).title("" + i);
            Marker marker = amap.addMarker(options);
            wayMarker.add(marker);
        }
    }

    //查询东营区域
    public void searchDyDistrict() {
        // The search runs asynchronously, and its result is delivered to onDistrictSearched on
        // this activity.
        DistrictSearch search = new DistrictSearch(getApplicationContext());
        DistrictSearchQuery query = new DistrictSearchQuery();
        query.setKeywords("东营市");//传入关键字
        query.setShowBoundary(true);//是否返回边界值
        query.setSubDistrict(0);//设置查询行政区域为哪个级别。
        search.setQuery(query);
        search.setOnDistrictSearchListener(this);//查询结果回调监听
        search.searchDistrictAsyn();//异步查询行政区
    }

    //初始化综合抽屉布局以及路线详情
    public void initDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A fully transparent scrim keeps the map behind an open drawer from being dimmed.
        drawerLayout.setScrimColor(0x00000000);
    }

    //打开综合详情布局
    public void openDetailRoute() {
        // Toggles the end-side drawer and needs initDrawerLayout to have run first.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);

        }
    }

    //加载线路详情
    public void guideLoadData() {
        // Reads the guide steps of the engine's current path, so it should run after a route has
        // been calculated. The steps are copied into a new ArrayList and passed to guideWidget
        // with the start and end names.
        List naviGuideList = mAMapNavi.getNaviPath().getNaviGuideList();
        ArrayList guideList = new ArrayList(naviGuideList);
        guideWidget.setGuideData(startName, endName, guideList);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /********************
     * 回调方法
     ********************/


    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int type) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {

    }

    @Override
    public void onGetNavigationText(int type, String text) {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {
    }

    /**
     * Reports the failure twice, as a toast and as speech through the navigation engine's voice.
     */
    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult result) {
        ToastUtil.show(this,"导航路线计算失败，请联系管理员");
        WhpUtil.playText(mAMapNavi,"导航路线计算失败，请联系管理员");
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviinfo) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

    }

    @Override
    public void hideLaneInfo() {

    }

    /**
     * Empty here, so a successful calculation has no visible effect unless a subclass overrides
     * it.
     */
    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
    }

    @Override
    public void onPlayRing(int i) {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void onCalculateRouteFailure(int i) {
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {

    }

    @Override
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapCameraInfos) {

    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void onGpsSignalWeak(boolean b) {
    }

    //绘制动多边形
    @Override
    public void onDistrictSearched(DistrictResult districtResult) {
        // Drawing goes ahead only when the result carries an exception object whose code equals
        // the success code.
        if (districtResult.getAMapException() != null && districtResult.getAMapException().getErrorCode() == AMapException.CODE_AMAP_SUCCESS) {
            DistrictItem item = districtResult.getDistrict().get(0);
            if (item == null) {
                return;
            }
            // Each boundary string is "lon,lat;lon,lat;…". For example, "118.1,37.2;118.3,37.4"
            // yields two LatLng points with latitude first.
            String[] polyStr = item.districtBoundary();
            if (polyStr != null && polyStr.length != 0) {
                List<LatLng> list = new ArrayList<>();
                // Points from every boundary string are appended to one list, so all of them form
                // a single polygon.
                for (String str : polyStr) {
                    String[] pointStrs = str.split(";");
                    for (String pointStr : pointStrs) {
                        String[] lngLat = pointStr.split(",");
                        list.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                    }
                }
                PolygonOptions polygonOption = new PolygonOptions();
                polygonOption.addAll(list);
                polygonOption.strokeColor(Constants.STROKE_COLOR).fillColor(Constants.DY_FILL_COLOR).strokeWidth(10);
                // Requires aMap to be set. The polygon is added on every call and is not tracked
                // for removal.
                aMap.addPolygon(polygonOption);
            }
        }

    }

    //根据车牌号获取通行证线路并绘制
    public void getTxzLine(String cph) {
        // Asks the server for permit routes for the given plate number and draws each one as a
        // separate line.
        JSONObject object = new JSONObject();
        try {
            object.put("car_number", cph);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/getTxzxx", object.toString(), new WhpDataCallBack(mContext) {
            @Override
            public void requestSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // org.json's getString returns the text "null" for a JSON null, so this check
                    // returns early when the record has no data.
                    if (jsonObject.getString("data") == null || jsonObject.getString("data").equals("null")) {
                        return;
                    }
                    JSONArray lines = jsonObject.getJSONObject("data").getJSONArray("ldxx");
                    int length = lines.length();
                    for (int i = 0; i < length; i++) {
                        List<LatLng> points = new ArrayList<LatLng>();
                        //裁剪点段字符串
                        String substring = lines.getJSONObject(i).getString("jwd");
                        // Keeps only the text between the first "(" and ")". For example, "(118.5
                        // 37.4,118.6 37.5)" gives two points with longitude first inside each
                        // space-separated pair.
                        substring = substring.substring(substring.indexOf("(") + 1, substring.indexOf(")"));
                        //切割点段
                        String[] xyList = substring.split(",");
                        for (String sp : xyList) {
                            double lon = Double.parseDouble(sp.split(" ")[0]);
                            double lat = Double.parseDouble(sp.split(" ")[1]);
                            points.add(new LatLng(lat, lon));
                        }
                        PolylineOptions polylineOptions = new PolylineOptions().
                                addAll(points).width(20).color(Constants.DRAW_JXQLINES_COLOR);
                        // One thinner line is added per route entry. It is not tracked, so lines
                        // from earlier calls stay on the map.
                        aMap.addPolyline(polylineOptions);

                    }
                } catch (Exception e) {
                    sendMsg(0, "接口数据异常，解析失败");
                }
            }
        });

    }

}
