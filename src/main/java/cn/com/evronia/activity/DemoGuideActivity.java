/*
 * Runs a turn-by-turn navigation screen that watches the driver and reports violations to the
 * server. Navigation callbacks feed position, heading and speed into shared fields. Each position
 * update is tested against the stored route polyline and boundary. Each speed update passes a
 * five-second gate and a repeat counter before a speeding alert is raised. Broadcasts carrying a
 * flag extra add parking and fatigue alerts, while a separate location client only refreshes the
 * address. Alerts are built as JSON from those shared fields, with the last screenshot uploaded
 * first when one exists, and posted on background threads; one server reply on the deviation post
 * closes the screen with a result.
 */
package cn.com.evronia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.com.evronia.BaiduLocationService;
import cn.com.evronia.BoundaryManager;
import cn.com.evronia.ForegroundService;
import cn.com.evronia.util.Constants;
import cn.com.quamevia.util.DateUtils;
import cn.com.evronia.util.HttpUtils;
import cn.com.evronia.util.PolylineUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNRouteGuideManager;
import com.baidu.navisdk.adapter.IBNaviListener;
import com.baidu.navisdk.adapter.struct.BNGuideConfig;
import com.baidu.navisdk.adapter.struct.BNaviLocation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TextToSpeech init listener and as the listener for mLocClient, whose callback only
 * fills address.
 */
public class DemoGuideActivity extends FragmentActivity implements TextToSpeech.OnInitListener, BDLocationListener {
    private static final String TAG = DemoGuideActivity.class.getName();
    private IBNRouteGuideManager mRouteGuideManager;
    /**
     * Only read by supportFullScreen to pick a light status bar; it is not reassigned in this
     * class.
     */
    private IBNaviListener.DayNightMode mMode = IBNaviListener.DayNightMode.DAY;

