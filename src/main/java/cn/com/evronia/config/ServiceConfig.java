/*
 * Holds the monitor's configuration with built-in defaults: update interval, three speed limits,
 * fatigue thresholds, stop detection, route checking, voice output and identity strings for the
 * vehicle and driver. updateFromBundle overwrites only the keys present in the given Bundle and
 * leaves every other field as it was. toJsonString writes most fields back out as JSON.
 * getSpeedLimit picks a limit from the location's reported speed, not from its position. The
 * beartoken key also copies its value into the static Constants.baerToken, so that value reaches
 * code outside this instance.
 */
package cn.com.evronia.config;

import android.os.Bundle;

import cn.com.evronia.util.Constants;

import com.baidu.location.BDLocation;

import java.util.Date;

import org.json.JSONObject;

/**
 * 服务配置管理类
 */
public class ServiceConfig {
    
    // 监控参数
    public int updateInterval = 3000;        // 数据更新间隔（毫秒）
    /**
     * Read from the Bundle and written to JSON, but getSpeedLimit never returns it.
     */
    private float defaultSpeedLimit = 80;    // 默认限速（公里/小时）
    private float highwaySpeedLimit = 120;   // 高速公路限速
    private float urbanSpeedLimit = 60;      // 城市道路限速
    private boolean fatigueCheckEnabled = true; // 疲劳驾驶检测
    /**
     * Set when the object is constructed; setDriveStartTime replaces it.
     */
    private Date driveStartTime = new Date(); // 驾驶开始时间
    /**
     * 240 minutes is 4 hours of driving before the warning threshold.
     */
    private int fatigueWarnMinutes = 240;    // 疲劳驾驶预警时间（分钟）
    /**
     * 300 minutes is 5 hours, one hour past the warning threshold by default.
     */
    private int fatigueAlarmMinutes = 300;   // 疲劳驾驶强制休息时间（分钟）
    private int maxStopMinutes = 10;         // 最大停留时间警告（分钟）
    /**
     * Fixed at 5: updateFromBundle never sets it and toJsonString does not write it.
     */
    private int stopMinutes = 5;             // 停留时间（分钟）
    private float stopThresholdMeters = 50;  // 停留判定阈值（米）
    
    // 路线管理
    private boolean routeCheckEnabled = false;
    private String routeId = "";
    private float maxRouteDeviationMeters = 100; // 最大路线偏离距离（米）
    private boolean voiceEnabled = true; // 是否启用语音播报
    /**
     * Like babh and sfzh, this stays null until a Bundle supplies it.
     */
    private String vehicleNo; // 车牌号
    private String babh; // 备案编号
    private String sfzh; // 驾驶员id
    private String bearToken; // bearToken
    private String driverId;
    /**
     * 从Bundle更新配置
     */
    public void updateFromBundle(Bundle params) {
        // A null Bundle leaves every field unchanged.
        if (params == null) return;
        
        if (params.containsKey("updateInterval")) {
            // The current value is passed as the default, so a key that holds a value of another
            // type keeps the existing setting.
            updateInterval = params.getInt("updateInterval", updateInterval);
        }
        if (params.containsKey("defaultSpeedLimit")) {
            defaultSpeedLimit = params.getFloat("defaultSpeedLimit", defaultSpeedLimit);
        }
        if (params.containsKey("highwaySpeedLimit")) {
            highwaySpeedLimit = params.getFloat("highwaySpeedLimit", highwaySpeedLimit);
        }
        if (params.containsKey("urbanSpeedLimit")) {
            urbanSpeedLimit = params.getFloat("urbanSpeedLimit", urbanSpeedLimit);
        }
        if (params.containsKey("fatigueCheckEnabled")) {
            fatigueCheckEnabled = params.getBoolean("fatigueCheckEnabled", fatigueCheckEnabled);
        }
        if (params.containsKey("fatigueWarnMinutes")) {
            fatigueWarnMinutes = params.getInt("fatigueWarnMinutes", fatigueWarnMinutes);
        }
        if (params.containsKey("fatigueAlarmMinutes")) {
            fatigueAlarmMinutes = params.getInt("fatigueAlarmMinutes", fatigueAlarmMinutes);
        }
        if (params.containsKey("maxStopMinutes")) {
            maxStopMinutes = params.getInt("maxStopMinutes", maxStopMinutes);
        }
        if (params.containsKey("stopThresholdMeters")) {
            stopThresholdMeters = params.getFloat("stopThresholdMeters", stopThresholdMeters);
        }
        if (params.containsKey("routeCheckEnabled")) {
            routeCheckEnabled = params.getBoolean("routeCheckEnabled", routeCheckEnabled);
        }
        if (params.containsKey("routeId")) {
            routeId = params.getString("routeId", routeId);
        }
        if (params.containsKey("maxRouteDeviationMeters")) {
            maxRouteDeviationMeters = params.getFloat("maxRouteDeviationMeters", maxRouteDeviationMeters);
        }
        if (params.containsKey("voiceEnabled")) {
            voiceEnabled = params.getBoolean("voiceEnabled", voiceEnabled);
        }
        if (params.containsKey("vehicleNo")) {
            vehicleNo = params.getString("vehicleNo", vehicleNo);
        }
        if (params.containsKey("babh")) {
            babh = params.getString("babh", babh);
        }
        if (params.containsKey("sfzh")) {
            sfzh = params.getString("sfzh", sfzh);
        }
        // The key read here is lowercase beartoken, while toJsonString writes bearToken.
        if (params.containsKey("beartoken")) {
             // The chained assignment stores the same string in this instance and in the static
             // Constants field.
             Constants.baerToken = bearToken = params.getString("beartoken",bearToken);
        }
    }
    
