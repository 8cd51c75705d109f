/*
 * Holds the live state of a driving monitor: whether monitoring is on, the latest BDLocation and
 * when it arrived, two fatigue flags, and running trip statistics. updateDrivingStats folds each
 * new sample into the total distance, a running mean speed and a maximum speed. getDrivingStats
 * and getStateJson turn that state into JSON, with getStateJson nesting the location fields and
 * the stats object. resetStats zeroes the counters and restarts the clock that the reported
 * duration is measured from.
 */
package cn.com.evronia.config;

import com.baidu.location.BDLocation;

import java.util.Date;

import org.json.JSONObject;

/**
 * 监控状态管理类
 */
public class MonitorState {
    
    // 监控状态
    private boolean isMonitoring = false;
    /**
     * Stays null until a setter assigns it, in which case getStateJson reports lastUpdate as 0.
     */
    private Date lastUpdateTime;
    private BDLocation currentLocation;
    
    // 疲劳驾驶状态
    private boolean fatigueWarned = false;
    private boolean fatigueAlarmed = false;
    
    // 里程统计
    private double totalDistance = 0;
    private double averageSpeed = 0;
    private float maxSpeed = 0;
    /**
     * Number of samples taken so far, used as the divisor of the running mean; it is zero until
     * the first update and again after resetStats.
     */
    private int speedSampleCount = 0;
    
    // 行驶时间统计
    private long lastStateUpdateTime = System.currentTimeMillis();
    
    // Getter和Setter方法
    public boolean isMonitoring() { 
        return isMonitoring; 
    }
    
    public void setMonitoring(boolean monitoring) { 
        isMonitoring = monitoring; 
    }
    
    public BDLocation getCurrentLocation() { 
        return currentLocation; 
    }
    
    public void setCurrentLocation(BDLocation currentLocation) { 
        this.currentLocation = currentLocation; 
    }
    
    public Date getLastUpdateTime() { 
        return lastUpdateTime; 
    }
    
    public void setLastUpdateTime(Date lastUpdateTime) { 
        this.lastUpdateTime = lastUpdateTime; 
    }
    
    public boolean isFatigueWarned() { 
        return fatigueWarned; 
    }
    
    public void setFatigueWarned(boolean fatigueWarned) { 
        this.fatigueWarned = fatigueWarned; 
    }
    
    public boolean isFatigueAlarmed() { 
        return fatigueAlarmed; 
    }
    
    public void setFatigueAlarmed(boolean fatigueAlarmed) { 
        this.fatigueAlarmed = fatigueAlarmed; 
    }
    
    /**
     * 更新行驶统计信息
     */
    public void updateDrivingStats(double distance, float speed) {
        totalDistance += distance;
        // Incremented before the mean is computed, so the divisor is at least 1; e.g. mean 60 over
        // 2 samples plus speed 90 gives (60*2+90)/3 = 70.
        speedSampleCount++;
        
        // 计算平均速度
        averageSpeed = (averageSpeed * (speedSampleCount - 1) + speed) / speedSampleCount;
        
        // 更新最大速度
        if (speed > maxSpeed) {
            // maxSpeed starts at 0, so zero or negative speeds never replace it.
            maxSpeed = speed;
        }
        
        // 更新状态时间
        lastStateUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * 获取行驶统计信息
     */
    public JSONObject getDrivingStats() {
        try {
            JSONObject stats = new JSONObject();
            stats.put("totalDistance", totalDistance);
            stats.put("averageSpeed", averageSpeed);
            stats.put("maxSpeed", maxSpeed);
            // Seconds since the last updateDrivingStats or resetStats call, not since the trip
            // began, truncated by integer division (2999 ms gives 2).
            stats.put("duration", (System.currentTimeMillis() - lastStateUpdateTime) / 1000);
            return stats;
        } catch (Exception e) {
            // Any failure while building the object yields an empty object instead of an
            // exception.
            return new JSONObject();
        }
    }
    
    /**
     * 重置统计信息
     */
    public void resetStats() {
        totalDistance = 0;
        averageSpeed = 0;
        maxSpeed = 0;
        speedSampleCount = 0;
        // Restarting the clock makes the reported duration begin again from 0.
        lastStateUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * 获取完整的状态JSON
     */
    public String getStateJson() {
        try {
            JSONObject state = new JSONObject();
            state.put("monitoring", isMonitoring);
            state.put("lastUpdate", lastUpdateTime != null ? lastUpdateTime.getTime() : 0);
            state.put("fatigueWarned", fatigueWarned);
            state.put("fatigueAlarmed", fatigueAlarmed);
            
            // When there is no fix yet, the location key is left out entirely.
            if (currentLocation != null) {
                JSONObject location = new JSONObject();
                location.put("latitude", currentLocation.getLatitude());
                location.put("longitude", currentLocation.getLongitude());
                location.put("speed", currentLocation.getSpeed());
                location.put("direction", currentLocation.getDirection());
                location.put("address", currentLocation.getAddrStr());
                state.put("location", location);
            }
            
            // Stats are nested as an object, not as a string.
            state.put("stats", getDrivingStats());
            
            return state.toString();
        } catch (Exception e) {
            // Any failure while serializing collapses to an empty JSON object.
            return "{}";
        }
    }
}
