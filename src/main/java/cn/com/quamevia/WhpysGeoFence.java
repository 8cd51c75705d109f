/*
 * Loads polygon boundaries from three server endpoints, registers each one as an AMap geofence,
 * draws the created fences on the map and answers point-in-polygon queries against them.
 * Fence-creation callbacks and geofence broadcasts both post to one handler, so the constructor
 * builds the receiver and handler before any loading starts. Each successful creation reaches
 * onGeoFenceCreateFinished, which draws the polygons and files them in hashMap under their custom
 * id: "dy_geofence" for the boundary, "forbidden" plus the server ID for no-go areas, and the raw
 * server id for parking and service areas. The query methods read only that map, so they see only
 * fences whose creation has already finished.
 */
package cn.com.quamevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.ToastUtil;

import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.navi.model.AMapNaviLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the fence client's listener in initGeoFence, so AMap reports each addGeoFence
 * result back to onGeoFenceCreateFinished with the custom id that was passed in.
 */
public class WhpysGeoFence implements GeoFenceListener {
    private GeoFenceClient fenceClient = null;
    private int activatesAction = 1;

    /**
     * Polygon options kept only for ids starting with "forbidden", under the same keys as hashMap.
     */
    private HashMap<String, PolygonOptions> polygonOptionMap;
    /**
     * One drawn polygon per custom id; a later polygon with the same id replaces the earlier
     * entry. Every containment query reads this map.
     */
    private HashMap<String, Polygon> hashMap;
    /**
     * Options of the "dy_geofence" polygon, set in drawPolygon and reset by removeGeoFence.
     */
    private PolygonOptions dyplOptions;

    private AMap aMap;

    private Context context;
    private Handler handler;
    /**
     * Id of the last fence isInRestArea found the location inside. It starts empty, so any
     * non-empty fence id counts as a new fence.
     */
    private String customId = "";

    private BroadcastReceiver mGeoFenceReceiver;

    private static final String GEOFENCE_BROADCAST_ACTION = "cn.com.quamevia.geofence.polygon";

    /**
     * Order matters: initReceiver must run before initGeoFence registers mGeoFenceReceiver, and
     * initHandler must run before loadDate, because fence callbacks send to handler.
     */
    public WhpysGeoFence(Context context, AMap aMap) {
        this.context = context;
        this.aMap = aMap;
        fenceClient = new GeoFenceClient(context);
        hashMap = new HashMap<>();
        polygonOptionMap = new HashMap<>();
        initReceiver();
        initHandler();
        initGeoFence();
        loadDate();
    }

    /**
     * Starts three independent asynchronous requests, so their fences can be created and drawn in
     * any order.
     */
    private void loadDate() {
        getDyGeoFence();
        //停车场和服务区
        getGeoFenceList();
        //道路禁行
        getForbiddenArea();
    }