    /**
     * 获取限速值（根据位置和速度）
     */
    public float getSpeedLimit(BDLocation location) {
        // 当前简化实现：根据速度判断
        
        float currentSpeed = location.getSpeed();
        // Above 80 the highway limit is returned; at 80 or below the urban limit is returned.
        if (currentSpeed > 80) {
            // The location is dereferenced without a check, so callers must pass a non-null fix.
            return highwaySpeedLimit; // 高速公路
        } else if (currentSpeed > 50) {
            // Both lower branches return the urban limit, so the 50 threshold does not change the
            // result; e.g. 65 and 30 both give 60 with the defaults.
            return urbanSpeedLimit;   // 城市干道
        } else {
            return urbanSpeedLimit;   // 城市一般道路
        }
    }
    
    // Getter和Setter方法
    public boolean isFatigueCheckEnabled() { return fatigueCheckEnabled; }
    public void setFatigueCheckEnabled(boolean fatigueCheckEnabled) { 
        this.fatigueCheckEnabled = fatigueCheckEnabled; 
    }
    
    public Date getDriveStartTime() { return driveStartTime; }
    public void setDriveStartTime(Date driveStartTime) { 
        this.driveStartTime = driveStartTime; 
    }
    
    public int getFatigueWarnMinutes() { return fatigueWarnMinutes; }
    public int getFatigueAlarmMinutes() { return fatigueAlarmMinutes; }
    public int getMaxStopMinutes() { return maxStopMinutes; }
    /**
     * Only a getter exists, so the value is always the default of 5.
     */
    public int getStopMinutes() { return stopMinutes; }
    public float getStopThresholdMeters() { return stopThresholdMeters; }
    public boolean isRouteCheckEnabled() { return routeCheckEnabled; }
    public String getRouteId() { return routeId; }
    public float getMaxRouteDeviationMeters() { return maxRouteDeviationMeters; }
    public boolean isVoiceEnabled() { return voiceEnabled; }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public String getBabh() {
        return babh;
    }

    public String getSfzh() {
        return sfzh;
    }

    public String getBearToken() {
        return bearToken;
    }
    /**
     * 转换为JSON字符串
     */
    public String toJsonString() {
        // Leaves out stopMinutes, driveStartTime and driverId, so the output cannot restore every
        // field.
        try {
            JSONObject json = new JSONObject();
            json.put("updateInterval", updateInterval);
            json.put("defaultSpeedLimit", defaultSpeedLimit);
            json.put("highwaySpeedLimit", highwaySpeedLimit);
            json.put("urbanSpeedLimit", urbanSpeedLimit);
            json.put("fatigueCheckEnabled", fatigueCheckEnabled);
            json.put("fatigueWarnMinutes", fatigueWarnMinutes);
            json.put("fatigueAlarmMinutes", fatigueAlarmMinutes);
            json.put("maxStopMinutes", maxStopMinutes);
            json.put("stopThresholdMeters", stopThresholdMeters);
            json.put("routeCheckEnabled", routeCheckEnabled);
            json.put("routeId", routeId);
            json.put("maxRouteDeviationMeters", maxRouteDeviationMeters);
            json.put("voiceEnabled", voiceEnabled);
            json.put("vehicleNo",vehicleNo);
            json.put("babh",babh);
            json.put("sfzh",sfzh);
            json.put("bearToken",bearToken);
            return json.toString();
        } catch (Exception e) {
            // For example, a NaN speed limit taken from the Bundle makes put fail, and the result
            // is then an empty JSON object.
            return "{}";
        }
    }
}
