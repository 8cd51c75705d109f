/*
 * A foreground Android service receives Baidu location fixes and runs driving checks on each one:
 * speeding, fatigue, long stops outside stop areas, and leaving planned routes. It uploads every
 * fix and selected alarms to a server, sends local broadcasts, and speaks alerts through
 * VoiceManager. onCreate starts loading routes, then builds config, state, the LocationProcessor
 * and the inner AlarmManager, holds a partial wake lock, prepares the location client and enters
 * the foreground. The client only starts when onStartCommand receives an intent carrying extras.
 * Each accepted fix then goes through LocationProcessor.processLocation, and every alarm goes
 * through AlarmManager.sendAlarm, which lets at most one alarm of any type through per 30 seconds.
 */
package cn.com.evronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import cn.com.evronia.baidudb.WhpHttpRequest;
import cn.com.evronia.config.MonitorState;
import cn.com.evronia.config.ServiceConfig;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.LngLonUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivingMonitorService extends Service {
    private static final String TAG = "DrivingMonitorService";

    // 配置常量
    public static final String ALARM_TYPE_OFFLINE = "OFFLINE";
    /**
     * These strings serve as the alarm type in broadcasts, the switch key that picks the spoken
     * text in playVoiceAlert, and the key that picks the upload URL in uploadAlarm; only
     * OVER_SPEED, FATIGUE_DRIVING and ILLEGAL_STOP have an upload URL.
     */
    public static final String ALARM_TYPE_SPEED = "OVER_SPEED";
    public static final String ALARM_TYPE_FATIGUE = "FATIGUE_DRIVING";
    public static final String ALARM_TYPE_FATIGUE_WARN = "FATIGUE_WARNING";
    public static final String ALARM_TYPE_STOP = "ILLEGAL_STOP";
    public static final String ALARM_TYPE_MIN_STOP = "ILLEGAL_MIN_STOP";
    public static final String ALARM_TYPE_ROUTE = "OFF_ROUTE";

    // 核心组件
    private final IBinder binder = new MonitorBinder();
    /**
     * Created in initializeService before initializeLocation, which reads updateInterval from it;
     * the bearer token, babh and vehicle data that the uploads use are read from it at send time.
     */
    private ServiceConfig config;
    private MonitorState state;
    private AlarmManager alarmManager;
    private LocationProcessor locationProcessor;
    private PowerManager.WakeLock wakeLock;
    private LocationClient mLocationClient;
    private BDLocationListener locationListener;
    private BoundaryManager routeManager;
    /**
     * Time of the last speed evaluation; isItSpeeding compares the current time against it through
     * DateUtils.judgeTimeDiffBySecond with 5 before calling speedCheck again.
     */
    private Date judgeDate;
    /**
     * Stays null until the first over-limit sample; after that, speedCheck only evaluates a sample
     * when DateUtils.judgeTimeDiff(now, speedDate, 1) passes, and it refreshes this time on every
     * evaluated sample.
     */
    private Date speedDate;
    /**
     * Counts over-limit samples; isSpeeded increments it, and speedCheck resets it to zero on an
     * under-limit evaluated sample or once it reaches 3 and an alarm is attempted.
     */
    private int speedCount = 0;
    /**
     * Receives the route flag ("0" on route, "1" off route) of the sample that triggered the last
     * speed alarm.
     */
    private String isHigh;
    private Context context;

    /**
     * onBind returns this binder, so a client bound in the same process can call updateConfig,
     * resetFatigueDriving or playVoiceAlert directly on the service.
     */
    public class MonitorBinder extends Binder {
        public DrivingMonitorService getService() {
            return DrivingMonitorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        // 在服务初始化时自动加载路线数据
        routeManager = BoundaryManager.getInstance(context);
        // The fetch is started before initializeService, and both callbacks only log; the route
        // checks in checkSpeed and checkRouteDeviation later use this same BoundaryManager
        // instance.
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
        initializeService();
    }

    private void initializeService() {
        // The order matters: config must exist before initializeLocation reads updateInterval, and
        // alarmManager must exist before the first fix can reach sendAlarm.
        config = new ServiceConfig();
        state = new MonitorState();
        locationProcessor = new LocationProcessor();
        alarmManager = new AlarmManager(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DrivingMonitor:WakeLock"
        );
        // Acquired with no timeout so that the CPU keeps running for location callbacks; cleanup
        // is the only place it is released.
        wakeLock.acquire();

        initializeLocation();
        startForegroundService();
    }

    private void initializeLocation() {
        try {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            // The scan span comes from config; updateConfig applies it again when new settings
            // arrive while the client is running.
            option.setScanSpan(config.updateInterval);
            option.setIsNeedAddress(true);
            option.setNeedDeviceDirect(true);
            option.setLocationNotify(true);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationDescribe(true);

            locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Only GPS and network fixes are processed; null fixes and any other location
                    // type code are dropped without notice.
                    if (location != null &&
                            (location.getLocType() == BDLocation.TypeGpsLocation ||
                                    location.getLocType() == BDLocation.TypeNetWorkLocation)) {
                        locationProcessor.processLocation(location);
                    }
                }
            };

            // The client is registered here but not started; startMonitoring starts it on the
            // first start command that carries extras.
            mLocationClient = new LocationClient(getApplicationContext());
            mLocationClient.setLocOption(option);
            mLocationClient.registerLocationListener(locationListener);
        } catch (Exception e) {
            // If setup throws, mLocationClient can stay null, which is why startMonitoring and
            // cleanup both check it for null.
            Log.e(TAG, "Failed to initialize location client", e);
            sendErrorBroadcast("LOCATION_INIT_FAILED", e.getMessage());
        }
    }

    private void startForegroundService() {
        // On API levels below 26 this does nothing, so the service is never promoted to the
        // foreground there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "driving_monitor";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "驾驶监控服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("用于保持驾驶监控服务的运行");

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            Intent notificationIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getService(
                    this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
            );

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("驾驶监控")
                    .setContentText("监控服务运行中")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentIntent(pendingIntent)
                    .build();

            // Notification id 1 is removed again by stopForeground(true) in cleanup.
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP_SERVICE and RESET_FATIGUE are checked before extras, so an intent with one of those
        // actions never updates the config or starts monitoring. START_STICKY can restart the
        // service with a null intent, and in that case the location client is not started.
        if (intent != null) {
            if ("STOP_SERVICE".equals(intent.getAction())) {
                stopSelf();
            } else if ("RESET_FATIGUE".equals(intent.getAction())) {
                resetFatigueDriving();
            } else if (intent.getExtras() != null) {
                updateConfig(intent.getExtras());
                startMonitoring();
            }
        }
        return START_STICKY;
    }

    private void startMonitoring() {
        // The isStarted check makes repeated start commands only refresh the config;
        // MONITORING_STARTED is broadcast just once per start of the client.
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            mLocationClient.start();
            state.setMonitoring(true);
            sendStatusBroadcast("MONITORING_STARTED", null);
        }
    }

    /**
     * Merges the bundle into config, reapplies the scan interval to a running client, and always
     * broadcasts the resulting config as JSON, even when the client is stopped.
     */
    public void updateConfig(Bundle newConfig) {
        config.updateFromBundle(newConfig);
        if (mLocationClient != null && mLocationClient.isStarted()) {
            LocationClientOption option = mLocationClient.getLocOption();
            option.setScanSpan(config.updateInterval);
            mLocationClient.setLocOption(option);
        }
        sendStatusBroadcast("CONFIG_UPDATED", config.toJsonString());
    }

    public Boolean isWhpLoad(LatLng currentLatLng){
        // The one-element array lets the anonymous callback write the result. The method returns
        // true only if checkLocationOnRoutes calls onResult with isOnRoute set before it returns
        // to this method.
        boolean[] flag = {false};
        routeManager.checkLocationOnRoutes(currentLatLng,new BoundaryManager.LocationCheckCallback() {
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

    /**
     * Called for every processed fix. It converts the BD09 coordinates with LngLonUtil, takes
     * index 0 as latitude and index 1 as longitude, sends numbers as strings, and posts the JSON
     * to the saveGps endpoint with a local time stamp.
     */
    private void saveGpsInfo(BDLocation location){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(new Date());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bah",config.getBabh());
            jsonObject.put("cph",config.getVehicleNo());
            jsonObject.put("longitude",LngLonUtil.bd09_To_gps84(location.getLatitude(), location.getLongitude())[1] +"");
            jsonObject.put("latitude", LngLonUtil.bd09_To_gps84(location.getLatitude(), location.getLongitude())[0] +"");
            jsonObject.put("speed",location.getSpeed()+"");
            jsonObject.put("direction",location.getDirection()+"");
            jsonObject.put("sj",dateStr);
            jsonObject.put("sfz",config.getSfzh());
            jsonObject.put("address",location.getStreet());
            WhpHttpRequest.postJsonData(this,cn.com.quamevia.util.Constants.SERVER + "/api/saveGps",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the fix history and the previous-fix state that the checks need; the location listener
     * is its only caller.
     */
    private class LocationProcessor {
        /**
         * Assigned only after all checks have run, so checkIllegalStop and updateDrivingStats
         * always compare the current fix with the one before it.
         */
        private BDLocation lastLocation;
        private Date lastLocationTime; // 最后一次行驶中（或首次）定位的时间，停车时长由此算起
        private boolean stopWarned; // 本次停车已做过停车提示
        private DrivingStartInfo drivingStartInfo;
        /**
         * At most 100 fixes are kept; at a 3000 ms scan span, for example, that covers about five
         * minutes, so the four-hour window in checkFatigueDriving can only hold what is still in
         * this list.
         */
        private static final int MAX_HISTORY_SIZE = 100;
        private List<CustomLocation> locationHistory = new ArrayList<>();

        /**
         * The steps must stay in this order. The history is updated first so that
         * checkFatigueDriving sees the current fix and locationHistory.get(0) is never empty.
         * lastLocation is set last so that the checks see the previous fix. Any exception is
         * logged and broadcast, so one bad fix does not stop later ones.
         */
        void processLocation(BDLocation location) {
            try {
                // 更新状态
                state.setCurrentLocation(location);
                state.setLastUpdateTime(new Date());

                // 更新位置历史记录
                updateLocationHistory(location);

                // 处理不同的监控逻辑
                handleLocationUpdate(location);

                // 发送位置更新广播
                sendLocationBroadcast(location);

                lastLocation = location;
                if (lastLocationTime == null) {
                    // Set only on the first fix; after that, checkIllegalStop moves it forward
                    // whenever the vehicle is moving.
                    lastLocationTime = new Date();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing location", e);
                sendErrorBroadcast("LOCATION_PROCESS_ERROR", e.getMessage());
            }
        }

        /**
         * Runs speed, fatigue, stop and route checks, then uploads the GPS point and adds the
         * distance to the driving stats; the route-based checks act in callbacks, possibly after
         * this method returns.
         */
        private void handleLocationUpdate(BDLocation location) {
            // 检查超速
            checkSpeed(location);
            // 检查疲劳驾驶
            checkFatigueDriving();
            // 检查停车异常
            checkIllegalStop(location);
            // 检查路线偏离
            checkRouteDeviation(location);

            saveGpsInfo(location);

            // 更新驾驶记录
            updateDrivingStats(location);
        }

        private void checkSpeed(BDLocation location) {
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The route result becomes the flag passed to isItSpeeding: "0" when on a route, where
            // a higher limit applies, and "1" when off route.
            routeManager.checkLocationOnRoutes(currentLatLng, new BoundaryManager.LocationCheckCallback() {
                @Override
                public void onResult(boolean isOnRoute, BoundaryManager.Route route) {
                    if (isOnRoute) {
                        // 在路线上的处理逻辑
                        isItSpeeding((int) location.getSpeed(), "0", location);
                    } else {
                        // 不在路线上的处理逻辑
                        isItSpeeding((int) location.getSpeed(), "1", location);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("Location", "检查位置失败: " + error);
                }
            });
        }

        // 速度记录
        public void isItSpeeding(int speed, String flag, BDLocation location) {
            if (judgeDate == null) {
                speedCheck(speed, flag, location);
                judgeDate = new Date();
            }else{
                if (DateUtils.judgeTimeDiffBySecond(new Date(), judgeDate,5)) {
                    speedCheck(speed, flag, location);
                    judgeDate = new Date();
                }
            }

        }

        /**
         * Trace: a first over-limit sample sets speedCount to 1 and starts speedDate. Later
         * samples are ignored until the one-unit time check passes. The next evaluated over-limit
         * samples raise the count to 2 and then 3, and at 3 the alarm is attempted and the count
         * returns to 0. An under-limit evaluated sample clears the count. The count is reset even
         * if sendAlarm drops the alarm because of its 30-second throttle.
         */
        public void speedCheck(int carSpeed, String flag, BDLocation location) {
            if (speedDate == null) {
                if (isSpeeded(carSpeed, flag)) {
                    speedDate = new Date();
                }
            }else{
                if (DateUtils.judgeTimeDiff(new Date(), speedDate, 1)){
                    speedDate = new Date();
                    if (isSpeeded(carSpeed, flag)){
                        if (speedCount >= 3){
                            speedCount = 0;
                            isHigh = flag;
                            try  {
                                alarmManager.sendAlarm(
                                        ALARM_TYPE_SPEED,
                                        location,
                                        new JSONObject()
                                                .put("speed", carSpeed)
                                                .put("limit", carSpeed)
                                                .put("level", "严重超速")
                                                .toString()
                                );
                            } catch (JSONException e) {
                                Log.e(TAG, "Error creating speed alarm JSON", e);
                            }
                        }
                    }else{
                        speedCount = 0;
                    }
                }
            }
        }

        // 路线上限速80，路线外限速60
        private boolean isSpeeded(int carSpeed, String dllx) {
            // Traces: a speed of 0 always returns false; 70 on route ("0") fails the 80 check and
            // returns false; 70 off route ("1") returns true; 85 on route returns true. A true
            // result also increments speedCount as a side effect.
            boolean outLimit = carSpeed == 0 ? false : carSpeed > 60 && (dllx.equals("0") ? carSpeed > 80 : true);
            if (outLimit) {
                speedCount++;
            }
            return outLimit;
        }

        /**
         * drivingMinutes is counted from the drive start time in config, not from the history. The
         * history is only used to decide whether the vehicle is currently treated as driving.
         */
        private void checkFatigueDriving() {
            Date now = new Date();
            long drivingMinutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() -
                    config.getDriveStartTime().getTime());

            // 获取当前时间戳
            long currentTimestamp = System.currentTimeMillis();

            // 定义四小时的毫秒数
            long fourHoursInMillis = TimeUnit.HOURS.toMillis(4);

            // 获取最近四小时的快照
            boolean isStopped = false;
            long stopMillis = 0;

            // For each fix from the last four hours, a zero speed adds the time until the next fix
            // (or until now, for the newest fix) to stopMillis, and any non-zero speed restarts
            // the sum. Example: zero-speed fixes at minutes 5, 10, 15 and 20 add 5 each, reaching
            // 20 at the minute-20 fix, so isStopped becomes true. Because the loop then breaks,
            // one such stop anywhere in the window marks the vehicle as not driving.
            for (int i = 0; i < locationHistory.size(); i++) {
                CustomLocation customLocation = locationHistory.get(i);
                long locationTimestamp = customLocation.getTimestamp();
                BDLocation bdLocation = customLocation.getBdLocation();
                long timeDifference = currentTimestamp - locationTimestamp;

                if (timeDifference <= fourHoursInMillis) {
                    // 获取速度
                    float speed = bdLocation.getSpeed();
                    if (speed == 0) {
                        // 累加从该位置到下一个位置（最后一个则到现在）的停车时长
                        long nextTimestamp = i + 1 < locationHistory.size() ? locationHistory.get(i + 1).getTimestamp() : currentTimestamp;
                        stopMillis += nextTimestamp - locationTimestamp;
                    } else {
                        stopMillis = 0;
                    }

                    // 如果停车时间达到20分钟
                    if (TimeUnit.MILLISECONDS.toMinutes(stopMillis) >= 20) {
                        isStopped = true;
                        break;
                    }
                }
            }

            // 检查是否正在驾驶
            boolean isDriving = !isStopped;

            // 在正式开始驾驶时捕获速度等信息
            if (isDriving && drivingStartInfo == null) {
                // 捕获当前快照中的第一个位置信息
                BDLocation startLocation = locationHistory.get(0).getBdLocation();
                if (startLocation != null) {
                    drivingStartInfo = new DrivingStartInfo(currentTimestamp - fourHoursInMillis, startLocation.getSpeed(),
                            new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
                }
            }

            // canSendAlarm is checked before sending, so the fatigue flag is not set when the
            // throttle would drop the alarm, and the alarm is retried on a later fix. The flag
            // stays set until resetFatigueDriving clears it.
            try {
                // 仅在未触发疲劳驾驶警报时进行检查
                if (!state.isFatigueAlarmed()) {
                    // 检查是否超过疲劳驾驶时间并且在行驶中（报警间隔未到时留待下次定位再发）
                    if (drivingMinutes >= config.getFatigueAlarmMinutes() && isDriving && alarmManager.canSendAlarm()) {
                        // 触发疲劳驾驶警报
                        alarmManager.sendAlarm(
                                ALARM_TYPE_FATIGUE,
                                state.getCurrentLocation(),
                                new JSONObject()
                                        .put("drivingTime", drivingMinutes)
                                        .put("limitTime", config.getFatigueAlarmMinutes())
                                        .put("startTime", drivingStartInfo != null ? drivingStartInfo.startTime : null)
                                        .put("speed", drivingStartInfo != null ? drivingStartInfo.speed : null)
                                        .put("latLng", drivingStartInfo != null ? drivingStartInfo.latLng : null)
                                        .toString()
                        );

                        // 更新触发标志
                        state.setFatigueAlarmed(true);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error creating fatigue alarm JSON", e);
            }
        }

        /**
         * Snapshot placed into the fatigue alarm payload; uploadAlarm later reads its latLng back
         * out of the JSON as a string and splits it into coordinates.
         */
        private class DrivingStartInfo {
            long startTime;
            float speed;
            LatLng latLng;

            DrivingStartInfo(long startTime, float speed, LatLng latLng) {
                this.startTime = startTime;
                this.speed = speed;
                this.latLng = latLng;
            }
        }

        /**
         * A fix counts as stopped when it moved less than the configured threshold from the
         * previous fix and its speed is below 0.5. The stop duration is measured from
         * lastLocationTime, which any moving fix resets.
         */
        private void checkIllegalStop(BDLocation location) {
            if (lastLocation == null) return;

            LatLng lastLatLng = new LatLng(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude()
            );
            LatLng currentLatLng = new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );

            // 计算移动距离
            double distance = DistanceUtil.getDistance(lastLatLng, currentLatLng);

            if (distance < config.getStopThresholdMeters() &&
                    location.getSpeed() < 0.5) {
                long stopTime = new Date().getTime() - lastLocationTime.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(stopTime);
                // 停车达到设定分钟数时进行语音提示（每次停车一次）
                if (minutes == config.getStopMinutes() && !stopWarned) {
                    stopWarned = true;
                    try {
                        // 检查停车区域
                        StopAreaManager.getInstance(DrivingMonitorService.this).checkStopArea(
                                currentLatLng,
                                new StopAreaManager.StopAreaCallback() {
                                    @Override
                                    public void onSuccess(boolean inStopArea) {
                                        if (!inStopArea && config.isVoiceEnabled()) {
                                            playVoiceAlert(ALARM_TYPE_MIN_STOP);
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        Log.e(TAG, "Failed to check stop area: " + error);
                                        if (config.isVoiceEnabled()) {
                                            playVoiceAlert(ALARM_TYPE_MIN_STOP);
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        Log.e(TAG, "Error checking stop area", e);
                    }
                }
                // Once the stop runs past the maximum, this check repeats on every stopped fix;
                // repeats are only held back by the 30-second alarm throttle.
                if (minutes > config.getMaxStopMinutes()) {
                    checkStopArea(currentLatLng, minutes);
                }
            } else {
                lastLocationTime = new Date();
                stopWarned = false;
            }
        }

        /**
         * Raises ILLEGAL_STOP only when the position is outside every stop area; stopTime is the
         * number of stopped minutes and the address is taken from the current location in state.
         */
        private void checkStopArea(LatLng currentLatLng, long stopTime) {
            try {
                StopAreaManager.getInstance(DrivingMonitorService.this).checkStopArea(
                        currentLatLng,
                        new StopAreaManager.StopAreaCallback() {
                            @Override
                            public void onSuccess(boolean inStopArea) {
                                if (!inStopArea) {
                                    try {
                                        alarmManager.sendAlarm(
                                                ALARM_TYPE_STOP,
                                                state.getCurrentLocation(),
                                                new JSONObject()
                                                        .put("stopTime", stopTime)
                                                        .put("location", state.getCurrentLocation().getAddrStr())
                                                        .toString()
                                        );
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error creating stop alarm JSON", e);
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "Failed to check stop area: " + error);
                            }
                        }
                );
            } catch (Exception e) {
                Log.e(TAG, "Error checking stop area", e);
            }
        }

        /**
         * Does nothing unless route checking is enabled in config. OFF_ROUTE has no upload URL, so
         * sendAlarm only broadcasts and speaks it, but it still starts the 30-second window that
         * blocks every other alarm type.
         */
        private void checkRouteDeviation(BDLocation location) {
            if (!config.isRouteCheckEnabled()) return;

            LatLng currentLatLng = new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );

            try {
                BoundaryManager.getInstance(DrivingMonitorService.this).checkLocationOnRoutes(
                        currentLatLng,
                        new BoundaryManager.LocationCheckCallback() {
                            @Override
                            public void onResult(boolean isOnRoute, BoundaryManager.Route route) {
                                if (!isOnRoute) {
                                    try {
                                        alarmManager.sendAlarm(
                                                ALARM_TYPE_ROUTE,
                                                location,
                                                new JSONObject()
                                                        .put("routeId", config.getRouteId())
                                                        .put("deviation", "偏离规划路线")
                                                        .toString()
                                        );
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error creating route alarm JSON", e);
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "Failed to check route: " + error);
                            }
                        }
                );
            } catch (Exception e) {
                Log.e(TAG, "Error checking route deviation", e);
            }
        }

        /**
         * Timestamps record when the fix was received, using the device clock, not the fix's own
         * time; the oldest entry is dropped once the list exceeds 100 entries.
         */
        private void updateLocationHistory(BDLocation location) {
            long currentTimestamp = System.currentTimeMillis();
            CustomLocation customLocation = new CustomLocation(location, currentTimestamp);

            // 添加位置到历史记录
            locationHistory.add(customLocation);

            // 保持历史记录的大小
            if (locationHistory.size() > MAX_HISTORY_SIZE) {
                locationHistory.remove(0);
            }
        }

        /**
         * Passes the distance in metres between the previous and current fix, plus the current
         * speed, to state; the first fix adds nothing because there is no previous fix yet.
         */
        private void updateDrivingStats(BDLocation location) {
            if (lastLocation != null) {
                LatLng lastLatLng = new LatLng(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude()
                );
                LatLng currentLatLng = new LatLng(
                        location.getLatitude(),
                        location.getLongitude()
                );
                double distance = DistanceUtil.getDistance(lastLatLng, currentLatLng);
                state.updateDrivingStats(distance, location.getSpeed());
            }
        }

        /**
         * Searches the history for a fix whose latitude and longitude exactly equal the given
         * point, using exact double equality, and returns null when none matches.
         */
        private BDLocation getLocationByLatLng(LatLng latLng) {
            for (CustomLocation customLocation : locationHistory) {
                BDLocation location = customLocation.getBdLocation();
                if (location.getLatitude() == latLng.latitude && location.getLongitude() == latLng.longitude) {
                    return location;
                }
            }
            return null; // 如果未找到匹配的位置，则返回 null
        }
    }

    /**
     * An inner class of this service, separate from android.app.AlarmManager. One instance holds
     * lastAlarmTime, so its throttle is shared by every alarm type.
     */
    private class AlarmManager {
        private final Context context;
        private static final long MIN_ALARM_INTERVAL = 30000; // 30秒内不重复发送警报
        /**
         * Starting at the epoch means the first alarm always passes canSendAlarm.
         */
        private Date lastAlarmTime = new Date(0); // 初始化为最早时间
        private final OkHttpClient httpClient;

        AlarmManager(Context context) {
            this.context = context;
            this.httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Authorization", "Bearer " + config.getBearToken())
                                .header("Content-Type", "application/json")
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    })
                    .build();
        }

        /**
         * Example: a speed alarm at t=0 s makes a fatigue alarm at t=20 s return here silently.
         * lastAlarmTime is only updated after the broadcast, upload and voice steps have all run.
         */
        void sendAlarm(String type, BDLocation location, String info) {
            if (!canSendAlarm()) {
                return;
            }

            // 发送广播通知其他组件
            sendAlarmBroadcast(type, info);

            // 上传报警信息到服务器
            uploadAlarm(type, location, info);

            // 根据配置播放语音提示
            if (config.isVoiceEnabled()) {
                playVoiceAlert(type);
            }

            lastAlarmTime = new Date();
        }

        /**
         * Only broadcasts, with "_WARNING" added to the type; it skips the throttle, the upload
         * and the voice prompt, and does not move lastAlarmTime.
         */
        void sendWarning(String type, BDLocation location, String info) {
            sendAlarmBroadcast(type + "_WARNING", info);
        }

        private boolean canSendAlarm() {
            long timeSinceLastAlarm = new Date().getTime() - lastAlarmTime.getTime();
            // The comparison is strict, so exactly 30000 ms after the last alarm is still blocked.
            return timeSinceLastAlarm > MIN_ALARM_INTERVAL;
        }

        private void uploadAlarm(String type, BDLocation location, String info) {
            try {
                // The key "address" is put twice, so the value from getAddress() replaces the one
                // from getAddrStr().
                JSONObject body = new JSONObject()
                        .put("gpstime", getNow())
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("direction", location.getDirection())
                        .put("address", location.getAddrStr())
                        .put("babh", config.getBabh())
                        .put("address", location.getAddress())
                        .put("speed", location.getSpeed());

                // 解析并添加额外信息
                if (info != null) {
                    JSONObject infoJson = new JSONObject(info);

                    // 确保 infoJson 包含所需的键
                    if (infoJson.has("latLng") && infoJson.has("speed") && infoJson.has("startTime")) {
                        // 提取 latLng 信息
                        String latLngString = infoJson.getString("latLng");
                        // 解析 latitude 和 longitude
                        String[] latLngParts = latLngString.split(", ");
                        // Splits the latLng text on ", " and takes the text after ": " in each
                        // part as latitude and longitude; if the text has a different shape, the
                        // exception reaches the outer catch and nothing is uploaded.
                        double latitude = Double.parseDouble(latLngParts[0].split(": ")[1]);
                        double longitude = Double.parseDouble(latLngParts[1].split(": ")[1]);

                        // 创建 LatLng 对象
                        LatLng latLng = new LatLng(latitude, longitude);

                        // 提取其他信息
                        body.put("speed_sta", infoJson.get("speed"));
                        body.put("gpstime_sta", infoJson.get("startTime"));
                        body.put("longitude_sta", latLng.longitude);
                        body.put("latitude_sta", latLng.latitude);
                    } else {
                        Log.e(TAG, "Missing keys in info JSON: " + infoJson.toString());
                    }
                }

                // 根据类型选择上传地址
                String url;
                switch (type) {
                    case ALARM_TYPE_FATIGUE:
                        url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertPljsyj";
                        break;
                    case ALARM_TYPE_STOP:
                        url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertWtyj";
                        break;
                    case ALARM_TYPE_SPEED:
                        url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/insertCsyj";
                        break;
                    // OFF_ROUTE and any other type end here with a log message, so they are never
                    // uploaded.
                    default:
                        Log.e(TAG, "Unknown alarm type: " + type);
                        return;
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(
                                MediaType.parse("application/json"),
                                body.toString()
                        ))
                        .build();

                // The upload is asynchronous and its result is only logged; a failed upload is not
                // retried or queued.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Upload alarm failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            Log.i(TAG, "Alarm uploaded successfully: " + type);
                        } else {
                            Log.e(TAG, "Upload alarm failed with code: " + response.code());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error uploading alarm data", e);
            }
        }
    }

    public interface NetworkCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * Pairs a fix with the time it was received; checkFatigueDriving measures durations between
     * these times.
     */
    public class CustomLocation {
        private BDLocation bdLocation;
        private long timestamp;

        public CustomLocation(BDLocation bdLocation, long timestamp) {
            this.bdLocation = bdLocation;
            this.timestamp = timestamp;
        }

        public BDLocation getBdLocation() {
            return bdLocation;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public float getSpeed() {
            return bdLocation.getSpeed();
        }

        public LatLng getLatLng() {
            return new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        }
    }

    public String getNow() {
        // Formats the time in the device's default time zone; uploadAlarm uses it as the gpstime
        // field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup runs before the voice engine is released, so the MONITORING_STOPPED broadcast is
        // still sent.
        cleanup();
        VoiceManager.getInstance(this).release();

    }

    private void cleanup() {
        // Stopping and unregistering the client guards against null because initializeLocation may
        // have failed; the wake lock is only released if it is still held.
        if (mLocationClient != null) {
            mLocationClient.stop();
            mLocationClient.unRegisterLocationListener(locationListener);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopForeground(true);
        sendStatusBroadcast("MONITORING_STOPPED", null);
    }

    private void sendStatusBroadcast(String status, String data) {
        // Status, location, alarm and error broadcasts use fixed action strings, which receivers
        // must filter on exactly.
        Intent intent = new Intent("cn.com.evronia.MONITOR_STATUS");
        intent.putExtra("status", status);
        if (data != null) {
            intent.putExtra("data", data);
        }
        sendBroadcast(intent);
    }

    private void sendLocationBroadcast(BDLocation location) {
        Intent intent = new Intent("cn.com.evronia.LOCATION_UPDATE");
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("speed", location.getSpeed());
        intent.putExtra("direction", location.getDirection());
        intent.putExtra("address", location.getAddrStr());
        sendBroadcast(intent);
    }

    private void sendAlarmBroadcast(String type, String info) {
        Intent intent = new Intent("cn.com.evronia.ALARM_RECEIVED");
        intent.putExtra("type", type);
        intent.putExtra("info", info);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String error, String details) {
        Intent intent = new Intent("cn.com.evronia.MONITOR_ERROR");
        intent.putExtra("error", error);
        intent.putExtra("details", details);
        sendBroadcast(intent);
    }

    public void playVoiceAlert(String warningType) {
        // sendAlarm and the stop prompts already check this setting, but this check also covers
        // callers that come through the binder.
        if (!config.isVoiceEnabled()) {
            return; // 如果语音提示未启用，直接返回
        }

        String message;
        // The hours and minutes in these messages are fixed text and do not follow the configured
        // limits; an unknown type is spoken as its own string.
        switch (warningType) {
            case ALARM_TYPE_SPEED:
                message = "您已超速，请注意控制车速";
                break;
            case ALARM_TYPE_FATIGUE:
                message = "您已连续驾驶超过4小时，请注意休息";
                break;
            case ALARM_TYPE_FATIGUE_WARN:
                message = "您已连续驾驶接近4小时，请注意适时休息";
                break;
            case ALARM_TYPE_OFFLINE:
                message = "设备已离线，请检查网络连接";
                break;
            case ALARM_TYPE_MIN_STOP:
                message = "您已在非停车区域停车超过5分钟，请及时驶离";
                break;
            case ALARM_TYPE_STOP:
                message = "您已在非停车区域停车超过15分钟，请及时驶离";
                break;
            case ALARM_TYPE_ROUTE:
                message = "您已偏离规划路线，请及时返回指定路线";
                break;
            // 其他内容直接播报
            default:
                message = warningType;
                break;
        }

        try {
            VoiceManager.getInstance(this).playTTS(message);
        } catch (Exception e) {
            Log.e(TAG, "Error playing voice alert", e);
        }
    }

    /**
     * Restarts the fatigue timer at zero minutes and re-arms both fatigue flags, so a new fatigue
     * alarm can fire after another full limit; reached through the RESET_FATIGUE action or through
     * the binder.
     */
    public void resetFatigueDriving() {
        // 重置驾驶时间
        config.setDriveStartTime(new Date());
        // 更新状态
        state.setFatigueWarned(false);
        state.setFatigueAlarmed(false);
        // 发送广播通知
        sendStatusBroadcast("FATIGUE_RESET", null);
    }
}
