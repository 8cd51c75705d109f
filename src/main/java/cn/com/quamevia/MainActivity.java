/*
 * Main screen that hosts the web app. It loads the inherited launchUrl into the inherited web
 * view, keeps the screen on, fixes text zoom at 100 percent, and asks the server for the current
 * Android version. When the server's version string differs from the installed versionName, the
 * callback posts message 0 through the shared WhpHandler, whose listener is this activity.
 * handleMsg then shows a dialog that cannot be dismissed and that starts the APK download through
 * UpdateManager.
 */
package cn.com.quamevia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.WhpHandler;

import okhttp3.Request;

public class MainActivity extends CheckPermissionsActivity implements WhpHandler.HandleMsgListener {
    private WhpHandler whpHandler;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for as long as this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        super.loadUrl(launchUrl);

        whpHandler = WhpHandler.getInstance();
        // The listener is registered before checkUpdate so the reply message has a receiver. The
        // handler is a shared instance, so a later registration elsewhere would replace this one.
        whpHandler.setHandleMsgListener(this);
        checkUpdate();

        WebSettings webSettings = ((WebView) appView.getEngine().getView()).getSettings();
        // A zoom of 100 keeps page text at its own size whatever the system font scale is.
        webSettings.setTextZoom(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WhpApplication whpApplication = (WhpApplication) getApplication();
        // The navigation instance is owned by the application and used by other screens and the
        // location service. It is released only when this main screen is destroyed.
        whpApplication.destroyMapNavi();
    }

    private String getLocalVersion() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    /**
     * 判断是否服务器版本不一致
     *
     * @param serverVersionName
     * @return boolean
     */
    public boolean isLastedVersion(String serverVersionName) {
        boolean isNew = false;
        if (serverVersionName == null || serverVersionName.equals("")) {
            return false;
        }
        // Any difference counts, not just a higher server version: local "2.1" against server
        // "2.0" also returns true. A null or empty reply means no update.
        isNew = !(getLocalVersion().equals(serverVersionName));
        return isNew;
    }

    /**
     * 检查是否更新
     *
     */
    private void checkUpdate() {
        // 从服务器取得版本号
        OkHTTPManger.getInstance().getAsynRequireJson(cn.com.quamevia.util.Constants.SERVER + "/app/version.jsp?type=android",
                new WhpDataCallBack(context) {
                    @Override
                    public void requestSuccess(String result) {
                        try {
                            // The whole response body is taken as the version string.
                            if (isLastedVersion(result)) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                // Sent through the handler so the dialog is built in handleMsg
                                // rather than inside the network callback.
                                whpHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestFailure(Request request, Exception e) {

                    }
                });
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == 0) {
            // 显示版本更新对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("更新提示");
            builder.setMessage("发现新版本，请下载更新！");
            // Combined with setCanceledOnTouchOutside(false), only the confirm button closes the
            // dialog, and it always starts the download.
            builder.setCancelable(false);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UpdateManager updateManager = new UpdateManager(MainActivity.this,
                                    cn.com.quamevia.util.Constants.SERVER + "/app/whpys.apk");
                            updateManager.showDownloadDialog();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Left empty, so the back key never closes the main screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void reloadPage() {
    }
}
