package cn.com.evronia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.evronia.activity.DemoGuideActivity;
import cn.com.evronia.util.Constants;

/**
 * Navigation settings store and the way into the guide screen.
 */
public class BNDemoUtils {
    private static final String PREFS_NAME = "bn_demo";
    // Baidu TTS credentials: the app is configured with none, so the SDK's default voice is used
    private static final String TTS_APP_ID = "";
    private static final String TTS_APP_KEY = "";
    private static final String TTS_SECRET_KEY = "";
    private static final String TTS_AUTH_SN = "";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getTTSAppID() {
        return TTS_APP_ID;
    }

    public static String getTTSAppKey() {
        return TTS_APP_KEY;
    }

    public static String getTTSsecretKey() {
        return TTS_SECRET_KEY;
    }

    public static String getAuth() {
        return TTS_AUTH_SN;
    }

    // 真实导航
    public static void gotoNavi(Activity activity) {
        gotoGuide(activity, 2);
    }

    // 模拟导航
    public static void gotoAnalog(Activity activity) {
        gotoGuide(activity, 4);
    }

    // 外部GPS导航
    public static void gotoExtGps(Activity activity) {
        gotoGuide(activity, 8);
    }

    // 自定义诱导页
    public static void gotoCustomGuide(Activity activity) {
        gotoGuide(activity, 16);
    }

    private static void gotoGuide(Activity activity, int pageType) {
        Intent intent = new Intent(activity, DemoGuideActivity.class);
        intent.putExtra("pageType", pageType);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_DEMO_GUIDE);
    }
}
