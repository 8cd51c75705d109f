/*
 * Fetches a stored route plan for babh from the server, turns it into navigation nodes and a point
 * list, and hands it to the Baidu navigation SDK to plan a route and open guidance. onCreate reads
 * the extras and calls connect, whose worker thread runs getDataUrl; that stores the response's
 * baidujson in jsonResult, then relavse fills list and routesinfo_ext, and analyticRoute fills
 * routeList and, if it decoded any points, starts TTS and initNavi. routePlanToNavi saves the
 * extras and routeList to SharedPreferences before asking the SDK to plan, and the handler reacts
 * to the SDK's messages, opening a guidance screen on success. onActivityResult passes the
 * guidance screen's close request back to this activity's caller.
 */
package cn.com.evronia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.com.evronia.BNDemoUtils;
import cn.com.evronia.ForegroundService;
import cn.com.evronia.R;
import cn.com.evronia.util.Constants;
import cn.com.evronia.util.HttpUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNaviListener;
import com.baidu.navisdk.adapter.struct.BNTTsInitConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduDhActivity extends FragmentActivity {
    /**
     * Chooses which guidance screen the handler opens after a successful plan: 2, 4, 8 and 16 each
     * map to one BNDemoUtils goto method, and any other value opens nothing.
     */
    private int mPageType = 2;  // 默认真实导航
    // 路径
    private List<BNRoutePlanNode> list = new ArrayList<>();
    // baidu返回的JSON结果
    private String jsonResult;
    /**
     * The first five are read from the launching intent's extras, defaulting to an empty string;
     * babh becomes the query parameter, baerToken the bearer token, and babh, cph, sfzh and
     * baerToken are saved to SharedPreferences before planning. routesinfo_ext is filled by
     * relavse and sent to the SDK as assign_route.
     */
    private String babh, cph, sfzh, waypoints, routesinfo_ext,baerToken;
    private boolean isNavigationEnded = false;
    // 地图模式，使用的是白天模式
    private IBNaviListener.DayNightMode mMode = IBNaviListener.DayNightMode.DAY;

    /**
     * Points decoded from every step path of the first route, saved as a JSON array under the
     * routeList key.
     */
    private List<LatLng> routeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //启动前台服务
        startService(new Intent(this, ForegroundService.class));

        Intent intent = getIntent();
        // If the intent or its extras are null, no request is started and the screen stays idle.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                babh = bundle.getString("babh", "");
                cph = bundle.getString("cph", "");
                sfzh = bundle.getString("sfzh", "");
                waypoints = bundle.getString("waypoints", "");
                baerToken = bundle.getString("baerToken", "");
                // The request runs on a worker thread, so onCreate returns before any route data
                // exists.
                connect();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the guidance screen returns OK with close_parent set, this activity closes and
        // passes the waypoint index back as wayPointFlag, using "1" if none was sent.
        if (requestCode == Constants.REQUEST_CODE_DEMO_GUIDE && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("close_parent", false)) {
                Intent intent = new Intent();
                intent.putExtra("close_parent", true);
                String way = data.getStringExtra("wayPointIndex");
                if (way == null) {
                    way = "1";
                }
                intent.putExtra("wayPointFlag", way);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        // This branch ignores requestCode: any result code 1002 with close_parent set closes this
        // activity and reports start_Warn instead.
        if (resultCode == 1002 && data != null) {
            if (data.getBooleanExtra("close_parent", false)) {
                Intent intent = new Intent();
                intent.putExtra("start_Warn", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Reads result.routes[0].steps from jsonResult; a missing object or array, or a non-numeric
     * coordinate, stops parsing and shows a toast on the UI thread.
     */
    public void analyticRoute() {
        // A fresh list on each call, so points from an earlier response are not kept.
        routeList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResult).optJSONObject("result");
            if (jsonObject == null) {
                throw new JSONException("Missing 'result' object");
            }

            JSONArray routes = jsonObject.optJSONArray("routes");
            if (routes == null || routes.length() == 0) {
                throw new JSONException("No routes found");
            }

            JSONObject route = routes.getJSONObject(0);
            JSONArray steps = route.optJSONArray("steps");
            if (steps == null) {
                throw new JSONException("No steps found in route");
            }

            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                String path = step.getString("path");

                // Each step's path is a string of coordinate pairs separated by ';', each pair
                // split on ','.
                List<String> points = Arrays.asList(path.split(";"));

                for (String point : points) {
                    String[] coords = point.split(",");
                    // A pair that does not split into exactly two parts is skipped while the other
                    // points are kept.
                    if (coords.length != 2) {
                        System.err.println("Invalid path segment: " + point);
                        continue; // 跳过无效的坐标对
                    }
                    // Pairs are longitude first: "116.40,39.90" gives LatLng(39.90, 116.40).
                    double
                            latitude = Double.parseDouble(coords[1]),
                            longitude = Double.parseDouble(coords[0]);
                    routeList.add(new LatLng(latitude, longitude));
                }
            }

            // TTS and route planning start only if at least one point was decoded; otherwise the
            // method ends without any message.
            if (!routeList.isEmpty()) {
                initTTs();
                initNavi();
            }

        } catch (JSONException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(BaiduDhActivity.this, "解析路线规划出错", Toast.LENGTH_SHORT).show());
        }
    }

    private void connect() {
        // getDataUrl does blocking network work, which Android forbids on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                getDataUrl();
            }
        };
        thread.start();
    }

    /**
     * GETs the route record for babh with the bearer token, then runs relavse and analyticRoute on
     * the returned baidujson string. A non-200 status or any thrown exception shows the failure
     * toast; an empty baidujson shows its own toast and stops before parsing.
     */
    public void getDataUrl() {
        String url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/listWhplxByBabh?babh=" + URLEncoder.encode(babh);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Authorization","Bearer " + baerToken);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String responseText = HttpUtils.getTextFromStream(connection.getInputStream());

                JSONObject resultObject = new JSONObject(responseText);
                // getJSONObject and getString throw when data or baidujson is missing, which lands
                // in the outer catch and shows the failure toast.
                JSONObject data = resultObject.getJSONObject("data");
                jsonResult = data.getString("baidujson");

                if (jsonResult.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(BaiduDhActivity.this, "JSON结果为空", Toast.LENGTH_SHORT).show());
                    return;
                }

                // relavse must run first, because initNavi, reached through analyticRoute, reads
                // the list and routesinfo_ext that relavse sets.
                relavse(jsonResult);

                // Exceptions that analyticRoute does not catch itself are only logged here and do
                // not reach the outer failure toast.
                try {
                    analyticRoute();
                } catch (Exception e) {
                    Log.e("定时检测是否偏离路线", e.getMessage());
                }

            } else {
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "路线请求失败", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "路线请求失败", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Builds the route-plan options; assign_route carries routesinfo_ext from relavse, which is
     * still unset if relavse failed before reaching it.
     */
    public void initNavi() {
        // 路径规划运算
        Bundle mBundle = new Bundle();
        mBundle.putInt("calc_route_vehicle_type", 3);
        mBundle.putString("assign_route", routesinfo_ext);
        routePlanToNavi(mBundle);
    }

    /**
     * 解析BAIDU-API返回的路线规划JSON字符串。
     *
     * @param jsonResult 路线规划的JSON格式字符串
     */
    public void relavse(String jsonResult) {
        try {
            // 将返回的 JSON 字符串转换为 JSONObject
            JSONObject jsonObject = new JSONObject(jsonResult).getJSONObject("result");

            // 获取路线列表
            JSONArray routesArray = jsonObject.getJSONArray("routes");

            // Only the first route is used; its origin and destination become the first and last
            // nodes, with waypoint nodes between them.
            if (routesArray.length() > 0) {
                // 获取第一个路线对象，只处理第一个路线
                JSONObject routeObject = routesArray.getJSONObject(0);

                // 获取起点和终点
                JSONObject origin = routeObject.getJSONObject("origin");
                JSONObject destination = routeObject.getJSONObject("destination");

                // 创建导航节点
                BNRoutePlanNode sNode = new BNRoutePlanNode.Builder()
                        .latitude(origin.getDouble("lat"))
                        .longitude(origin.getDouble("lng"))
                        .build();

                BNRoutePlanNode eNode = new BNRoutePlanNode.Builder()
                        .latitude(destination.getDouble("lat"))
                        .longitude(destination.getDouble("lng"))
                        .build();

                // 添加起点
                list.add(sNode);

                // 处理中间点
                if(!waypoints.isEmpty()) {
                    // Unlike step paths, waypoints holds latitude-first pairs separated by '|':
                    // "30.1,120.2|30.3,120.4" adds two nodes with latitude 30.1, then 30.3.
                    // Entries without exactly one comma are skipped, and a non-numeric part throws
                    // into the catch below.
                    for (String way : Arrays.asList(waypoints.split("\\|"))) {
                        String[] s = way.split(",");
                        if (s.length == 2) { // 确保 way.split(",") 返回两个元素
                            BNRoutePlanNode tNode = new BNRoutePlanNode.Builder()
                                    .latitude(Double.parseDouble(s[0]))
                                    .longitude(Double.parseDouble(s[1]))
                                    .build();
                            list.add(tNode);
                        }
                    }
                }
                // 添加终点
                list.add(eNode);

                // 获取 routesinfo_ext
                routesinfo_ext = jsonObject.getString("routesinfo_ext");

            } else {
                // An empty routes array is raised as a parse error so it reaches the same log and
                // toast.
                throw new JSONException("routes数组为空");
            }
        } catch (Exception e) {
            // 打印错误日志
            Log.e("BaiduDhActivity", "解析路线规划json串出错: " + e.getMessage());
            Toast.makeText(BaiduDhActivity.this,"解析路线规划出错",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Initializes the SDK's text-to-speech with credentials from BNDemoUtils; analyticRoute calls
     * it just before initNavi.
     */
    public void initTTs() {
        BNTTsInitConfig config = new BNTTsInitConfig.Builder()
                .context(getApplicationContext())
                .appId(BNDemoUtils.getTTSAppID())
                .appKey(BNDemoUtils.getTTSAppKey())
                .secretKey(BNDemoUtils.getTTSsecretKey())
                .authSn(BNDemoUtils.getAuth())
                .build();

        BaiduNaviManagerFactory.getTTSManager().initTTS(config);
    }

    /**
     * Stops any running cruise first, saves the session values and routeList to the MyPrefs file,
     * applies SDK settings, then starts planning over list; the results arrive as messages on
     * handler.
     */
    private void routePlanToNavi(final Bundle bundle) {
        // 判断巡航是否启动，如果启动则停止巡航
        if (BaiduNaviManagerFactory.getCruiserManager().isCruiserStarted()) {
            BaiduNaviManagerFactory.getCruiserManager().stopCruise();
        }

        // 保存babh、车牌号、sfzh和BAER-Token到SharedPreferences
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
        editor.putString("babh", babh);
        editor.putString("cph", cph);
        editor.putString("sfzh", sfzh);
        editor.putString("baerToken", baerToken);

        // 将路线点集合转换为JSON字符串并保存
        JSONArray jsonArray = new JSONArray();
        // Each point becomes an object with latitude and longitude; a point that fails to
        // serialize is skipped and the rest are still saved.
        for (LatLng latLng : routeList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("latitude", latLng.latitude);
                jsonObject.put("longitude", latLng.longitude);
                jsonArray.put(jsonObject); // 添加到 JSONArray 中
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putString("routeList", jsonArray.toString()); // 保存 JSON 字符串
        editor.apply(); // 异步应用修改

        // 设置途经点数量
        BaiduNaviManagerFactory.getCommonSettingManager().setViaPointCount(18);
        // 设置全览模式和车标居中模式。
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setFullViewMode(3,1);
        // 执行路线规划
        BaiduNaviManagerFactory.getRoutePlanManager().routePlan(list, 1, bundle, handler);
    }

    /**
     * Bound to the main looper, so the SDK's planning messages are handled on the UI thread and
     * can show toasts and start activities directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        // 路线规划信息回调
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // On 8000 the SDK's old settings are switched off before the screen chosen by
                // mPageType opens; only type 16 switches them back on, just before opening the
                // custom guide.
                case 8000:
                    Toast.makeText(getApplicationContext(), "算路成功准备进入导航", Toast.LENGTH_SHORT).show();
                    BaiduNaviManagerFactory.getProfessionalNaviSettingManager().useOldSetting(false);
                    switch (mPageType) {
                        case 2:
                            BNDemoUtils.gotoNavi(BaiduDhActivity.this);
                            break;
                        case 4:
                            BNDemoUtils.gotoAnalog(BaiduDhActivity.this);
                            break;
                        case 8:
                            BNDemoUtils.gotoExtGps(BaiduDhActivity.this);
                            break;
                        case 16:
                            BaiduNaviManagerFactory.getProfessionalNaviSettingManager().useOldSetting(true);
                            BNDemoUtils.gotoCustomGuide(BaiduDhActivity.this);
                            break;
                    }
                    break;
                case 1000:
                    Toast.makeText(BaiduDhActivity.this, "导航开始", Toast.LENGTH_SHORT).show();
                    break;
                case 1002:
                    Toast.makeText(BaiduDhActivity.this, "导航成功", Toast.LENGTH_SHORT).show();
                    // message.obj is cast to a Bundle and may be null, hence the check.
                    Bundle bundle =(Bundle) message.obj;
                    if (bundle != null) {
                        String limit_Info = bundle.getString("traffic_limit_info");
                    }
                    break;
                case 1003:
                    Toast.makeText(getApplicationContext(), "导航失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service started in onCreate.
        stopService(new Intent(this, ForegroundService.class));
    }
}
