/*
 * Builds a truck route from a start, optional waypoints and an end given as intent extras, plans
 * it, and opens the guide page when planning succeeds. All nodes are parsed before planning, any
 * active cruise is stopped first, and the route result comes back through handler.
 */
package cn.com.evronia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.com.evronia.BNDemoUtils;
import cn.com.evronia.R;
import cn.com.evronia.util.Constants;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 规划货车路线 qd -> waypoints -> zd（"纬度,经度"，途经点以 "|" 分隔），导航，
 * 导航结束时返回 1200
 */
public class PolygonActivity extends FragmentActivity {
    private final List<BNRoutePlanNode> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        String waypoints = intent.getStringExtra("waypoints");
        try {
            list.add(node(intent.getStringExtra("qd")));
            if (!TextUtils.isEmpty(waypoints)) {
                // split takes a regex, so the bar is escaped. Entries without exactly two comma
                // parts are dropped silently, so "37.1,118.2|x|37.3,118.4" adds two waypoints. A
                // two-part entry with non-numeric text throws instead and ends the activity.
                for (String way : waypoints.split("\\|")) {
                    if (way.split(",").length == 2) {
                        list.add(node(way));
                    }
                }
            }
            list.add(node(intent.getStringExtra("zd")));
        } catch (RuntimeException e) {
            Toast.makeText(this, "起终点参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 判断巡航是否启动，如果启动则停止巡航
        if (BaiduNaviManagerFactory.getCruiserManager().isCruiserStarted()) {
            BaiduNaviManagerFactory.getCruiserManager().stopCruise();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("calc_route_vehicle_type", 3);
        // Set before routePlan so the via-point count applies to this plan.
        BaiduNaviManagerFactory.getCommonSettingManager().setViaPointCount(18);
        BaiduNaviManagerFactory.getRoutePlanManager().routePlan(list, 1, bundle, handler);
    }

    /**
     * Expects "latitude,longitude"; a null string or a single part throws, and callers catch it as
     * a RuntimeException.
     */
    private static BNRoutePlanNode node(String latLng) {
        String[] s = latLng.split(",");
        return new BNRoutePlanNode.Builder()
                .latitude(Double.parseDouble(s[0]))
                .longitude(Double.parseDouble(s[1]))
                .build();
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 8000) {
                BNDemoUtils.gotoNavi(PolygonActivity.this);
            } else if (message.what == 1003) {
                Toast.makeText(getApplicationContext(), "算路失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_DEMO_GUIDE) {
            // Result code 1200 is set whatever the guide page returned, telling the caller that
            // navigation ended.
            setResult(1200);
            finish();
        }
    }
}
