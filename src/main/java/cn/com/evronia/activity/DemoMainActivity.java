/*
 * Starts a truck navigation session from intent extras. It saves the trip identifiers to
 * "MyPrefs", starts BaiduLocationService with the trip data, sets start and end nodes on
 * BNDemoFactory, and asks the route planner for a route. The planner answers through handler,
 * which either opens the guide page or stops the service and closes; when the guide page returns,
 * the activity finishes.
 */
package cn.com.evronia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.com.evronia.BNDemoFactory;
import cn.com.evronia.BNDemoUtils;
import cn.com.evronia.BaiduLocationService;
import cn.com.evronia.R;
import cn.com.evronia.util.Constants;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度导航入口：设置货车和起终点，算路，打开诱导页
 * 并带本次行程数据启动定位服务
 */
public class DemoMainActivity extends FragmentActivity {
    private static final String[] SERVICE_KEYS = {"whplx_id", "departure", "destination", "sbrid", "sbrxm", "balx"};
    private final List<BNRoutePlanNode> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        String babh = intent.getStringExtra("babh");
        String sfz = intent.getStringExtra("sfz");
        String cph = intent.getStringExtra("cph");
        // 保存babh、车牌号和sfzh，导航页从MyPrefs读取
        getSharedPreferences("MyPrefs", MODE_PRIVATE).edit()
                .putString("babh", babh)
                .putString("cph", cph)
                .putString("sfzh", sfz)
                .apply();

        // Three extras are passed on under new names (bah, idcard, carnumber); the SERVICE_KEYS
        // extras are copied under their own names and are null when absent.
        Intent service = new Intent(this, BaiduLocationService.class);
        service.putExtra("bah", babh);
        service.putExtra("idcard", sfz);
        service.putExtra("carnumber", cph);
        for (String key : SERVICE_KEYS) {
            service.putExtra(key, intent.getStringExtra(key));
        }
        startService(service);

        BNDemoFactory factory = BNDemoFactory.getInstance();
        // latLon throws on a missing or malformed departure or destination; the location service
        // started above is then stopped again so it does not run without a route.
        try {
            factory.setStartNode(this, latLon(intent.getStringExtra("departure")));
            factory.setEndNode(this, latLon(intent.getStringExtra("destination")));
        } catch (RuntimeException e) {
            Toast.makeText(this, "起终点参数错误", Toast.LENGTH_SHORT).show();
            stopService(service);
            finish();
            return;
        }
        factory.initCarInfo();
        list.add(factory.getStartNode(this));
        list.add(factory.getEndNode(this));

        Bundle bundle = new Bundle();
        bundle.putInt("calc_route_vehicle_type", 3);
        // The planning result arrives later as a message on handler.
        BaiduNaviManagerFactory.getRoutePlanManager().routePlan(list, 1, bundle, handler);
    }

    // "名称&经度,纬度" -> "纬度,经度"，BNDemoFactory 读取的顺序
    private static String latLon(String place) {
        // Example: "Depot&118.5,37.4" gives "37.4,118.5". Without '&' the whole string is split;
        // null, fewer than two parts or non-numeric text throws a RuntimeException, which onCreate
        // catches.
        String[] lonLat = place.substring(place.indexOf('&') + 1).split(",");
        return Double.parseDouble(lonLat[1]) + "," + Double.parseDouble(lonLat[0]);
    }

    /**
     * Bound to the main looper. Message 8000 opens the guide, and 1003 shows a toast, stops the
     * location service and finishes; other codes are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 8000) {
                BNDemoUtils.gotoNavi(DemoMainActivity.this);
            } else if (message.what == 1003) {
                Toast.makeText(getApplicationContext(), "算路失败", Toast.LENGTH_SHORT).show();
                stopService(new Intent(DemoMainActivity.this, BaiduLocationService.class));
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_DEMO_GUIDE) {
            finish();
        }
    }
}
