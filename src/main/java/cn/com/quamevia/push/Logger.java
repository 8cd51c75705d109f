package cn.com.quamevia.push;

import android.content.Context;
import android.util.Log;

import cn.com.quamevia.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * 日志追加写入应用 files 目录下的 log/whp.log；写入失败只打 logcat
 */
public class Logger {
    private static final String TAG = "Logger";

    public static synchronized void writeLogToFile(String msg) {
        Log.i(TAG, "" + msg);
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                return;
            }
            File dir = new File(app.getFilesDir(), "log");
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            FileOutputStream out = new FileOutputStream(new File(dir, "whp.log"), true);
            out.write((DateUtils.getDateStr(new Date(), "") + " " + msg + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Throwable e) {
            Log.e(TAG, "write log failed", e);
        }
    }
}
