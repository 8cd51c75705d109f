// Stand-in for AMap's com.amap.api.services.core.AMapException (also carries the success code 1000 of a search result).
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_CLIENT_INVALID_PARAMETER = 1901;
    public static final int CODE_AMAP_CLIENT_UNKNOWN_ERROR = 1900;

    private final int errorCode;

    /**
     * Every message gets code 1900 in this stub, while AMap's AMapException works the code out
     * from the message text.
     */
    public AMapException(String message) {
        this(message, CODE_AMAP_CLIENT_UNKNOWN_ERROR);
    }

    public AMapException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
