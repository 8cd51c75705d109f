package cn.com.quamevia.push;

import android.os.Environment;
import android.util.Log;

import cn.com.quamevia.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * 日志打到 logcat 并追加写入公共 Documents 目录下的 whpys/whp.log；写入失败只打 logcat
 */
public class Logger {
    private static final String TAG = "Logger";

    public static synchronized void writeLogToFile(String msg) {
        Log.i(TAG, "" + msg);
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "whpys");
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