    /**
     * Expects "data" as comma-separated "lon lat" pairs; for example "118.64 37.44,118.65 37.44"
     * yields DPoint(37.44, 118.64) and DPoint(37.44, 118.65). DPoint takes latitude first, so the
     * pair order is swapped.
     */
    private void getDyGeoFence() {
        OkHTTPManger.getInstance().getAsynRequireJson(Constants.SERVER + "/api/getBoundary",
                new WhpDataCallBack(context) {
            @Override
            public void requestSuccess(String result) {
                try {
                    List<DPoint> points = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(result);
                    String data = jsonObject.getString("data");
                    String[] dataList = data.split(",");
                    for (String s : dataList) {
                        String[] p = s.split(" ");
                        double lon = Double.parseDouble(p[0]);
                        double lat = Double.parseDouble(p[1]);
                        points.add(new DPoint(lat, lon));
                    }
                    // The whole boundary becomes one fence under the fixed id that isIndy and the
                    // other queries look up.
                    addPolygonFence("dy_geofence", points);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 初始化围栏
     */
    private void initGeoFence() {
        //设置广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(GEOFENCE_BROADCAST_ACTION);
        // The receiver is registered before the pending intent is created, so broadcasts for the
        // action are received from the start.
        context.registerReceiver(mGeoFenceReceiver, filter);
        fenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
        fenceClient.setGeoFenceListener(this);
        fenceClient.setActivateAction(3);
    }

    private void initReceiver() {
        mGeoFenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only broadcasts carrying the fence action are handled; any other intent reaching
                // this receiver is ignored.
                if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
                    Bundle bundle = intent.getExtras();
                    String customId = bundle.getString("customId");
                    String fenceId = bundle.getString("fenceid");
                    //status标识的是当前的围栏状态，不是activatesAction。
                    int status = bundle.getInt("event");
                    StringBuffer sb = new StringBuffer();
                    // Each event code from 1 to 4 maps to a short status text; any other code
                    // leaves the text empty, but a message is still sent.
                    switch (status) {
                        case 4:
                            sb.append("定位失败");
                            break;
                        case 1:
                            sb.append("进入围栏 ");
                            break;
                        case 2:
                            sb.append("离开围栏 ");
                            break;
                        case 3:
                            sb.append("停留在围栏内 ");
                            break;
                        default:
                            break;
                    }
                    String str = sb.toString();
                    Message msg = Message.obtain();
                    msg.obj = str;
                    msg.what = 2;
                    // Code 2 carries the status text to the handler.
                    handler.sendMessage(msg);
                }
            }

        };
    }

    private void initHandler() {
        // A Handler built without a Looper binds to the looper of the thread running the
        // constructor, so this object must be created on a thread that has one, such as the main
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message codes: 0 is a created fence with the custom id in obj, 1 is a failed
                // creation with the error code in arg1, and 2 is a broadcast status text in obj.
                switch (msg.what) {
                    case 0:
                        StringBuffer sb = new StringBuffer();
                        sb.append("添加围栏成功");
                        String customId = (String) msg.obj;
                        Log.d("whpys", "添加围栏 ************************");
                        break;
                    case 1:
                        int errorCode = msg.arg1;
                        ToastUtil.show(context, "添加围栏失败 " +
                                errorCode);
                        break;
                    case 2:
                        String desc = (String) msg.obj;
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Adds a fence under customId with four fixed test points instead of server data.
     */
    private void addPolygonFence(String customId) {
        //测试数据
        List<DPoint> points = new ArrayList<>();
        points.add(new DPoint(37.444226, 118.644359));
        points.add(new DPoint(37.444226, 118.645561));
        points.add(new DPoint(37.442403, 118.645937));
        points.add(new DPoint(37.442326, 118.644338));
        //设置添加的形状
        fenceClient.addGeoFence(points, customId);
    }

    /**
     * 添加多边形形状围栏
     */
    public void addPolygonFence(String customId, List<DPoint> points) {
        //设置添加的形状
        fenceClient.addGeoFence(points, customId);
    }

    /**
     * Each point list of the fence becomes one map polygon. Because every list is stored under the
     * same customId, a fence with several lists keeps only its last polygon in hashMap, and that
     * last polygon is also the one returned. It returns null when the fence has no point lists.
     */
    public Polygon drawPolygon(String customId, GeoFence fence) {
        Polygon polygon = null;
        List<List<DPoint>> pointLis = fence.getPointList();
        if (pointLis == null || pointLis.isEmpty()) {
            return polygon;
        }
        for (List<DPoint> pointList : pointLis) {
            List<LatLng> aLatLngs = new ArrayList<LatLng>();
            PolygonOptions polygonOptions = new PolygonOptions();
            for (DPoint point : pointList) {
                aLatLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            polygonOptions.addAll(aLatLngs);
            polygonOptions.strokeColor(Constants.STROKE_COLOR)
                    .fillColor(Constants.FILL_COLOR).strokeWidth(10);
            // Only the boundary fence keeps its options, so getDyplOptions can expose its shape.
            if (customId.equals("dy_geofence")) {
                dyplOptions = polygonOptions;
            }
            polygon = aMap.addPolygon(polygonOptions);
            hashMap.put(customId, polygon);
            // Forbidden areas are recognised only by the prefix that getForbiddenArea adds to
            // their ids.
            if (customId.startsWith("forbidden")) {
                polygonOptionMap.put(customId, polygonOptions);
            }
        }
        return polygon;
    }

    /**
     * 添加围栏回调，在地图上绘制围栏
     */
    @Override
    public void onGeoFenceCreateFinished(final List<GeoFence> geoFenceList,
                                         int errorCode, String customId) {
        Message msg = Message.obtain();
        // On success every returned fence is drawn before the handler is told; on failure nothing
        // is drawn and only the error code is passed on.
        if (errorCode == GeoFence.ADDGEOFENCE_SUCCESS) {//判断围栏是否创建成功
            for (GeoFence gf : geoFenceList) {
                drawPolygon(customId, gf);
            }
            msg.obj = customId;
            msg.what = 0;
        } else {
            msg.arg1 = errorCode;
            msg.what = 1;
        }
        handler.sendMessage(msg);
    }

    /**
     * Each entry's "dzwl" holds semicolon-separated "lon,lat" pairs; for example
     * "118.64,37.44;118.65,37.44" gives two DPoints with latitude 37.44. A parse error stops the
     * loop, so entries before the bad one are already added and later ones are skipped.
     */
    public void getGeoFenceList() {
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/listTccAndFwq", "{}",
                new WhpDataCallBack(context) {
                    @Override
                    public void requestSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray array = jsonObject.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                String customId = array.getJSONObject(j).get("id").toString();
                                String dzwl = array.getJSONObject(j).get("dzwl").toString();
                                String[] dataList = dzwl.split(";");
                                List<DPoint> points = new ArrayList<>();
                                for (String s : dataList) {
                                    String[] p = s.split(",");
                                    double lon = Double.parseDouble(p[0]);
                                    double lat = Double.parseDouble(p[1]);
                                    points.add(new DPoint(lat, lon));
                                }
                                addPolygonFence(customId, points);
                            }

                        } catch (Exception ex) {
                            sendMsg(0, "接口数据异常，解析失败");
                        }
                    }
                });
    }

    /**
     * Unlike the other two loaders, "AREAZB" pairs are "lat,lon"; for example "37.44,118.64" gives
     * DPoint(37.44, 118.64) with no swap.
     */
    public void getForbiddenArea() {
        OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/route/getJxq", "{}",
                new WhpDataCallBack(context) {
                    @Override
                    public void requestSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray array = jsonObject.getJSONArray("data");
                            for (int j = 0; j < array.length(); j++) {
                                // The "forbidden" prefix is what drawPolygon and isInForbiddenArea
                                // use to tell these areas apart from parking and service areas.
                                String customId = "forbidden"
                                        + array.getJSONObject(j).get("ID").toString();
                                String zb = array.getJSONObject(j).get("AREAZB").toString();
                                String[] dataList = zb.split(";");
                                List<DPoint> points = new ArrayList<>();
                                for (String s : dataList) {
                                    String[] p = s.split(",");
                                    double lat = Double.parseDouble(p[0]);
                                    double lon = Double.parseDouble(p[1]);
                                    points.add(new DPoint(lat, lon));
                                }
                                addPolygonFence(customId, points);
                            }
                        } catch (Exception ex) {
                            sendMsg(0, "接口数据异常，解析失败");
                        }
                    }
                });
    }

    /**
     * 判断是否在dy_geofence围栏内
     */
    public boolean isIndy(double lon, double lat) {
        // Returns false until the boundary fence has been created and drawn.
        Polygon dyPolygon = getGeoFences().get("dy_geofence");
        if (dyPolygon != null) {
            return dyPolygon.contains(new LatLng(lat, lon));
        }
        return false;
    }

    /**
     * 是否在围栏内
     */
    public boolean isIngeofence(double lon, double lat) {
        HashMap<String, Polygon> hashMap = getGeoFences();
        // Checks every drawn fence except the boundary, so forbidden areas count here as well as
        // parking and service areas. It returns on the first polygon that contains the point.
        for (Object customId : hashMap.keySet()) {
            String geoFenceKey = customId.toString();
            if (geoFenceKey.equals("dy_geofence")) {
                continue;
            }
            Polygon polygon = hashMap.get(geoFenceKey);
            if (polygon.contains(new LatLng(lat, lon))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否在禁行区
     */
    public boolean isInForbiddenArea(double lon, double lat) {
        HashMap<String, Polygon> hashMap = getGeoFences();
        boolean isIn = false;
        // isIn is overwritten for each forbidden polygon, so the loop must stop on the first true
        // value; otherwise a later polygon could reset it to false.
        for (Object customId : hashMap.keySet()) {
            String geoFenceKey = customId.toString();
            if (geoFenceKey.startsWith("forbidden")) {
                Polygon fp = hashMap.get(geoFenceKey);
                if (fp != null) {
                    isIn = fp.contains(new LatLng(lat, lon));
                }
                if (isIn) {
                    break;
                }
            }
        }
        return isIn;
    }

    /**
     * 判断是否在区域内
     */
    public void isInRestArea(Context mContext, AMapNaviLocation location) {
        // Fires a detail request only when the location lies inside a fence other than the one
        // remembered in customId. Leaving all fences does not clear customId, so re-entering that
        // same fence later sends no new request.
        HashMap<String, Polygon> hashMap = getGeoFences();
        for (Object customId : hashMap.keySet()) {
            String geoFenceKey = customId.toString();
            //排除dy_geofence围栏
            if (geoFenceKey.equals("dy_geofence")) {
                continue;
            }
            Polygon polygon = hashMap.get(geoFenceKey);
            boolean res = polygon.contains(new LatLng(location.getCoord().getLatitude(),
                    location.getCoord().getLongitude()));
            //进入新的围栏时查询该围栏信息
            if (res && !geoFenceKey.equals(this.customId)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", geoFenceKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // customId is updated before the request is sent, so repeated calls from inside
                // the same fence send no duplicate requests while the first one is still pending.
                this.customId = geoFenceKey;
                OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/getTccOrFwqById",
                        jsonObject.toString(),
                        new WhpDataCallBack(mContext) {
                            @Override
                            public void requestSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    JSONArray array = jsonObject.getJSONArray("data");
                                    for (int j = 0; j < array.length(); j++) {
                                        String zc_kc_type = array.getJSONObject(j).get
                                                ("zc_kc_type").toString();
                                        String imgBase = array.getJSONObject(j).get
                                                ("image_base").toString();
                                        // Only the first entry whose type is "2" sends its image
                                        // data, with code 1; all later entries are ignored.
                                        if (zc_kc_type.equals("2")) {
                                            sendMsg(1, imgBase);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    sendMsg(0, "接口数据异常，解析失败");
                                }
                            }
                        });
            }
        }
    }

    public Handler getHandler() {
        return this.handler;
    }


    /**
     * Clears both lookup maps and the boundary options, so the query methods return false until
     * fences are loaded again, then removes the fences held by the client.
     */
    public void removeGeoFence() {
        hashMap.clear();
        dyplOptions = null;
        polygonOptionMap.clear();
        fenceClient.removeGeoFence();
    }


    /**
     * Returns the live map itself, so callers see fences added later and any changes they make
     * affect the queries.
     */
    public HashMap<String, Polygon> getGeoFences() {
        return hashMap;
    }

    public HashMap<String, PolygonOptions> getForbiddenMap() {
        return this.polygonOptionMap;
    }

    public PolygonOptions getDyplOptions() {
        return this.dyplOptions;
    }

    /**
     * Undoes the registration made in the constructor; Android throws if the same receiver is
     * unregistered a second time.
     */
    public void unregisterReceiver() {
        context.unregisterReceiver(mGeoFenceReceiver);
    }
}
