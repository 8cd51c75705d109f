/*
 * Watches a navigation session and raises voice prompts, three-second dialogs and server alarm
 * records for fatigue driving, speeding and leaving the allowed route lines. Each alarm stage has
 * an in-memory flag, and most of them are also stored under SpHandle keys; the constructor reads
 * those keys back, so a new instance does not repeat alarms that already fired. The caller feeds
 * locations into fatigueDrivingCheck, speedCheck and inWhpLineCheck, and calls updateDhbs to stamp
 * the last driving time. The checkHasPass methods ask the server whether the vehicle holds a pass,
 * then either play a restricted-zone notice or escalate a deviation through plgdYj and plgdBj.
 * setGps(false) stops the fatigue checks and the drive-time stamp, and it skips the speeding and
 * deviation uploads.
 */
package cn.com.quamevia.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import cn.com.quamevia.WhpApplication;
import cn.com.quamevia.WhpysGeoFence;
import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.quamevia.db.SpHandle;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.evronia.baidudb.WhpHttpRequest;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.WhpUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.NaviInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaviAlarm {

    /**
     * Holds only the most recent dialog that showPljsDialog built, whatever its message;
     * getPljsDialog exposes it.
     */
    private AlertDialog pljsDialog;
    private Context context;
    private AMapNavi aMapNavi;
    private SpHandle spHandle;
    /**
     * Time of the last speed sample that speedCheck evaluated; it stays null until the first
     * over-limit reading.
     */
    private Date speedDate ;
    /**
     * Fixed at construction. plgdYj, plgdBj, checkHasPassAtPosition and addLog use these fields,
     * while fatigueDrivingCheck and speedCheck take their own babh and cph arguments.
     */
    private String sfz, cph,babh;
    private String whplx_id;
    /**
     * 是否偏离警戒，偏离预警
     **/
    private boolean isPlgd_yj = false;
    /**
     * 是否偏离报警
     **/
    private boolean isPlgd_bj = false;
    /**
     * 偏离预警的时间
     **/
    private Date plgdDATE = new Date();
    /**
     * 是否疲劳驾驶，疲劳驾驶预警
     **/
    private boolean isPljs_yj = false;
    /**
     * 是否疲劳驾驶，疲劳驾驶报警
     **/
    private boolean isPljs_bj = false;
    /**
     * These are one-shot flags for the 180 and 210 reminders. Every later fatigue stage also sets
     * them, so an earlier reminder is never played after a later one.
     */
    private boolean isWarnedForThree = false;
    private boolean isWarnedForThreeAndHalf = false;
    private WhpysGeoFence whpysGeoFence;
    /**
     * The fence stored under "dy_geofence"; if it is absent this is null and isIndy returns false.
     */
    private Polygon polygon;
    /**
     * When false, the fatigue checks, updateDhbs and the speeding and deviation uploads are
     * skipped; voice prompts and dialogs still play.
     */
    private boolean isGps = true;

    /**
     * Counts over-limit samples in a row; isSpeeded increments it, and speedCheck resets it to 0
     * on a normal sample or after raising an alarm.
     */
    private int speedCount = 0;
    /**
     * Counts off-route samples in a row; isInWhpLine increments it or resets it to 0, and
     * inWhpLineCheck clears it when it escalates.
     */
    private int notInWhpLineCount = 0;

    /**
     * The context must be an Activity whose Application is a WhpApplication, because it is cast to
     * both to reach the geo fences. A ClassCastException is thrown otherwise.
     */
    public NaviAlarm(Context context, AMapNavi aMapNavi, String whplx_id, String babh, String sfzh, String cph) {
        this.whplx_id = whplx_id;
        this.babh = babh;
        this.sfz = sfzh;
        this.cph = cph;
        this.context = context;
        this.aMapNavi = aMapNavi;
        spHandle = new SpHandle(context);
        // If either fatigue stage was stored as fired, both earlier reminders are also marked
        // done, so a restarted instance does not replay them.
        if (spHandle.getValue("isPljs_yj").equals("true")) {
            isPljs_yj = true;
            isWarnedForThree = true;
            isWarnedForThreeAndHalf = true;
        }
        if (spHandle.getValue("isPljs_bj").equals("true")) {
            isPljs_bj = true;
            isWarnedForThree = true;
            isWarnedForThreeAndHalf = true;

        }
        if (spHandle.getValue("isPlgd_yj").equals("true")) {
            isPlgd_yj = true;

        }
        if (spHandle.getValue("isPlgd_bj").equals("true")) {
            isPlgd_bj = true;
        }
        Activity activity = (Activity) context;
        WhpApplication app = (WhpApplication) activity.getApplication();
        whpysGeoFence = app.getWhpysGeoFence();
        polygon = whpysGeoFence.getGeoFences().get("dy_geofence");


    }

    public SpHandle getSpHandle() {
        return spHandle;
    }

    /**
     * Starts a new driving period. It stores babh, stamps both the start time dhkssj and the
     * update time dhgxsj with now, empties the stop start zerokssj, and clears all four fatigue
     * flags in storage and memory. The deviation flags are left untouched.
     */
    private void init(String babh) {
        Map<String, String> map = new HashMap<>();
        map.put("babh", babh);
        map.put("dhkssj", DateUtils.getDateStr(new Date(), ""));
        map.put("dhgxsj", DateUtils.getDateStr(new Date(), ""));
        map.put("zerokssj", "");
        // 重新计时，疲劳驾驶提醒和报警也重新开始
        map.put("isPljs_yj", "false");
        map.put("isPljs_bj", "false");
        spHandle.saveValues(map);
        isPljs_yj = isPljs_bj = isWarnedForThree = isWarnedForThreeAndHalf = false;
    }

    /**
     * 休息时长 20分钟
     **/
    public boolean isCloseNaviRest(String babh) {
        // dhgxsj is the last driving time written by init or updateDhbs. If judgeTimeDiff says the
        // gap since then has passed 20, the gap counts as a rest and the driving period restarts.
        Date date = DateUtils.getStrDate(spHandle.getValue("dhgxsj"), "");
        if (date != null && DateUtils.judgeTimeDiff(new Date(), date, 20.0d)) {
            init(babh);
            return true;
        }
        return false;
    }

    /**
     * 疲劳驾驶检查
     **/
    public void fatigueDrivingCheck(String babh, String cph, AMapNaviLocation naviLocation) {

        if (!isGps) {
            return;
        }
        // Storage with no babh starts a first period. A different babh clears every stored alarm
        // flag, including the isWztc pair, and then restarts the period through init. The
        // deviation fields are reset by hand because init does not touch them.
        String babhInSp = spHandle.getValue("babh");
        if (babhInSp.equals("")) {
            init(babh);
        } else {
            if (!babh.equals(babhInSp)) {
                Map<String, String> map = new HashMap<>();
                map.put("babh", babh);
                map.put("isPljs_yj", "false");
                map.put("isPljs_bj", "false");
                map.put("isPlgd_yj", "false");
                map.put("isPlgd_bj", "false");
                map.put("isWztc_yj", "false");
                map.put("isWztc_bj", "false");
                spHandle.saveValues(map);
                // 新的备案：驾驶时间和报警状态重新开始
                init(babh);
                isPlgd_yj = false;
                isPlgd_bj = false;
            }
        }

        //休息时长 20分钟
        Date date = DateUtils.getStrDate(spHandle.getValue("dhkssj"), "");
        if (isCloseNaviRest(babh)) {
            return;
        }
        if (isOpenNaviRest(babh, naviLocation)) {
            return;
        }
        // Nothing is checked when DateUtils produces no start date.
        if (date == null) {
            return;
        }

        // The thresholds run from highest to lowest and each branch returns, so one call gives at
        // most one prompt. The stage text ties 240 to more than four hours and 210 to three and a
        // half. For example, if the app restarts at 245 with no flags stored, the 250 test fails
        // and the 240 branch fires, marking both reminders as done. A call past 250 later fires
        // the alarm stage.
        if (!isPljs_bj && DateUtils.judgeTimeDiff(new Date(), date, 250.0d)) {
            isPljs_yj = true;
            isPljs_bj = true;
            isWarnedForThreeAndHalf = true;
            isWarnedForThree = true;
            fatigueDrivingBJ(babh, cph, naviLocation);
            spHandle.saveValue("isPljs_bj", "true");
            return;
        }
        // This stage plays and uploads through fatigueDrivingYJ, then shows the same text in a
        // dialog.
        if (!isPljs_yj && DateUtils.judgeTimeDiff(new Date(), date, 240.0d)) {
            isPljs_yj = true;
            isWarnedForThreeAndHalf = true;
            isWarnedForThree = true;
            spHandle.saveValue("isPljs_yj", "true");
            fatigueDrivingYJ(babh, cph, naviLocation);

            showPljsDialog("您已疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            return;
        }
        // The reminder stages only speak, show a dialog and write an app log; no alarm record is
        // uploaded.
        if (!isWarnedForThreeAndHalf && DateUtils.judgeTimeDiff(new Date(), date, 210.0d)) {
            isWarnedForThreeAndHalf = true;
            isWarnedForThree = true;
            WhpUtil.playText(aMapNavi, "您已连续行驶三个半小时，即将疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            showPljsDialog("您已连续行驶三个半小时，即将疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            addLog(babh, "您已连续行驶三个半小时，即将疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            return;
        }
        if (!isWarnedForThree && DateUtils.judgeTimeDiff(new Date(), date, 180.0d)) {
            isWarnedForThree = true;
            WhpUtil.playText(aMapNavi, "您已连续行驶三小时，接近疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            showPljsDialog("您已连续行驶三小时，接近疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            addLog(babh, "您已连续行驶三小时，接近疲劳驾驶，请就近进入服务区或停车场休息至少20分钟");
            return;
        }
    }

    /**
     * Maps each link of the current path to its road class, keyed as step index then link index;
     * step 2, link 5 becomes "2_5". speedCheck builds the same key from NaviInfo to look up the
     * class. A calculated path must exist.
     */
    public Map<String, String> getNaviLink() {
        Map<String, String> linkMap = new HashMap<>();
        AMapNaviPath naviPath = aMapNavi.getNaviPath();
        List<AMapNaviStep> steps = naviPath.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            AMapNaviStep aMapNaviStep = steps.get(i);
            List<AMapNaviLink> amapNaviLinks = aMapNaviStep.getLinks();
            for (int j = 0; j < amapNaviLinks.size(); j++) {
                AMapNaviLink aMapNaviLink = amapNaviLinks.get(j);
                linkMap.put(i + "_" + j, aMapNaviLink.getRoadClass() + "");
            }
        }
        return linkMap;
    }

    /**
     * Reads over 60 count as speeding, except that when kmflag is "0" the limit rises to 80. For
     * example, 70 gives false on "0" and true on "1", and 85 gives true on both. Each speeding
     * read bumps speedCount as a side effect.
     */
    private boolean isSpeeded(AMapNaviLocation aMapNaviLocation, String kmflag) {
        if (aMapNaviLocation == null) {
            return false;
        }

        boolean isSpeeded = false;

        if (aMapNaviLocation.getSpeed() > 60) {
            isSpeeded = true;
        }
        if (isSpeeded && kmflag.equals("0") && aMapNaviLocation.getSpeed() <= 80) {
            isSpeeded = false;
        }
        if (isSpeeded) {
            speedCount += 1;
        }
        return isSpeeded;
    }

    public void speedCheck(Map<String, String> linkMap, NaviInfo naviInfo, AMapNaviLocation aMapNaviLocation,
                            String cph, String babh, String rylx) {

		/*高速上：>80KM/H
        国道、省道上：>60KM/H
		*/

        String kmflag = "1";// 1 : 国省道   0：高速

        if (linkMap != null && naviInfo != null) {
            String key = naviInfo.getCurStep() + "_" + naviInfo.getCurLink();
            kmflag = linkMap.get(key);
        }
        // The first over-limit read starts the clock and counts as 1. After that, only reads where
        // judgeTimeDiff has passed 1.0 since the last sample are evaluated. So three spaced
        // over-limit samples in a row, with counts 1, 2 and 3, raise one alarm and reset the
        // count; the calls in between are ignored.
        if (speedDate == null) {
            if (isSpeeded(aMapNaviLocation, kmflag)) {
                speedDate = new Date();
            }
        } else {
            if (DateUtils.judgeTimeDiff(new Date(), speedDate, 1.0d)) {
                speedDate = new Date();
                if (isSpeeded(aMapNaviLocation, kmflag)) {
                    if (speedCount >= 3) {
                        speedAlarm(babh, cph, aMapNaviLocation, rylx, kmflag);
                        speedCount = 0;
                    }
                } else {
                    // A normal sample only resets the count; speedDate stays set, so spaced
                    // sampling goes on.
                    speedCount = 0;
                }
            }
        }
    }


    /**
     * rylx "1" picks the loaded-vehicle code, and any other value picks the empty-vehicle code.
     * The voice prompt and dialog always run, but the score-deduction record is posted only while
     * isGps holds. Exceptions thrown here are dropped.
     */
    public void speedAlarm(String babh, String cph, AMapNaviLocation aMapNaviLocation,
                           String rylx, String kmflag) {

        JSONObject jsonObject = new JSONObject();
		/*0：高速上的速度：80KM/H
        1：国道、省道上的速度：60KM/H
		*/
        String bm = "";
        String mc = "";
        boolean isZC = rylx.equals("1");
        try {
            if (isZC) {
                bm = "ZCCSBJ";
                mc = "重车超速报警";
            } else {
                bm = "KCCSBJ";
                mc = "空车超速报警";
            }
            String voiceText = "您已超速，车速请控制在80以下";
            // The spoken limit follows the road class: 80 for "0" and 60 otherwise.
            if (kmflag.equals("0")) {
                voiceText = "您已超速，车速请控制在80以下";
            } else {
                voiceText = "您已超速，车速请控制在60以下";
            }

            WhpUtil.playText(aMapNavi, voiceText);
            showPljsDialog(voiceText);
            if (!isGps) {
                return;
            }
            Map<String, String> tempMap = new HashMap<>();
            tempMap.put("whplx_id", whplx_id);
            tempMap.put("babh", babh);
            tempMap.put("barsfz", sfz);
            tempMap.put("cph", cph);
            tempMap.put("bjbm", bm);
            tempMap.put("bjmc", mc);
            tempMap.put("addorsub", "sub");
            tempMap.put("tzsm", "扣分");
            // The note names the road type, the raw speed and the limit that applied, matching the
            // same kmflag test that isSpeeded uses.
            tempMap.put("bz", "道路类型：" + (kmflag.equals("0") ? "高速" : "国省道") + "，速度：" + aMapNaviLocation.getSpeed() + (kmflag.equals("0") ? "（>80）" : "（>60）"));
            tempMap.put("jd", aMapNaviLocation.getCoord().getLongitude() + "");
            tempMap.put("wd", aMapNaviLocation.getCoord().getLatitude() + "");
            tempMap.put("bjwz", "");
            WhpHttpRequest.phAlarm(context, Constants.SERVER + "/api/bjjl/addBjjlAndTzjf", tempMap);
        } catch (Exception e) {
        }
    }


    /**
     * Speaks the fatigue text and posts a PLJSBJ score-deduction record with the filing, identity,
     * plate and position. Any exception is only printed, so a null location just skips the upload.
     */
    public void fatigueDrivingYJ(final String babh, String cph, AMapNaviLocation naviLocation) {
        try {
            String voiceText = "您已疲劳驾驶，请就近进入服务区或停车场休息至少20分钟";
            WhpUtil.playText(aMapNavi, voiceText);
            Map<String, String> tempMap = new HashMap<>();
            tempMap.put("whplx_id", whplx_id);
            tempMap.put("babh", babh);
            tempMap.put("barsfz", sfz);
            tempMap.put("cph", cph);
            tempMap.put("bjbm", "PLJSBJ");
            tempMap.put("bjmc", "疲劳驾驶报警");
            tempMap.put("addorsub", "sub");
            tempMap.put("tzsm", "扣分");
            tempMap.put("bz", "连续驾驶超过四小时");
            tempMap.put("jd", naviLocation.getCoord().getLongitude() + "");
            tempMap.put("wd", naviLocation.getCoord().getLatitude() + "");
            tempMap.put("bjwz", "");
            WhpHttpRequest.phAlarm(context, Constants.SERVER + "/api/bjjl/addBjjlAndTzjf", tempMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the fatigue record as JSON with the vehicle, speed, position, bearing, GPS time, send
     * time and street address. getSteet runs outside both try blocks, so its failures reach the
     * caller.
     */
    public void fatigueDrivingBJ(final String babh, String cph, AMapNaviLocation naviLocation) {

        String add = WhpUtil.getSteet(context, naviLocation.getCoord().getLatitude(), naviLocation.getCoord().getLongitude());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vehiclename", cph);
            jsonObject.put("speed", naviLocation.getSpeed());
            jsonObject.put("longitude", naviLocation.getCoord().getLongitude() + "");
            jsonObject.put("latitude", naviLocation.getCoord().getLatitude() + "");
            jsonObject.put("direction", naviLocation.getBearing() + "");
            jsonObject.put("gpstime", DateUtils.timeStamp2Date(naviLocation.getTime(), null));
            jsonObject.put("sm_time", DateUtils.getDateStr(new Date(), null));
            jsonObject.put("address", add);
        } catch (JSONException e) {
        }

        try {
            WhpHttpRequest.postJsonData(context, Constants.SERVER + "/api/bjjl/insertPljs", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 休息时长 20分钟
     **/
    public boolean isOpenNaviRest(String babh, AMapNaviLocation naviLocation) {
        String date = spHandle.getValue("zerokssj");
        boolean isrest = false;
        if (naviLocation != null && naviLocation.getSpeed() <= 0.1F) {
            if (date.equals("")) {
                Map<String, String> map = new HashMap<>();
                map.put("zerokssj", DateUtils.getDateStr(new Date(), ""));
                spHandle.saveValues(map);
            } else {
                Date zeroStart = DateUtils.getStrDate(date, "");
                if (DateUtils.judgeTimeDiff(new Date(), zeroStart, 20.0d)) {
                    init(babh);
                    isrest = true;
                }
            }
        } else {
            if (!date.equals("")) {
                spHandle.removeKey("zerokssj");
            }
        }

        return isrest;
    }

    /**
     * The caller's time becomes dhgxsj, the reference that isCloseNaviRest measures the rest gap
     * from.
     */
    public void updateDhbs(Date date) {
        if (!isGps) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("dhgxsj", DateUtils.getDateStr(date, ""));
        spHandle.saveValues(map);
    }

    /**
     * Each call flips the stored isleave state. An empty or "false" value records a leave time and
     * place, and any other value records a back time and place. A place is stored as
     * longitude,latitude and is omitted when the location is null.
     */
    public void isLeave(AMapNaviLocation location) {
        Map<String, String> map = new HashMap<>();
        String isleave = spHandle.getIsLeave();
        if (isleave.equals("") || isleave.equals("false")) {
            map.put("isleave", "true");
            map.put("leavetime", DateUtils.getDateStr(new Date(), ""));
            if (location != null) {
                map.put("leaveplace", location.getCoord().getLongitude() + "," + location.getCoord().getLatitude());
            }
        } else {
            map.put("isleave", "false");
            map.put("backtime", DateUtils.getDateStr(new Date(), ""));
            if (location != null) {
                map.put("backplace", location.getCoord().getLongitude() + "," + location.getCoord().getLatitude());
            }
        }
        spHandle.saveValues(map);
    }

    /**
     * The location counts as on route when it lies within 80 metres of the nearest point of any
     * polyline, since AMapUtils.calculateLineDistance returns metres. Null entries are skipped.
     * Any exception, such as a null location, leaves the result false, so it counts as off route.
     */
    public boolean isInWhpLine(AMapNaviLocation aMapNaviLocation, List<Polyline> whpLineList) {
        boolean ret = false;
        try {
            LatLng currentLatLng = new LatLng(aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude());

            int count = whpLineList.size();
            for (int i = 0; i < count; i++) {
                Polyline polyline = whpLineList.get(i);
                if (polyline == null) {
                    continue;
                }

                LatLng latLng = polyline.getNearestLatLng(currentLatLng);
                float dis = AMapUtils.calculateLineDistance(currentLatLng, latLng);

                if (dis <= 80) {
                    ret = true;
                    break;
                }
            }

        } catch (Exception e) {
        }

        if (!ret) {
            notInWhpLineCount += 1;
        } else {
            notInWhpLineCount = 0;
        }
        return ret;
    }


    /**
     * The first stage fires after three off-route samples in a row. The second needs the first
     * stage already fired, judgeTimeDiff past 5.0 since plgdDATE, and another three off-route
     * samples in a row. Going back on route does not clear isPlgd_yj, so after both stages fire
     * nothing more is raised until fatigueDrivingCheck sees a new babh.
     */
    public void inWhpLineCheck(AMapNaviLocation aMapNaviLocation, List<Polyline> whpLineList) {
        isInWhpLine(aMapNaviLocation, whpLineList);
        if (!isPlgd_yj && notInWhpLineCount >= 3) {
            notInWhpLineCount = 0;
            plgdYj(aMapNaviLocation, false);
        } else if (isPlgd_yj && (!isPlgd_bj) && DateUtils.judgeTimeDiff(new Date(), plgdDATE, 5.0d) && notInWhpLineCount >= 3) {
            notInWhpLineCount = 0;
            plgdBj(aMapNaviLocation);
        }
    }


    /**
     * Sends the plate number and handles the answer later in the callback. A "data" value that is
     * not null means a pass exists: the pass lines are drawn on the map and a summary goes to
     * sendMsg with code 3. Otherwise bjlx "yj" raises the warning stage and any other value raises
     * the alarm stage. Any parse error sends code 0.
     */
    public void checkHasPass(final AMapNaviLocation aMapNaviLocation, final AMap mAmap, final String carnum, final String bjlx) {
        JSONObject carNumJson = new JSONObject();
        try {
            carNumJson.put("car_number", carnum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/getTxzxx",
                carNumJson.toString(), new WhpDataCallBack(context) {
                    @Override
                    public void requestSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getString("data") != null && !jsonObject.getString("data").equals("null")) {
                                String voiceText = "您在禁行区内,无法导航，请按照通行证路线行驶。";
                                WhpUtil.playText(aMapNavi, voiceText);
                                // jsonObject is moved into the pass object here, so the full
                                // result is parsed again before each section is read.
                                jsonObject = jsonObject.getJSONObject("data").getJSONObject("txzxx");
                                String passInfo = "车牌号：" + jsonObject.getString("car_number") + "\n";
                                passInfo += "有效期开始时间：" + jsonObject.getString("start_date_char") + "\n";
                                passInfo += "有效期结束时间：" + jsonObject.getString("end_date_char") + "\n";

                                jsonObject = new JSONObject(result);
                                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("sdxx");
                                String periodInfo = "";

                                for (int i = 0, count = jsonArray.length(); i < count; i++) {
                                    periodInfo += jsonArray.getJSONObject(i).getString("remark") + "\n";
                                    periodInfo += "开始时间：" + jsonArray.getJSONObject(i).getString("btime") + "\n";
                                    periodInfo += "结束时间：" + jsonArray.getJSONObject(i).getString("etime") + "\n";
                                }

                                jsonObject = new JSONObject(result);
                                jsonArray = jsonObject.getJSONObject("data").getJSONArray("ldxx");
                                String roadInfo = "";

                                for (int i = 0, count = jsonArray.length(); i < count; i++) {
                                    List<LatLng> latlngList = new ArrayList<LatLng>();

                                    String road_name = jsonArray.getJSONObject(i).getString("road_name");
                                    String section_name = jsonArray.getJSONObject(i).getString("section_name");
                                    if (road_name != null) {
                                        roadInfo += road_name + "(" + section_name + ")\n";
                                    }

                                    String jwd = jsonArray.getJSONObject(i).getString("jwd");
                                    if (jwd != null && !jwd.equals("")) {
                                        // Keeps the text between the first "(" and the first ")",
                                        // then splits it into comma-separated "lng lat" pairs. For
                                        // example, "(116.3 39.9,116.4 39.95)" becomes two points,
                                        // each built with latitude first as LatLng expects.
                                        jwd = jwd.substring(jwd.indexOf("(") + 1, jwd.indexOf(")"));
                                        String[] xyList = jwd.split(",");
                                        for (String str : xyList) {
                                            double lng = Double.parseDouble(str.split(" ")[0]);
                                            double lat = Double.parseDouble(str.split(" ")[1]);
                                            latlngList.add(new LatLng(lat, lng));
                                        }
                                        PolylineOptions polylineOptions = new PolylineOptions().
                                                addAll(latlngList).width(20f).color(Constants.DRAW_JXQLINES_COLOR);

                                        mAmap.addPolyline(polylineOptions);
                                    }

                                }

                                // The three sections, pass, periods and roads, are joined with
                                // "&", so a receiver can split them in that order.
                                sendMsg(3, passInfo + "&" + periodInfo + "&" + roadInfo);
                            } else {
                                if (bjlx.equals("yj")) {
                                    plgdYj(aMapNaviLocation, true);
                                    sendMsg(2, null);
                                } else {
                                    plgdBj(aMapNaviLocation);
                                }
                            }
                        } catch (Exception e) {
                            sendMsg(0, "接口数据异常，解析失败");
                        }
                    }
                });
    }

    /**
     * Sends the configured plate, position and GPS time. A false "data" result escalates the
     * deviation as bjlx selects, and a true result only plays the restricted-zone notice. Parse
     * errors are dropped without a message.
     */
    public void checkHasPassAtPosition(final AMapNaviLocation aMapNaviLocation, final String bjlx) {
        JSONObject carNumJson = new JSONObject();
        try {
            carNumJson.put("vehiclename", cph);
            carNumJson.put("longitude", aMapNaviLocation.getCoord().getLongitude());
            carNumJson.put("latitude", aMapNaviLocation.getCoord().getLatitude());
            carNumJson.put("gpstime", DateUtils.timeStamp2Date(aMapNaviLocation.getTime(), null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/route/getTxzXx",
                carNumJson.toString(), new WhpDataCallBack(context) {
                    @Override
                    public void requestSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            if (!jsonObject.getBoolean("data")) {
                                if (bjlx.equals("yj")) {
                                    plgdYj(aMapNaviLocation, true);
                                    sendMsg(2, null);
                                } else {
                                    plgdBj(aMapNaviLocation);
                                }
                            } else {
                                String voiceText = "您在禁行区内,无法导航，请按照通行证路线行驶。";
                                WhpUtil.playText(aMapNavi, voiceText);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Opens the five-unit window that inWhpLineCheck measures from, and stores the warning flag.
     * isJxq chooses both the spoken text and the note: no pass in a restricted zone, or off the
     * route. The voice prompt plays even when isGps is false, and only the upload is skipped.
     */
    public void plgdYj(AMapNaviLocation aMapNaviLocation, boolean isJxq) {
        plgdDATE = new Date();
        isPlgd_yj = true;
        if (isJxq) {
            WhpUtil.playText(aMapNavi, "您没有通行证，请尽快驶离禁行区。");
        } else {
            WhpUtil.playText(aMapNavi, "您已偏离危化品路线，请在五分钟内回到正确路线上来。");
        }


        spHandle.saveValue("isPlgd_yj", "true");

        // getSteet runs before the isGps check, so the address lookup happens even when nothing is
        // uploaded.
        String add = WhpUtil.getSteet(context, aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude());

        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("whplx_id", whplx_id);
        tempMap.put("babh", babh);
        tempMap.put("barsfz", sfz);
        tempMap.put("cph", cph);
        tempMap.put("bjbm", "BAGDLXXSBJ");
        tempMap.put("bjmc", "不按规定路线行驶报警");
        tempMap.put("addorsub", "sub");
        tempMap.put("tzsm", "扣分");
        tempMap.put("bz", isJxq ? "未办理通行证在禁行区内行驶" : "偏离危化品指定通行路线");
        tempMap.put("jd", aMapNaviLocation.getCoord().getLongitude() + "");
        tempMap.put("wd", aMapNaviLocation.getCoord().getLatitude() + "");
        tempMap.put("bjwz", add);
        if (!isGps) {
            return;
        }
        WhpHttpRequest.phAlarm(context, Constants.SERVER + "/api/bjjl/addBjjlAndTzjf", tempMap);

    }

    /**
     * The flag is set and stored before the upload, so inWhpLineCheck does not raise it again even
     * if the post fails or isGps is false.
     */
    public void plgdBj(AMapNaviLocation aMapNaviLocation) {
        isPlgd_bj = true;
        spHandle.saveValue("isPlgd_bj", "true");
        WhpUtil.playText(aMapNavi, "您已偏离危化品路线超过5分钟。");

        String add = WhpUtil.getSteet(context, aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vehiclename", cph);
            jsonObject.put("speed", aMapNaviLocation.getSpeed());
            jsonObject.put("longitude", aMapNaviLocation.getCoord().getLongitude() + "");
            jsonObject.put("latitude", aMapNaviLocation.getCoord().getLatitude() + "");
            jsonObject.put("direction", aMapNaviLocation.getBearing() + "");
            jsonObject.put("gpstime", DateUtils.timeStamp2Date(aMapNaviLocation.getTime(), null));
            jsonObject.put("sm_time", DateUtils.getDateStr(new Date(), null));
            jsonObject.put("address", add);
        } catch (JSONException e) {
        }

        try {
            if (!isGps) {
                return;
            }
            WhpHttpRequest.postJsonData(context,
                    Constants.SERVER + "/api/bjjl/insertCdpl", jsonObject.toString()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the fence exists and contains the current latitude and longitude.
     */
    public boolean isIndy(AMapNaviLocation aMapNaviLocation) {
        if (polygon != null) {
            return polygon.contains(new LatLng(aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude()));
        }
        return false;
    }

    /**
     * Each call builds and shows a new dialog and closes it after 3000 ms. The no-argument Handler
     * binds to the calling thread's Looper, so this must run on a Looper thread such as the UI
     * thread. The button listener adds nothing to the default close.
     */
    public void showPljsDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.show();
        pljsDialog = dialog;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }

    /**
     * fatigueDrivingCheck passes babh as yhm. The bz text is the same fixed route-alarm label on
     * every log, and no isGps check applies.
     */
    public void addLog(String yhm, String msg) {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("user_loginname", yhm);
        tempMap.put("log_type", "APPBUSINESS");
        tempMap.put("area_id", "");
        tempMap.put("bizmodule", "");
        tempMap.put("opttype", "");
        tempMap.put("log_content", msg);
        tempMap.put("device_ip", "");
        tempMap.put("bz", "不按规定路线行驶报警");
        tempMap.put("sfzh", sfz);
        tempMap.put("cph", cph);
        WhpHttpRequest.phAlarm(context, Constants.SERVER + "/api/applog/addAppLog", tempMap);
    }

    /**
     * Takes effect on the next check or alarm; flags already set are left as they are.
     */
    public void setGps(boolean isGps) {
        this.isGps = isGps;
    }

    public AlertDialog getPljsDialog() {
        return pljsDialog;
    }
}