    private LocationClient mLocClient = null;
    private TextToSpeech textToSpeech;
    /**
     * latitude, longitude and direction hold the latest navigation fix as strings and stay null
     * until the first onLocationChange, which checkSpeed relies on.
     */
    private String latitude;
    private String longitude;
    private String direction;
    private Context context;
    /**
     * Last value from onSpeedUpdate, in the navigation SDK's unit; isSpeeded compares it with 80
     * or 60.
     */
    private int speed;
    private String address;
    /**
     * Road type of the last speeding alert, copied from dllx just before addAlertConnect("3");
     * saveEalyType turns "0" into gd_speed 80 and anything else into 60.
     */
    private String isHigh;
    /**
     * Becomes "1" once any waypoint is reached and is sent back as wayPointIndex when the server
     * ends the trip; null before that.
     */
    private String wayPointFlag;
    private String babh;
    private String cph;
    private String baerToken;
    /**
     * judgeDate throttles isItSpeeding and speedDate spaces the counted samples in speedCheck;
     * null in either means no sample has been taken yet.
     */
    private Date judgeDate;
    private Date speedDate;
    private String sfzh;
    /**
     * Speeding samples counted since the last reset; reaching 3 inside speedCheck raises the alert
     * and sets it back to 0.
     */
    private int speedCount=0;
    private AudioManager audioManager;
    /**
     * Planned route polyline, loaded once from preferences; checkOffRoute measures distance to it.
     */
    private List<LatLng> routeList = new ArrayList<>();
    ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2);
    /**
     * Both managers come from BoundaryManager.getInstance(context). routeManager answers on-route
     * checks for speeding, and boundaryManager answers the inside-boundary test for deviation.
     */
    private BoundaryManager routeManager;
    private BoundaryManager boundaryManager;
    /**
     * Last captured screen, kept for later uploads; null until the first off-route warning, in
     * which case saveEalyType posts without a picture.
     */
    private Bitmap screenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before the guide view is created, and the result is passed to the
        // SDK as is_support_full_screen.
        boolean fullScreen = supportFullScreen();

        Bundle bundle = new Bundle();
        context = getApplicationContext();
        // 支持全屏模式，如果不支持全屏，此处值设为false即可
        bundle.putBoolean("is_support_full_screen", fullScreen);
        mRouteGuideManager = BaiduNaviManagerFactory.getRouteGuideManager();
        BNGuideConfig config = new BNGuideConfig.Builder()
                .params(bundle)
                .build();
        // The navigation SDK builds its own view, which is installed only when non-null.
        View view = mRouteGuideManager.onCreate(this, config);
        textToSpeech = new TextToSpeech(this,this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//拿到音量控制的实例
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//用这个类的实例获取最大音量
        // TextToSpeech plays on the music stream by default, so this sets spoken alerts to full
        // volume; flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        if (view != null) {
            setContentView(view);
        }
       // 注册广播接收器
        IntentFilter filter = new IntentFilter("com.example.locationbroadcast.LOCATION_RECEIVED");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the receiver is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, locationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // 获取SharedPreferences实例
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Missing keys read as empty strings, so the identifiers sent to the service and the
        // server may be empty but not null.
        babh = sharedPreferences.getString("babh","");
        sfzh=sharedPreferences.getString("sfzh","");
        cph =sharedPreferences.getString("cph","");
        // The token is stored both in the static Constants.baerToken and in the field that
        // saveEalyInfo puts in its Authorization header.
        Constants.baerToken=sharedPreferences.getString("baerToken","");
        baerToken = sharedPreferences.getString("baerToken","");
        // Runs before routeGuideEvent installs the listener, so routeList is filled before the
        // first onLocationChange calls checkOffRoute.
        getRouteList(sharedPreferences);
        // 启动BaiduLocationService并传递参数
        Intent intent = new Intent(this, BaiduLocationService.class);
        intent.putExtra("bah", babh);
        intent.putExtra("idcard", sfzh);
        intent.putExtra("carnumber", cph);

        // Started with the bah, idcard and carnumber extras above; onDestroy stops it.
        startService(intent);
        // 获取 BoundaryManager 单例
        routeManager = BoundaryManager.getInstance(context);
        // Both managers request routes with false as the first argument. The callbacks only log
        // the count or the error, and nothing here waits for them before guidance starts.
        boundaryManager = BoundaryManager.getInstance(context);

        // 确保路线数据已加载
        routeManager.fetchRoutes(false , new BoundaryManager.RouteCallback() {
            @Override
            public void onSuccess(List<BoundaryManager.Route> routes) {
                Log.i("Routes", "成功获取 " + routes.size() + " 条路线");
            }

            @Override
            public void onError(String error) {
                Log.e("Routes", "获取路线失败: " + error);
            }
        });
        // 确保路线数据已加载
        boundaryManager.fetchRoutes(false , new BoundaryManager.RouteCallback() {
            @Override
            public void onSuccess(List<BoundaryManager.Route> routes) {
                Log.i("Routes", "成功获取 " + routes.size() + " 条路线");
            }

            @Override
            public void onError(String error) {
                Log.e("Routes", "获取路线失败: " + error);
            }
        });
        routeGuideEvent();
        try {
            initLocation();
        } catch (Exception e) {
            // Any failure starting the location client is rethrown unchecked, which aborts
            // onCreate.
            throw new RuntimeException(e);
        }
    }
    /**
     * @Description: 初始化定位
     */
    public void initLocation() throws Exception {
        // Privacy consent is set on the class before the client is constructed.
        LocationClient.setAgreePrivacy(true);
        //声明LocationClient类
        mLocClient = new LocationClient(this);
        //注册监听函数
        mLocClient.registerLocationListener(this);
        // Options are applied before start, so the first request already uses them.
        setLocationOption();
        mLocClient.start();
    }

    /**
     * @Description: 设置定位参数
     */
    public void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        // Requests bd09ll coordinates with address lookup, because onReceiveLocation reads only
        // the address; a 5000 ms scan span repeats requests about every five seconds.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setScanSpan(5000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        mLocClient.setLocOption(option);
    }

    /**
     * The init status is ignored; speak calls elsewhere go straight to the engine.
     */
    @Override
    public void onInit(int status) {

    }

    /**
     * Fills routeList from a JSON array of latitude/longitude objects; for example
     * [{"latitude":30.1,"longitude":120.2}] adds LatLng(30.1, 120.2). The "[]" default leaves the
     * list empty.
     */
    public void getRouteList(SharedPreferences sharedPreferences){
        String routeListJson = sharedPreferences.getString("routeList", "[]");
        try {
            JSONArray routeListArray = new JSONArray(routeListJson);

            for (int i = 0; i < routeListArray.length(); i++) {
                JSONObject pointJson = routeListArray.getJSONObject(i);
                double lat = pointJson.getDouble("latitude");
                double lng = pointJson.getDouble("longitude");
                routeList.add(new LatLng(lat, lng));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a malformed entry the loop stops there; points parsed before it stay in
            // routeList, and a toast shows the error.
            Toast.makeText(this, "路线解析失败"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes longitude first and latitude second, the reverse of LatLng's argument order.
     */
    public void checkOffRoute(String longitude,String latitude) {
        try {
            LatLng currentLocation = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            // Distance from the fix to the point PolylineUtils picks on routeList.
            double distance = DistanceUtil.getDistance(PolylineUtils.findNearestPointOnPolyline(routeList, currentLocation),currentLocation);

            // Warns only when both hold: the point is inside boundaryManager's area and the
            // distance, truncated to int, exceeds WARN_DISTANCE. For example, 150.9 becomes 150
            // before the comparison. A point outside the boundary never warns, however far off it
            // is.
            if (boundaryManager.isPointInside(Double.parseDouble(longitude),Double.parseDouble(latitude))&&(int)distance >Constants.WARN_DISTANCE) {
                // 判断偏离路线
                Toast toast = Toast.makeText(this, "您已偏离规划路线", Toast.LENGTH_SHORT);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                // QUEUE_ADD queues this behind any speech already playing instead of cutting it
                // off.
                textToSpeech.speak("您已偏离规划路线", TextToSpeech.QUEUE_ADD, null, null);
                // 截图完成后再上报偏离（上报带截图）
                new Handler().postDelayed(() -> {
                    // After a 2000 ms delay, capture must come before connect, because
                    // saveEalyInfo uploads the screenshot field. Each off-route fix schedules its
                    // own capture and report.
                    captureScreenshot();
                    connect();
                }, 2000);
            }
        } catch (Exception e) {
            // Parse errors and exceptions from the polyline helper or the boundary check end here
            // as a toast, and nothing is reported.
            Toast toast = Toast.makeText(this, "异常"+e.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }

    }


    private void routeGuideEvent() {
        BaiduNaviManagerFactory.getRouteGuideManager().setNaviListener(new IBNaviListener() {
            @Override
            public void onNaviGuideEnd() {
                // Ending guidance stops ForegroundService, returns result code 1002 with
                // close_parent set, and finishes.
                stopService(new Intent(DemoGuideActivity.this, ForegroundService.class));
                Intent intent = new Intent();
                intent.putExtra("close_parent", true);
                setResult(1002, intent);
                finish();
            }



            @Override
            public void onSpeedUpdate(int speed, int spdLimit) {

                // 获取速度数据
                DemoGuideActivity.this.speed =speed;
                checkSpeed();
            }

            @Override
            public void onLocationChange(BNaviLocation bnLocation) {
                    // Stored as strings by concatenation, e.g. 30.5 becomes "30.5"; checkOffRoute
                    // and judgeIsHightSpeed parse them back to double.
                    latitude=""+bnLocation.getLatitude();
                    longitude=""+bnLocation.getLongitude();
                    direction=""+bnLocation.getDirection();
                checkOffRoute(longitude,latitude);
            }

            @Override
            public void onArrivedWayPoint(int i) {
                // Any non-negative index sets the flag; the index itself only appears in the
                // toast.
                if(i>=0){
                    wayPointFlag="1";
                }

                Toast.makeText(DemoGuideActivity.this,"途经点"+i, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStartYawing(String s) {

            }
        });
    }

    /**
     * Empty on purpose: every request to change orientation, from this activity or the SDK, has no
     * effect.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // 不允许切换屏幕方向
    }



    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles only the action registered in onCreate. The flag extra chooses the alert:
            // "tc" and "jc3" both post an alert (types "1" and "2") and speak. "jc1" and "jc2"
            // only speak, and any other flag does nothing.
            if (!"".equals(intent.getAction())) {
                if ("com.example.locationbroadcast.LOCATION_RECEIVED".equals(intent.getAction())) {
                    // 获取广播中的参数
                    if(intent.getStringExtra("flag").equals("tc")){
                        addAlertConnect("1");
                        textToSpeech.speak("您已违规停车10分钟", TextToSpeech.QUEUE_ADD, null, null);
                    }else if(intent.getStringExtra("flag").equals("jc1")){
                        textToSpeech.speak("您已连续行驶三小时，接近疲劳驾驶，请就近进入服务区或停车场休息至少20分钟", TextToSpeech.QUEUE_ADD, null, null);
                    }else if(intent.getStringExtra("flag").equals("jc2")){
                        textToSpeech.speak("您已连续行驶三个半小时，即将疲劳驾驶，请就近进入服务区或停车场休息至少20分钟", TextToSpeech.QUEUE_ADD, null, null);
                    }else if(intent.getStringExtra("flag").equals("jc3")){
                        addAlertConnect("2");
                        textToSpeech.speak("您已疲劳驾驶，请就近进入服务区或停车场休息至少20分钟", TextToSpeech.QUEUE_ADD, null, null);
                    }
                }
            }
        }
    };

    private void captureScreenshot() {

        View rootView = getWindow().getDecorView().getRootView();
        // The bitmap matches the decor view's current size, and drawing the view into it replaces
        // the screenshot field that later alert posts upload.
        screenshot = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        rootView.draw(canvas);

        // 保存截图
        saveScreenshot(screenshot);
    }

    private void saveScreenshot(Bitmap bitmap) {
        try {
            // 保存到应用的外存目录
            String filename = getExternalFilesDir(null) + "/screenshot.png";
            // Writes a PNG copy to the app's external files directory, overwriting screenshot.png
            // each time; uploads use saveBitmapToFile's cache copy instead. Quality 100 has no
            // effect on lossless PNG.
            FileOutputStream out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("截图已保存至 " + filename);
            Toast.makeText(this, "截图已保存至 " + filename, Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // A failed write is only logged; the in-memory screenshot is still used for uploads.
            e.printStackTrace();
        }
    }
    public void addAlertConnect(String alterType) {
        // Runs saveEalyType on a new thread because it uploads and posts over the network, which
        // Android rejects on the main thread.
        new Thread() {
            public void run() {
                saveEalyType(alterType);
            }
        }.start();
    }
    private byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
    /**
     * Posts one alert of the given type, built from the current shared fields. It also attaches
     * whatever screenshot the last off-route warning left, so parking and fatigue alerts can carry
     * that older picture.
     */
    public void saveEalyType(String alertType) {
        try {
            JSONObject data = new JSONObject();
            // 尚无偏离截图时不带图片上报
            File tempFile = screenshot == null ? null : saveBitmapToFile(screenshot);
            if (tempFile != null) {
                // The upload helper's return value is stored as pic.
                data.put("pic", HttpUtils.uploadFileToMinio(tempFile, "app-server-files", cn.com.quamevia.util.Constants.SERVER + "/minio/upload"));
            }
            data.put("babh", babh);
            data.put("gpstime", getNow());
            data.put("speed", speed);
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            data.put("direction", direction);
            data.put("address", address);
            if(alertType.equals("3")) {
                // Only speeding alerts carry gd_speed; isHigh was set in speedCheck right before
                // this alert was queued.
                data.put("gd_speed", isHigh.equals("0")?80:60);
            }
            // Types "1", "2" and "3" each go to their own endpoint; any other value builds the
            // JSON but posts nothing.
            switch (alertType) {
                case "1":
                    HttpUtils.save(data, cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertWtyj");
                    break;
                case "2":
                    HttpUtils.save(data, cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertPljsyj");
                    break;
                case "3":
                    HttpUtils.save(data, cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertCsyj");
                    break;
            }
            // The temp file is deleted only when no exception was thrown above.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            // Upload and post failures are only logged, and the alert is not retried.
            e.printStackTrace();
        }
    }
    /**
     * Returns the cache file even when writing failed with an IOException. Both alert paths write
     * the same screenshot.png name.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        // 将 Bitmap 保存为文件
        File file = new File(getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }


    public void checkSpeed(){
        // 尚无定位时不判断超速
        if (speed>1 && latitude != null){
            judgeIsHightSpeed();
        }

    }

    public void judgeIsHightSpeed() {
        LatLng location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        // On route maps to "0" (limit 80 in isSpeeded) and off route to "1" (limit 60). On error
        // the failure is only logged, and no speed check runs for that update.
        routeManager.checkLocationOnRoutes(location, new BoundaryManager.LocationCheckCallback() {
            @Override
            public void onResult(boolean isOnCorrectRoute, BoundaryManager.Route correctRoute) {
                if (isOnCorrectRoute) {
                    isItSpeeding("0");

                } else {
                    isItSpeeding("1");
                }
            }

            @Override
            public void onError(String error) {
                Log.e("Location", "检查位置失败: " + error);
            }
        });

    }

    public void isItSpeeding(String isHigh){
        // The first call always runs speedCheck and stamps judgeDate. Later calls run it only when
        // judgeTimeDiffBySecond returns true for now, judgeDate and 5.0, and each such run
        // restamps judgeDate.
        if(judgeDate==null){
            speedCheck(speed,isHigh);
            judgeDate = new Date();
        }else{
            boolean judgeTimeDiff = DateUtils.judgeTimeDiffBySecond(new Date(), judgeDate, 5.0);
            if(judgeTimeDiff){
                speedCheck(speed,isHigh);
                judgeDate = new Date();
            }
        }
    }
    /**
     * Speed 0 never counts. With dllx "0" the limit is 80, otherwise 60, and the limit itself is
     * allowed: 85 with "0" speeds, 80 with "0" does not, and 70 with "1" does.
     */
    private boolean isSpeeded(int speed,String dllx){
        boolean speeded=false;
        if(speed==0){
            speeded=false;
        }else{
            if(dllx.equals("0")){
                if (speed>80){
                    speeded = true;
                }
            }else{
                if (speed>60){
                    speeded = true;
                }

            }
        }
        if(speeded){
            // Every speeding result adds to the streak, including the first sample in speedCheck
            // that only sets speedDate.
            speedCount++;
        }
        return speeded;
    }
    public void speedCheck(int speed, String dllx){
        // Trace with three 90 readings and dllx "0": the first sets speedDate with speedCount 1.
        // Each later reading that passes the 1.0 gate raises it to 2 and then 3, which resets it
        // to 0, records isHigh, posts alert "3" and speaks. speedDate is never cleared, so after
        // the first speeding sample every call goes through the gate.
        if(speedDate==null){
            if(isSpeeded(speed,dllx)){
                speedDate = new Date();
            }
        }else{
            boolean judgeTimeDiff = DateUtils.judgeTimeDiff(new Date(), speedDate, 1.0);
            if(judgeTimeDiff){
                speedDate = new Date();
                if(isSpeeded(speed,dllx)){
                    if(speedCount>=3) {
                        speedCount = 0;
                        isHigh=dllx;
                        addAlertConnect("3");
                        textToSpeech.speak("您已超速", TextToSpeech.QUEUE_ADD, null, null);
                    }
                }else{
                    // A single non-speeding sample that passes the gate clears the streak.
                    speedCount = 0;
                }
            }
        }
    }
    public void connect() {
        // Runs saveEalyInfo on a new thread so the upload and post stay off the main thread.
        new Thread() {
            public void run() {
                saveEalyInfo();
            }
        }.start();
    }
    /**
     * Posts the deviation alert directly rather than through HttpUtils.save, so it can read the
     * reply and end the trip.
     */
    public void saveEalyInfo() {
        try {
            URL url = new URL(cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertBlyj");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + baerToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            JSONObject data = new JSONObject();
            // Uses the screenshot taken just before in checkOffRoute's delayed task.
            File tempFile = saveBitmapToFile(screenshot);
            data.put("pic", HttpUtils.uploadFileToMinio(tempFile, "app-server-files", cn.com.quamevia.util.Constants.SERVER + "/minio/upload"));
            data.put("babh", babh);
            data.put("gpstime", getNow());
            data.put("speed", speed);
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            data.put("direction", direction);
            data.put("address", address);
            OutputStream outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            writer.write(data.toString());
            writer.flush();
            writer.close();
            int responseCode = connection.getResponseCode();
            // Only an HTTP 200 body is read; any other code goes straight to disconnect.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream inputStream = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                StringBuilder responseString = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    responseString.append(line);
                }
                String result = responseString.toString();
                JSONObject jsonObject = new JSONObject(result);
                // The data field is compared as text. A value of 500 returns RESULT_OK with
                // close_parent and wayPointIndex, then finishes.
                String code = jsonObject.get("data").toString();
                if(code.equals("500")){
                    Intent intent = new Intent();
                    intent.putExtra("close_parent", true);
                    intent.putExtra("wayPointIndex", wayPointFlag);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                bufferedReader.close();
                reader.close();
                inputStream.close();
            }
            connection.disconnect();
        } catch (Exception e) {
            // Any failure is only logged, and the deviation is not reported again.
            e.printStackTrace();
        }
    }

    public String getNow() {
        // Current device local time in pattern yyyy-MM-dd HH:mm:ss; a new formatter per call means
        // the alert threads share no formatter.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRouteGuideManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置屏幕保持常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRouteGuideManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRouteGuideManager.onPause();
        // 取消屏幕保持常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRouteGuideManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown releases the SDK view, TTS, the receiver, the location client and
        // BaiduLocationService; ForegroundService is stopped only in onNaviGuideEnd.
        mRouteGuideManager.onDestroy(false);
        mRouteGuideManager = null;
        if (textToSpeech != null) {
            textToSpeech.stop();  // 停止朗读
            textToSpeech.shutdown();  // 释放TTS资源
        }
        unregisterReceiver(locationReceiver);
        // 停止定位
        if (mLocClient != null) {
            mLocClient.unRegisterLocationListener(this);
            mLocClient.stop();
        }
        // 停止Service
        stopService(new Intent(this, BaiduLocationService.class));
    }

    @Override
    public void onBackPressed() {
        // Back goes only to the SDK; super is not called, so back alone does not finish this
        // activity.
        mRouteGuideManager.onBackPressed(false, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mRouteGuideManager.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The SDK gets first claim on key events, and only unconsumed keys reach the default
        // handling.
        if (mRouteGuideManager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean supportFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Below M the status bar gets a fixed tint; from M on it is fully transparent.
            window.setStatusBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0x2D000000 : 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                int vis = window.getDecorView().getSystemUiVisibility();
                // A light status bar is requested in DAY mode so its icons stay readable over a
                // light map.
                if (mMode == IBNaviListener.DayNightMode.DAY) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(vis);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            return true;
        } else {
            // Below Lollipop the window is left unchanged, and the SDK is told full screen is
            // unsupported.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the SDK.
        mRouteGuideManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK sees every activity result after the default handling.
        mRouteGuideManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // Only the address is kept; alert posts send whatever was stored last, or null before the
        // first fix.
        address = bdLocation.getAddress().address;
    }
}
