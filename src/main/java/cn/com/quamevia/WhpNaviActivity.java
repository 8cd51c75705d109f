package cn.com.quamevia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.quamevia.alarm.NaviAlarm;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.WhpUtil;
import cn.com.quamevia.view.NaviGuideWidget;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.view.RouteOverLay;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 危化品车辆导航：规划路线后开始导航（gps 为 true 时真实定位，否则模拟），
 * 每次定位做疲劳、超速、偏离路线、禁行区通行证、休息区检查，实际导航时开启 LocationService 上传位置。
 */
public class WhpNaviActivity extends BaseActivity {
    private boolean gps;
    private boolean naviStarted = false;
    private NaviAlarm naviAlarm;
    private List<Polyline> whpLines;
    /** 路段道路等级，键为 "步骤_路段" */
    private Map<String, String> linkMap;
    private NaviInfo naviInfo;
    private RouteOverLay routeOverLay;
    private Intent serviceIntent;
    /** 在禁行区内及进入的时间 */
    private boolean inForbidden = false;
    private boolean forbiddenBj = false;
    private Date forbiddenDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whp_navi_activity);
        mContext = this;
        gps = getIntent().getBooleanExtra("gps", true);
        mMapView = (MapView) findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(Constants.DONGYING));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(9f));
        guideWidget = (NaviGuideWidget) findViewById(R.id.route_select_guidelist);
        initDrawerLayout();
        // 危化品线路（偏离检查用）和禁行区
        whpLines = WhpUtil.drawWhpLine((WhpApplication) getApplication(), aMap);
        for (PolygonOptions options : whpysGeoFence.getForbiddenMap().values()) {
            aMap.addPolygon(options);
        }
        getStartEndPoint();
        if (!cph.equals("")) {
            getTxzLine(cph);
        }
        // 算路成功后在 onCalculateRouteSuccess 中开始导航
        getWayPoint();
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        if (routeOverLay != null) {
            routeOverLay.removeFromMap();
        }
        routeOverLay = new RouteOverLay(aMap, mAMapNavi.getNaviPath(), this);
        routeOverLay.addToMap();
        guideLoadData();
        if (naviAlarm == null) {
            // whplx_id 在途经点请求返回后才有
            naviAlarm = new NaviAlarm(this, mAMapNavi, whplx_id, babh, sfz, cph);
            naviAlarm.setGps(gps);
        }
        linkMap = naviAlarm.getNaviLink();
        if (!naviStarted) {
            naviStarted = true;
            mAMapNavi.startNavi(gps ? NaviType.GPS : NaviType.EMULATOR);
            if (gps) {
                startLocationService();
            }
        }
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviinfo) {
        this.naviInfo = naviinfo;
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
        if (location == null || naviAlarm == null) {
            return;
        }
        double lat = location.getCoord().getLatitude();
        double lon = location.getCoord().getLongitude();
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lon)));
        naviAlarm.fatigueDrivingCheck(babh, cph, location);
        naviAlarm.updateDhbs(new Date());
        naviAlarm.speedCheck(linkMap, naviInfo, location, cph, babh, balx);
        if (!naviAlarm.isIndy(location)) {
            return;
        }
        if (whpysGeoFence.isInForbiddenArea(lon, lat)) {
            // 进入禁行区查通行证；5 分钟后仍在区内再查一次，无通行证则报警
            if (!inForbidden) {
                inForbidden = true;
                forbiddenDate = new Date();
                naviAlarm.checkHasPass(location, aMap, cph, "yj");
            } else if (!forbiddenBj && DateUtils.judgeTimeDiff(new Date(), forbiddenDate, 5.0d)) {
                forbiddenBj = true;
                naviAlarm.checkHasPass(location, aMap, cph, "bj");
            }
        } else {
            inForbidden = false;
            naviAlarm.inWhpLineCheck(location, whpLines);
        }
        whpysGeoFence.isInRestArea(this, location);
    }

    private void startLocationService() {
        serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.putExtra("bah", babh);
        serviceIntent.putExtra("idcard", sfz);
        serviceIntent.putExtra("carnumber", cph);
        serviceIntent.putExtra("whplx_id", whplx_id);
        serviceIntent.putExtra("balx", balx);
        startService(serviceIntent);
    }

    /**
     * 路线详情
     */
    public void dlxq(View v) {
        openDetailRoute();
    }

    /**
     * 退出导航
     */
    public void close(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        if (naviAlarm != null && naviAlarm.getPljsDialog() != null && naviAlarm.getPljsDialog().isShowing()) {
            naviAlarm.getPljsDialog().dismiss();
        }
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        if (mAMapNavi != null) {
            mAMapNavi.stopNavi();
            mAMapNavi.removeAMapNaviListener(this);
            mAMapNavi.removeAimlessModeListener(this);
        }
    }
}
