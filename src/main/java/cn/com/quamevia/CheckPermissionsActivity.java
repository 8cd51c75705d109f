/*
 * The first time the activity resumes, asks for whichever of the location, phone, camera and
 * version-dependent storage or notification permissions are not yet granted. If the user grants
 * every requested permission, reloadPage is called so subclasses can reload; any denial shows a
 * toast instead. When nothing is missing, no request is made and reloadPage is not called.
 */
package cn.com.quamevia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.quamevia.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

/**
 * 启动时申请应用所需的运行时权限；全部授予后调用 reloadPage()
 */
public class CheckPermissionsActivity extends CordovaActivity {
    private static final int PERMISSION_REQUEST_CODE = 9527;
    /** 只在首次显示时申请一次，拒绝后不反复弹出 */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedCheck) {
            // Cleared before requesting because the permission dialog pauses and resumes the
            // activity; otherwise onResume would ask again after each answer.
            isNeedCheck = false;
            List<String> missing = findMissingPermissions();
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    private List<String> findMissingPermissions() {
        List<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        needed.add(Manifest.permission.CALL_PHONE);
        needed.add(Manifest.permission.CAMERA);
        // Write storage is requested only up to Android 9, and notifications only from Android 13.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults array, which Android returns when the request is interrupted,
        // passes this loop and still reaches reloadPage.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.show(this, "缺少必要权限，部分功能无法使用，请在系统设置中开启");
                return;
            }
        }
        reloadPage();
    }

    /** 权限全部授予后调用，子类重新加载页面 */
    public void reloadPage() {
    }
}
