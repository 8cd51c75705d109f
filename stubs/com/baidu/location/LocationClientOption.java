// Stand-in for the Baidu Location SDK's LocationClientOption: keeps the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    String coorType = "gcj02";
    boolean isNeedAddress, openGps, needDeviceDirect, locationNotify, ignoreKillProcess, isNeedLocationDescribe;
    int scanSpan;
    LocationMode locationMode = LocationMode.Hight_Accuracy;

    public void setCoorType(String coorType) { this.coorType = coorType; }
    public void setIsNeedAddress(boolean need) { isNeedAddress = need; }
    public void setOpenGps(boolean open) { openGps = open; }
    public void setScanSpan(int millis) { scanSpan = millis; }
    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setNeedDeviceDirect(boolean need) { needDeviceDirect = need; }
    public void setLocationNotify(boolean notify) { locationNotify = notify; }
    public void setIgnoreKillProcess(boolean ignore) { ignoreKillProcess = ignore; }
    public void setIsNeedLocationDescribe(boolean need) { isNeedLocationDescribe = need; }
}
