package cn.com.quamevia.util;

import cn.com.quamevia.R;

import com.amap.api.maps.model.LatLng;

/**
 * 全局常量：服务地址、颜色、请求码、令牌
 */
public class Constants {
    /** 业务服务器地址 */
    public static String SERVER = "https://203.0.113.10:8888";
    /** 车牌识别（OCR）服务地址 */
    public static String OCR_SERVER = "https://aip.baidubce.com";

    /** 接口令牌（FingerCheckPlugin.saveToken 写入） */
    public static String bearToken = "";
    /** 刷新令牌 */
    public static String rBearToken = "";

    /** 极光推送别名的序号 */
    public static int sequence = 1;
    /** 选择地点、拍照的请求码 */
    public static int SGREQUEST = 188;

    /** 东营市中心 */
    public static LatLng DONGYING = new LatLng(37.434, 118.675);

    /** 围栏边线 */
    public static int STROKE_COLOR = 0xB43F91FC;
    /** 围栏填充 */
    public static int FILL_COLOR = 0x403F91FC;
    /** 东营市区域填充 */
    public static int DY_FILL_COLOR = 0x143F91FC;
    /** 规划路线、宽带线路、轨迹 */
    public static int DRAW_LINE_COLOR = 0xFF1E90FF;
    /** 危化品线路 */
    public static int DRAW_LINES_COLOR = 0xFF00A650;
    /** 通行证线路 */
    public static int DRAW_JXQLINES_COLOR = 0xFFFF8C00;
    /** 禁行区边线 */
    public static int DY_JXQ_COLOR = 0xFFE53935;

    /** 途经点图标 0-15 */
    public static int[] WAY_POINTS_MARKER = {
            R.drawable.way_point_0, R.drawable.way_point_1, R.drawable.way_point_2, R.drawable.way_point_3,
            R.drawable.way_point_4, R.drawable.way_point_5, R.drawable.way_point_6, R.drawable.way_point_7,
            R.drawable.way_point_8, R.drawable.way_point_9, R.drawable.way_point_10, R.drawable.way_point_11,
            R.drawable.way_point_12, R.drawable.way_point_13, R.drawable.way_point_14, R.drawable.way_point_15};
}
