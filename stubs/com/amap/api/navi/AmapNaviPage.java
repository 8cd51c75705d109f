// Stand-in for AMap's com.amap.api.navi.AmapNaviPage: opens the stand-in AmapRouteActivity and closes it again.
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();
    AmapNaviParams params;
    INaviInfoCallback callback;
    Activity activity;

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        this.params = params;
        this.callback = callback;
        context.startActivity(new Intent(context, AmapRouteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void exitRouteActivity() {
        if (activity != null) {
            activity.finish();
        }
    }
}
