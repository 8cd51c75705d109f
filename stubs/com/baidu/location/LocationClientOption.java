// Stand-in for the Baidu Location SDK's LocationClientOption: keeps the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    boolean isNeedAddress;
    int scanSpan;

    public void setCoorType(String coorType) { }
    public void setIsNeedAddress(boolean need) { isNeedAddress = need; }
    /**
     * Ignored: GPS is used here even when open is false.
     */
    public void setOpenGps(boolean open) { }
    public void setScanSpan(int millis) { scanSpan = millis; }
    public void setLocationMode(LocationMode mode) { }
    public void setNeedDeviceDirect(boolean need) { }
    public void setLocationNotify(boolean notify) { }
    public void setIgnoreKillProcess(boolean ignore) { }
    public void setIsNeedLocationDescribe(boolean need) { }
}
