// Stand-in for the Baidu Navigation SDK's IBNRouteGuideManager (the guide screen's lifecycle).
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.navisdk.adapter.struct.BNGuideConfig;

public interface IBNRouteGuideManager {
    View onCreate(Activity activity, BNGuideConfig config);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy(boolean isNaviEnd);

    void onBackPressed(boolean isExit, boolean showDialog);

    void onConfigurationChanged(Configuration newConfig);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setNaviListener(IBNaviListener listener);
}
