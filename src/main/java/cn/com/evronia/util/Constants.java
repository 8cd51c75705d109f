package cn.com.evronia.util;

/**
 * 百度导航页面和服务共用的值
 */
public class Constants {
    // 接口令牌；登录、诱导页和监控配置时设置
    public static String baerToken = "";
    // 诱导页（DemoGuideActivity）的请求码；BaiduDhPlugin 判断 1001
    public static final int REQUEST_CODE_DEMO_GUIDE = 1001;
    // 偏航距离（米），与 ServiceConfig 的 maxRouteDeviationMeters 相同
    public static int WARN_DISTANCE = 100;
}
