package cn.com.quamevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import cn.com.quamevia.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 新版本下载：带进度的下载对话框，下载完成后交给系统安装
 */
public class UpdateManager {
    private static final String APK_NAME = "whpys.apk";
    private final Context mContext;
    private final String apkUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog downloadDialog;
    private ProgressBar mProgress;
    /** 用户取消下载 */
    private volatile boolean interceptFlag = false;

    public UpdateManager(Context context, String apkUrl) {
        this.mContext = context;
        this.apkUrl = apkUrl;
    }

    /** 显示下载对话框并开始下载 */
    public void showDownloadDialog() {
        mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        int pad = (int) (20 * mContext.getResources().getDisplayMetrics().density);
        mProgress.setPadding(pad, pad, pad, pad);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在下载新版本");
        builder.setView(mProgress);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        new Thread() {
            @Override
            public void run() {
                downloadApk();
            }
        }.start();
    }

    private File apkFile() {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return new File(dir, APK_NAME);
    }

    private void downloadApk() {
        final File apk = apkFile();
        HttpURLConnection conn = null;
        boolean done = false;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            byte[] buf = new byte[8192];
            int count = 0;
            int n;
            while (!interceptFlag && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                count += n;
                if (length > 0) {
                    final int progress = (int) (count * 100L / length);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setProgress(progress);
                        }
                    });
                }
            }
            out.close();
            in.close();
            done = !interceptFlag;
        } catch (Exception e) {
            done = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        final boolean success = done;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                if (success) {
                    installApk(apk);
                } else if (!interceptFlag) {
                    ToastUtil.show(mContext, "下载失败，请稍后重试");
                }
            }
        });
    }

    /** 交给系统安装；用应用声明的 FileProvider（包名.luckProvider）给出 content:// 地址 */
    private void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".luckProvider", apk);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
