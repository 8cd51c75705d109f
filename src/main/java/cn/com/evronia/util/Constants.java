package cn.com.evronia.util;

/**
 * Values shared by the Baidu navigation screens and services.
 */
public class Constants {
    // API token; set at sign-in, by the guide screen and by the monitor config
    public static String baerToken = "";
    // Request code of the guide screen (DemoGuideActivity); BaiduDhPlugin checks 1001
    public static final int REQUEST_CODE_DEMO_GUIDE = 1001;
    // Off-route distance in metres, the same as ServiceConfig's maxRouteDeviationMeters
    public static int WARN_DISTANCE = 100;
}
