/*
 * Does process-wide setup once when the application starts. It starts push messaging and builds a
 * geofence around an AMap taken from a MapView that no layout shows. It configures the shared
 * navigation instance, asks WhpHttpRequest to fill two polyline lists and starts the location
 * component. Activities cast getApplication() to this class to reach the geofence, the navigator
 * and the two line lists. Font scale is forced to 1 at startup and after each configuration
 * change, so text size ignores the system setting.
 */
package cn.com.quamevia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.evronia.ONApplicationForStart;
import cn.com.quamevia.db.WhpHttpRequest;
import cn.jpush.android.api.JPushInterface;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;

import java.util.ArrayList;
import java.util.List;

public class WhpApplication extends Application{
	//地理围栏
	private WhpysGeoFence whpysGeoFence;
	//定义一个导航类
	private AMapNavi mAMapNavi;
	//线路options集合
	private List<PolylineOptions> polylineOptions=new ArrayList<PolylineOptions>();
	//宽带线路options集合
	private List<PolylineOptions> kdxlineOptions=new ArrayList<PolylineOptions>();
	//百度定位组件
	private ONApplicationForStart baidu=new ONApplicationForStart();

	@Override
	public void onCreate() {
		super.onCreate();
		//极光推送初始化
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		//初始化MapView对象
		MapView mapView = new MapView(getApplicationContext());
		//初始化围栏
		whpysGeoFence = new WhpysGeoFence(getApplicationContext(), mapView.getMap());
		//导航类
		initAMapNavi();
		//加载数据
		initData();
		//百度定位组件
		baidu.start(getApplicationContext());
		//设置不随着系统字体变化
		Configuration configuration = getResources().getConfiguration();
        adjustFontScale(configuration);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustFontScale(newConfig);
	}
	//设置不随着系统字体变化
	private void adjustFontScale(Configuration configuration) {
		// Any fontScale other than 1 is reset. scaledDensity is then set equal to density so sp
		// sizes match dp. With fontScale 1.3 and density 3, scaledDensity becomes 3 instead of
		// 3.9.
		if (configuration.fontScale != 1) {
			configuration.fontScale = (float) 1.0;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			getResources().updateConfiguration(configuration, metrics);
		}
	}
	//初始化导航类
	private void initAMapNavi() {
		mAMapNavi=AMapNavi.getInstance(getApplicationContext());
		mAMapNavi.setUseInnerVoice(true,true);
		// 初始化不显示摄像头信息
		mAMapNavi.setCameraInfoUpdateEnabled(false);
		mAMapNavi.setEmulatorNaviSpeed(20);
	}
	private void initData(){
		// The two lists are passed by reference. getWhpLines and getWhpKdxLines return these same
		// objects, so callers see whatever entries have been added when they read them.
		WhpHttpRequest.getWhpLine(getApplicationContext(),polylineOptions,kdxlineOptions);
	}
	//获取围栏
	public WhpysGeoFence getWhpysGeoFence() {
		return whpysGeoFence;
	}
	//获取导航
	public AMapNavi getAMapNavi(){
		return mAMapNavi;
	}
	//退出时销毁导航类
	public void destroyMapNavi(){
		// A null check, since the navigator is set only in initAMapNavi.
		if(mAMapNavi!=null){
			mAMapNavi.stopNavi();
		}
	}
	
	public List<PolylineOptions> getWhpLines(){
		return polylineOptions;
	}
	public List<PolylineOptions> getWhpKdxLines(){
		return kdxlineOptions;
	}

}
