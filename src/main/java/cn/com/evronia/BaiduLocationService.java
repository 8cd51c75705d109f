/*
 * Runs as an Android service that receives a Baidu location fix every 5000 ms. For each fix it
 * checks driving time, uploads the position and checks for a long stop. Vehicle and driver details
 * arrive as intent extras in onStartCommand and go out with each upload. Driving-time state is
 * split between boolean fields on this object and timestamps kept through SpHandle ("dhkssj",
 * "dhgxsj", "zerokssj"), and init resets both together. Alerts leave as broadcasts carrying a
 * flag: "jc1", "jc2" or "jc3" for driving time and "tc" for stopping. A five-minute stop also
 * shows a toast and speaks a warning.
 */
package cn.com.evronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cn.com.quamevia.db.SpHandle;
import cn.com.evronia.baidudb.WhpHttpRequest;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.LngLonUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLocationService extends Service implements BDLocationListener, TextToSpeech.OnInitListener {


    private LocationClient locationClient;
    private double mLongitude;
    private double mLatitude;
    private boolean isFirstIn = true;
    private Context context;
    private String city = "东营";

    private String bah = "";     //该车辆的ID号
    private String idcard = ""; //领证驾驶员的身份证号
    private String carnumber = "";//车辆牌照号
    private String whplx_id = "";//危货类型的id
    private String balx = ""; //备案类型

    private String sbrxm = "";//司机姓名
    private String sbrid = "";//司机ID

    private String destination = "";//目的地
    private String departure = "";//出发地

    /**
     * Anchor fix for stop detection, paired with currentDate. Both are set on the first fix and
     * moved whenever a fix lands 50 m or more away or a 10-minute stop is reported.
     */
    private BDLocation bdLocation_pre = null;

    /**
     * Tier flags for fatigueDrivingCheck (this and the next three). Each tier that fires sets all
     * lower ones, and only init clears them.
     */
    private boolean isPljs_yj = false;
    private boolean isPljs_bj = false;
    private boolean isWarnedForThree = false;
    private boolean isWarnedForThreeAndHalf = false;
    private boolean isWarnedForStop = false;//本次停车已提示5分钟
    private BoundaryManager routeManager;
    private BaiduWhpysGeoFence whpysGeoFence;
    private SpHandle spHandle;
    private Date currentDate;
    private BaiduMapNavigation bdnavi;
    private TextToSpeech textToSpeech;
    /**
     * onCreate replaces this with the value stored under "babh" in "MyPrefs". When the key is
     * missing, getString returns the "" default, so babh becomes an empty string.
     */
    private String babh = "babh";
    private String baerToken;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // Each missing extra becomes "", so the upload and alarm payloads never carry null
                // for these fields.
                bah = intent.getStringExtra("bah") == null ? "" : intent.getStringExtra("bah");//该车辆的ID号
                idcard = intent.getStringExtra("idcard") == null ? "" : intent.getStringExtra("idcard"); //领证驾驶员的身份证号
                carnumber = intent.getStringExtra("carnumber") == null ? "" : intent.getStringExtra("carnumber");//车辆牌照号
                whplx_id = intent.getStringExtra("whplx_id") == null ? "" : intent.getStringExtra("whplx_id");//危货类型的id
                departure = intent.getStringExtra("departure") == null ? "" : intent.getStringExtra("departure");//出发地
                destination = intent.getStringExtra("destination") == null ? "" : intent.getStringExtra("destination");//目的地
                sbrid = intent.getStringExtra("sbrid") == null ? "" : intent.getStringExtra("sbrid");//司机id
                sbrxm = intent.getStringExtra("sbrxm") == null ? "" : intent.getStringExtra("sbrxm");//司机姓名
                balx = intent.getStringExtra("balx") == null ? "" : intent.getStringExtra("balx");//备案类型
            } catch (Exception e) {
                Toast.makeText(BaiduLocationService.this, "参数解析失败，请联系管理员", Toast.LENGTH_SHORT);
            }
        }
        // START_REDELIVER_INTENT makes the system restart a killed service and resend the last
        // intent, which refills these fields.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can start the service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        spHandle = new SpHandle(context);
        // Passing this as the listener routes the engine's ready callback to onInit.
        textToSpeech = new TextToSpeech(this, this);


        // NotificationChannel exists only from API 26 on, so the channel is created only there.
        // The builder below uses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 当 Android 版本大于等于 O 时，使用 createNotificationChannel 方法创建通道
            // 创建通知通道
            String channelId = "my_locationservice";
            String channelName = "My Background Service";
            createNotificationChannel(channelId, channelName);
        }

        // This plain Notification is kept if the builder throws.
        Notification notification = new Notification();

        try {
            notification = new NotificationCompat.Builder(this,"my_locationservice")
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置通知小图标
                    .setTicker("正在定位") // 设置通知摘要
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("正在定位")
                    .setContentText("百度地图")
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        whpysGeoFence = ONApplicationForStart.getWhpysGeoFence();
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        babh = sharedPreferences.getString("babh", "") != null ? sharedPreferences.getString("babh", "") : "babh";
        baerToken = sharedPreferences.getString("baerToken", "");
        // Starts the driving-time clock when the service is created: the timestamps are written
        // fresh and the warning flags are cleared.
        init(babh);
        routeManager = BoundaryManager.getInstance(context);
        // Both callbacks only log. The route list is used later by isWhpLoad through the same
        // manager.
        routeManager.fetchRoutes(false, new BoundaryManager.RouteCallback() {
            @Override
            public void onSuccess(List<BoundaryManager.Route> routes) {
                Log.i("Routes", "成功获取 " + routes.size() + " 条路线");
            }

            @Override
            public void onError(String error) {
                Log.e("Routes", "获取路线失败: " + error);
            }
        });
        try {
            initLocation();
        } catch (Exception e) {
            // A failure while starting the location client escapes onCreate as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }


    private void createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public void initLocation() throws Exception {
        // Privacy consent is set before the client is created, and the listener and options are
        // applied before start, so the first fix already uses these settings.
        LocationClient.setAgreePrivacy(true);
        locationClient = new LocationClient(this);
        // 注册监听函数
        locationClient.registerLocationListener(this);
        // 设置定位参数
        setLocationOption();
        //接口功能：开启定位SDK，调用start方法后，定位SDK会立刻返回一次位置信息，同时开启定时定位请求；
        locationClient.start();
    }

    public void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        //接口功能：配置定位结果的坐标系；
        //参数说明：使用百度经纬度坐标系；
        option.setCoorType("bd09ll");
        //接口功能：确认设置定位是否需要返回地址信息（比如地址描述、POI等）；
        //参数说明：设置返回地址信息，省、市，区，县、道路信息等信息；
        option.setIsNeedAddress(true);
        //接口功能：配置是否需要使用GPS；
        //参数说明：使用gps；
        option.setOpenGps(true);
        //接口功能：设置发起定位请求的间隔时间
        //参数说明：间隔时间为5000ms；
        option.setScanSpan(5000);
        //接口功能：配置定位SDK的定位模式
        //参数说明：高精度定位模式，同时使用网络定位和GPS定位，优先返回最高精度的定位结果；
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Fixes arrive as bd09ll coordinates. The distance checks use them directly, and
        // saveGpsInfo converts them before upload.
        locationClient.setLocOption(option);
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        MyLocationData myLocationData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .latitude(bdLocation.getLatitude())
                .longitude(bdLocation.getLongitude())
                .build();

        this.mLatitude = bdLocation.getLatitude();
        this.mLongitude = bdLocation.getLongitude();

        city = bdLocation.getCity();

        // Each fix runs the driving-time check, then the upload, then the stop check. While the
        // anchor is unset, the fix only sets it, so stop timing starts from there.
        fatigueDrivingCheck(babh, bdLocation);
        saveGpsInfo(bdLocation);
        if (bdLocation_pre == null || currentDate == null) {
            bdLocation_pre = bdLocation;
            currentDate = new Date();
        } else {
            isWztcYj(bdLocation);
        }
    }

    private void saveGpsInfo(BDLocation location) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(new Date());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bah", bah);
            jsonObject.put("cph", carnumber);
            // bd09_To_gps84 is called once per coordinate, and its result array is read with index
            // 1 as longitude and index 0 as latitude. Appending "" sends the numbers as strings.
            jsonObject.put("longitude", LngLonUtil.bd09_To_gps84(location.getLatitude(), location.getLongitude())[1] + "");
            jsonObject.put("latitude", LngLonUtil.bd09_To_gps84(location.getLatitude(), location.getLongitude())[0] + "");
            jsonObject.put("speed", location.getSpeed() + "");
            jsonObject.put("direction", location.getDirection() + "");
            jsonObject.put("sj", date);
            jsonObject.put("sfz", idcard);
            jsonObject.put("address", location.getStreet());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // One POST to SERVER + /api/saveGps for each fix, so about every 5 seconds with the scan
        // span set above.
        WhpHttpRequest.postJsonData(context, cn.com.quamevia.util.Constants.SERVER + "/api/saveGps", jsonObject.toString());
    }

    /**
     * Sends a stop alarm as form fields to /api/bjjl/addBjjlAndTzjf, then stores "isWztc_yj" =
     * "true" through SpHandle. Unlike saveGpsInfo, it sends the fix's own bd09ll coordinates.
     */
    public void wztcYj(BDLocation bdLocation) {
        Map<String, String> map = new HashMap<>();
        map.put("whplx_id", whplx_id);
        map.put("babh", bah);//备案编号
        map.put("barsfz", idcard);//身份证号
        map.put("cph", carnumber);
        map.put("bjbm", "TCBJ");
        map.put("bjmc", "停车报警");
        map.put("addorsub", "sub");
        map.put("tzsm", "扣分");
        map.put("bz", "停车超过十分钟");
        map.put("jd", bdLocation.getLongitude() + "");
        map.put("wd", bdLocation.getLatitude() + "");
        map.put("bjwz", bdLocation.getAddress() + "");


        WhpHttpRequest.phAlarm(context, cn.com.quamevia.util.Constants.SERVER + "/api/bjjl/addBjjlAndTzjf", map);

        spHandle.saveValue("isWztc_yj", "true");
    }

    /**
     * If any put throws, the object built so far is still posted to /api/bjjl/insertZzwt. A
     * failure of the post is only printed.
     */
    public void wztcBj(BDLocation bdLocation) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("vehiclename", carnumber);
            jsonObject.put("speed", bdLocation.getSpeed());
            jsonObject.put("longitude", "" + bdLocation.getLongitude());
            jsonObject.put("latitude", "" + bdLocation.getLatitude());
            jsonObject.put("direction", "" + bdLocation.getDirection());
            jsonObject.put("gpstime", bdLocation.getTime());
            jsonObject.put("sm_time", DateUtils.getDateStr(new Date(), null));
            jsonObject.put("address", bdLocation.getStreet());
        } catch (JSONException e) {
        }
        try {
            WhpHttpRequest.postJsonData(context, cn.com.quamevia.util.Constants.SERVER + "/api/bjjl/insertZzwt", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 判断是否是超时（停车10分钟以上）
     */
    public boolean isWztcYj(BDLocation bdLocation) {
        boolean flag = false;
        double distance = DistanceUtil.getDistance(new LatLng(bdLocation_pre.getLatitude(), bdLocation_pre.getLongitude()), new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
        // A fix within 50 m of the anchor counts as still stopped. A fix farther away resets the
        // anchor, its time and the 5-minute warning.
        if (distance < 50) {
            long curTime = new Date().getTime();
            long preTime = currentDate.getTime();
            // Long division truncates to whole minutes before the value becomes a double. 599999
            // ms gives 9, so the 10-minute branch needs at least 600000 ms, and timeCha == 5 holds
            // from 300000 to 359999 ms.
            double timeCha = (curTime - preTime) / 1000 / 60; // 分钟
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            // Stop alerts fire only while isWhpLoad puts the position on a route. Off a route the
            // anchor stays, so elapsed time keeps growing and a return to the route after 10
            // minutes alerts at once.
            if (isWhpLoad(latLng)) {
                if (timeCha >= 10) {
                    // The anchor moves to this fix, so another "tc" needs a further 10 minutes of
                    // stopping.
                    sendLocationBroadcast("tc");
                    bdLocation_pre = bdLocation;
                    currentDate = new Date();
                    isWarnedForStop = false;
                    flag = true;
                } else if (timeCha == 5 && !isWarnedForStop) {
                    // isWarnedForStop limits the toast and speech to once per stop. It is cleared
                    // when the vehicle moves or a 10-minute report fires.
                    isWarnedForStop = true;
                    Toast.makeText(BaiduLocationService.this, "您停车5超过分钟，请尽快驶离", Toast.LENGTH_SHORT).show();
                    String text = "您停车超过5分钟,请尽快驶离";
                    textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                }
            }
        } else {
            currentDate = new Date();
            bdLocation_pre = bdLocation;
            isWarnedForStop = false;
        }
        return flag;
    }

    public Boolean isWhpLoad(LatLng currentLatLng) {
        // A one-element array lets the anonymous callback set the result. The method returns
        // flag[0] as it stands when checkLocationOnRoutes returns, so it is true only if onResult
        // reported a match before then. Errors only log and leave it false.
        final boolean[] flag = {false};
        // 检查当前位置是否在某一条路线上
        routeManager.checkLocationOnRoutes(currentLatLng, new BoundaryManager.LocationCheckCallback() {
            @Override
            public void onResult(boolean isOnRoute, BoundaryManager.Route route) {
                if (isOnRoute) {
                    Log.i("Location", "当前位置在路线 " + route.getName() + " 上");
                    flag[0] = true;
                }
            }

            @Override
            public void onError(String error) {
                Log.e("Location", "检查位置失败: " + error);
            }
        });
        return flag[0];
    }


    private void sendLocationBroadcast(String flag) {
        // Receivers must register for this action and read "flag" to tell the alerts apart.
        Intent intent = new Intent("com.example.locationbroadcast.LOCATION_RECEIVED");
        intent.putExtra("flag", flag);
        sendBroadcast(intent);
    }


    /**
     * 判断是否是超时（停车2分钟以上）
     */
    public boolean isWztcBj(BDLocation bdLocation) {
        // Same stop test as isWztcYj, but with a 2-minute threshold, no route check and no spoken
        // warning. It moves the shared anchor, so calling it also shifts isWztcYj's timing.
        boolean flag = false;
        double distance = DistanceUtil.getDistance(new LatLng(bdLocation_pre.getLatitude(), bdLocation_pre.getLongitude()), new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
        if (distance < 50) {
            long curTime = new Date().getTime();
            long preTime = currentDate.getTime();
            double timeCha = (curTime - preTime) / 1000 / 60; // 分钟
            if (timeCha >= 2) {
                bdLocation_pre = bdLocation;
                currentDate = new Date();
                flag = true;
            }
        } else {
            currentDate = new Date();
            bdLocation_pre = bdLocation;
        }
        return flag;
    }


    @Override
    public void onDestroy() {
        // 停止定位服务
        if (locationClient != null) {
            // Stopping and unregistering the client ends further onReceiveLocation calls. Then the
            // speech engine is stopped and shut down.
            locationClient.stop();
            locationClient.unRegisterLocationListener(this);
            locationClient = null;
        }
        // 释放TextToSpeech实例
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }


    @Override
    public void onInit(int status) {

    }

    //疲劳驾驶
    public void fatigueDrivingCheck(String babh, BDLocation bdLocation) {
        // dhkssj is the driving start time written by init. When getStrDate yields null, no
        // warning tier is checked.
        String dhkssj = spHandle.getValue("dhkssj");
        Date date = DateUtils.getStrDate(dhkssj, "");
        // isCloseNaviRest runs first. If it resets the clock, the rest is skipped for this fix and
        // isOpenNaviRest is not called.
        if (!isCloseNaviRest(babh)) {
            if (!isOpenNaviRest(babh, bdLocation)) {
                if (date != null) {
                    if (!isPljs_bj) {
                        // Tiers are tested from the highest threshold down (250, 240, 210, 180),
                        // and each tier that fires sets the flags of every lower tier. For
                        // example, a first check past 210 but below 240 sends "jc2" and marks the
                        // 180 tier done, so "jc1" is not sent for that period. Once the 250 tier
                        // fires, isPljs_bj blocks every check until init.
                        if (DateUtils.judgeTimeDiff(new Date(), date, 250)) {
                            isPljs_bj = true;
                            isPljs_yj = true;
                            isWarnedForThreeAndHalf = true;
                            isWarnedForThree = true;
                            sendLocationBroadcast("jc3");
                        } else if (!isPljs_yj) {
                            if (DateUtils.judgeTimeDiff(new Date(), date, 240)) {
                                isPljs_yj = true;
                                isWarnedForThreeAndHalf = true;
                                isWarnedForThree = true;
                                sendLocationBroadcast("jc3");
                            } else if (!isWarnedForThreeAndHalf) {
                                if (DateUtils.judgeTimeDiff(new Date(), date, 210)) {
                                    isWarnedForThreeAndHalf = true;
                                    isWarnedForThree = true;
                                    sendLocationBroadcast("jc2");
                                } else if (!isWarnedForThree) {
                                    if (DateUtils.judgeTimeDiff(new Date(), date, 180)) {
                                        sendLocationBroadcast("jc1");
                                        isWarnedForThree = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断车辆静止是否已超过20分钟，超过则重置驾驶计时
     */
    public boolean isOpenNaviRest(String babh, BDLocation bdLocation) {
        boolean flag = false;
        String zerokssj = spHandle.getValue("zerokssj");
        // A speed of 0.1 or less counts as stationary. The first such fix stores zerokssj, and a
        // later one past the 20 threshold resets the driving clock through init. A moving fix, or
        // a null location, removes zerokssj.
        if (bdLocation != null && bdLocation.getSpeed() <= 0.1F) {
            if (zerokssj.equals("")) {
                Map<String, String> map = new HashMap<>();
                map.put("zerokssj", DateUtils.getDateStr(new Date(), ""));
                spHandle.saveValues(map);
            } else {
                Date date = DateUtils.getStrDate(zerokssj, "");
                if (DateUtils.judgeTimeDiff(new Date(), date, 20)) {
                    // init also writes zerokssj as "", so the next stop starts a new timing.
                    init(babh);
                    flag = true;
                }
            }
        } else {
            if (!zerokssj.equals("")) {
                spHandle.removeKey("zerokssj");
            }
        }
        return flag;
    }

    /**
     * 判断是否是结束导航后重新开启导航
     * 条件：大于20分钟
     */
    public boolean isCloseNaviRest(String babh) {
        boolean flag = false;
        // dhgxsj is written by init. Once it is older than the 20 threshold, init runs and
        // rewrites it to the current time, so this check restarts from that moment.
        String dhgxsj = spHandle.getValue("dhgxsj");
        Date date = DateUtils.getStrDate(dhgxsj, "");
        if (date != null) {
            if (DateUtils.judgeTimeDiff(new Date(), date, 20)) {
                init(babh);
                flag = true;
            }

        }
        return flag;
    }


    public void init(String babh) {
        // 驾驶计时重新开始，疲劳提示也重新开始
        isPljs_bj = isPljs_yj = isWarnedForThreeAndHalf = isWarnedForThree = false;
        // The fatigue flags live only in memory and are cleared above. The timestamps go through
        // SpHandle and are read back on every fix.
        Map<String, String> map = new HashMap<>();
        map.put("babh", babh);
        map.put("dhkssj", DateUtils.getDateStr(new Date(), ""));
        map.put("dhgxsj", DateUtils.getDateStr(new Date(), ""));
        // An empty zerokssj tells isOpenNaviRest that no stop is being timed.
        map.put("zerokssj", "");
        spHandle.saveValues(map);
    }


}
