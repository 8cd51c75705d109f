/*
 * Route planning screen. Map, navigator, strategy, waypoint list and context are fields inherited
 * from BaseActivity. onCreate sets up the map and three route panels, then draws lines, endpoints
 * and waypoints. Each successful calculation stores up to three paths by panel index, fills the
 * panels and draws path 0. Strategy checkboxes and waypoint deletion start a new calculation.
 * Selecting a panel draws that path and selects its id in the navigator. The navigate buttons pass
 * the strategy on to WhpNaviActivity.
 */
package cn.com.quamevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.ToastUtil;
import cn.com.quamevia.util.WhpUtil;
import cn.com.quamevia.view.NaviGuideWidget;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.view.RouteOverLay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhpRouteActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	private CheckBox recommend;//推荐路线
	private CheckBox hightspeed;//路程最短
	private CheckBox avoidhightspeed;//不走高速
	/**
	 * These flags are fed to strategyConvert in reCalculateWhpRoute. Each starts false until its
	 * checkbox changes it.
	 */
	private boolean cost_bool;//规划策略，是否避免收费
	private boolean hightspeed_bool;//规划策略，是否路程最短
	private boolean avoidhightspeed_bool;//规划策略，是否避免高速
	/**
	 * Stays null until a calculation returns route ids. dlxq and gpsnavi refuse to act while it is
	 * null.
	 */
	private int[] routeIds;
	private LinearLayout noRoute;
	//规划路线
	private RouteOverLay routeOverLay;
	/**
	 * Keys are panel positions 0 to 2, not route ids. routeIds[key] gives the matching navigator
	 * id.
	 */
	private Map<Integer,AMapNaviPath> route_maps=new HashMap<Integer,AMapNaviPath>();
	private List<LinearLayout> linearLayouts=new ArrayList<LinearLayout>();
	//3条路线的路线介绍
	private List<TextView> route_titles=new ArrayList<TextView>();
	private List<TextView> route_times=new ArrayList<TextView>();
	private List<TextView> route_distances=new ArrayList<TextView>();
	private List<TextView> traffic_lights=new ArrayList<TextView>();
	/**
	 * Always true. It is passed as the first flag of strategyConvert.
	 */
	private boolean congestion_bool= true;//规划策略，是够考虑拥挤

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whp_route_activity);
		// This cast requires the application class to be WhpApplication, otherwise it throws
		// ClassCastException.
		WhpApplication whpApplication = (WhpApplication)getApplication();
		mContext=this;
		mMapView = (MapView)findViewById(R.id.mapview);
		mMapView.onCreate(savedInstanceState);// 此方法必须重写	
		aMap = mMapView.getMap();
		//禁止地图旋转手势
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.moveCamera(CameraUpdateFactory
				.changeLatLng(Constants.DONGYING));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(9f));
		
		guideWidget=(NaviGuideWidget)findViewById(R.id.route_select_guidelist);
		// 初始化路线信息布局
		initRouteInfos();
		// A throw in one step skips every later step in this block. For example, if getWayPoint
		// throws, the marker click listener is never set.
		try {
			// 绘制规划路线
			WhpUtil.drawWhpLine(whpApplication, aMap);
			//绘制起点和终点
			getStartEndPoint();
			getWayPoint();
			searchDyDistrict();
			//抽屉布局
			initDrawerLayout();
			//途经点监听
			wayPoinkMarkClick();
		} catch (Exception e) {
			// 初始化失败时忽略，页面仍可打开
		}
		
	}
	/**
	 * 点击详情路线
	 */
	public void dlxq(View v){
		if(routeIds==null){
			ToastUtil.show(mContext, "算路失败，无道路详情");
			return;
		}
		else{
			openDetailRoute();
		}
	}
	/**
	 * 绘制东营市的边界
	 */
	private void drawDyBoundary() {
		PolygonOptions dyplOptions = whpysGeoFence.getDyplOptions();
		PolygonOptions polygonOptions = new PolygonOptions();
		polygonOptions.addAll(dyplOptions.getPoints());
		polygonOptions.strokeColor(Constants.STROKE_COLOR) 
		.fillColor(Constants.DY_FILL_COLOR).strokeWidth(10);	
		mMapView.getMap().addPolygon(polygonOptions);
		
	}
	/**
	 * 初始化3条路线的信息
	 */
	private void initRouteInfos() {
		// LinearLayout
		linearLayouts.add((LinearLayout)findViewById(R.id.route_0));
		linearLayouts.add((LinearLayout)findViewById(R.id.route_1));
		linearLayouts.add((LinearLayout)findViewById(R.id.route_2));
		noRoute=(LinearLayout)findViewById(R.id.noroute);
		// TextView
		route_titles.add((TextView)findViewById(R.id.route_title_0));
		route_titles.add((TextView)findViewById(R.id.route_title_1));
		route_titles.add((TextView)findViewById(R.id.route_title_2));
		
		route_times.add((TextView)findViewById(R.id.route_time_0));
		route_times.add((TextView)findViewById(R.id.route_time_1));
		route_times.add((TextView)findViewById(R.id.route_time_2));
		
		route_distances.add((TextView)findViewById(R.id.route_distance_0));
		route_distances.add((TextView)findViewById(R.id.route_distance_1));
		route_distances.add((TextView)findViewById(R.id.route_distance_2));
		
		traffic_lights.add((TextView)findViewById(R.id.traffic_light_0));
		traffic_lights.add((TextView)findViewById(R.id.traffic_light_1));
		traffic_lights.add((TextView)findViewById(R.id.traffic_light_2));
		
		// CheckBox
		recommend=(CheckBox)findViewById(R.id.recommend);
		hightspeed=(CheckBox)findViewById(R.id.hightspeed);
		avoidhightspeed=(CheckBox)findViewById(R.id.avoidhightspeed);
		
		// All three boxes share one listener, and onCheckedChanged tells them apart by view id.
		recommend.setOnCheckedChangeListener(this);
		hightspeed.setOnCheckedChangeListener(this);
		avoidhightspeed.setOnCheckedChangeListener(this);
	}
	@Override
	public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
		// Cleared first so a panel with no path in the new result keeps no path from the previous
		// one.
		this.route_maps.clear();
		//显示所有路线信息
		showAllRouteInfo(result);
	}
	@Override
	public void onCalculateRouteFailure(AMapCalcRouteResult result) {
		//显示没有找到路线
		noRoute.setVisibility(View.VISIBLE);;
	}
	//算路回调
	@Override
	public void onCalculateRouteFailure(int errorinfo) {
		// 显示没有找到路线
		noRoute.setVisibility(View.VISIBLE);
	}
	//重新规划航道
	public void reCalculateWhpRoute(View v){
		try {
			strategy = mAMapNavi.strategyConvert(congestion_bool, avoidhightspeed_bool, cost_bool, hightspeed_bool, true);
			getWayPoint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 对算好的路线进行分路线详情展示
	 */
	private void showAllRouteInfo(AMapCalcRouteResult result) {
		// 测试验证所有路线（3条）是否有效
		this.routeIds=result.getRouteid();
		// A null id array means no route. The "no route" layout is shown and the panels are left
		// as they were.
		if(routeIds==null){
			// 显示没有找到路线
			noRoute.setVisibility(View.VISIBLE);
			return;
		}
		else {
			// 显示有找到路线
			noRoute.setVisibility(View.GONE);
		}
		// Every panel is hidden first, and then only panels that get a path are shown again.
		for (LinearLayout linearLayout : linearLayouts) {
			linearLayout.setVisibility(View.GONE);
		}
		HashMap<Integer, AMapNaviPath> naviPaths = mAMapNavi.getNaviPaths();
		// At most three ids are used because there are three panels. Index i is shared by
		// routeIds, route_maps and the panel lists.
		for (int i = 0; i < routeIds.length && i <3; i++) {
			AMapNaviPath path = naviPaths.get(routeIds[i]);
			if (path != null) {
				route_maps.put(i, path);
				linearLayouts.get(i).setVisibility(View.VISIBLE);;
				route_titles.get(i).setText(path.getLabels());
				String hoursMinuteFromSecnds = WhpUtil.getHoursMinuteFromSecnds(path.getAllTime());
				route_times.get(i).setText(hoursMinuteFromSecnds);
				String kmFromMetre = WhpUtil.getKmFromMetre(path.getAllLength());
				route_distances.get(i).setText(kmFromMetre);
				traffic_lights.get(i).setText("红绿灯"+path.getTrafficLightCount()+"个");
			}
			
		}
		showRoute(0);
		setSelectStyle(0);
	}
	/**
	 * 选择路径导航
	 * @param v
	 */
	public void selectRoute(View v){
		// The clicked view's tag must be a number 0 to 2. Tag "1" shows the second route.
		int index = Integer.valueOf(v.getTag().toString());
		showRoute(index);
		setSelectStyle(index);
	}
	/**
	 * 导航
	 */
	public void gpsnavi(View v){
		if(routeIds!=null){
			// The activity's own intent is reused, so every extra it received is sent on to
			// WhpNaviActivity along with strategy. The gps extra is true only for tag "0".
			String tag = v.getTag().toString();
			Intent intent = getIntent();
			intent.putExtra("strategy", strategy);
			if(tag.equals("0")){
				intent.putExtra("gps", true);
			}else {
				intent.putExtra("gps", false);
			}
			intent.setClass(this, WhpNaviActivity.class);
			startActivity(intent);
		}else{
			ToastUtil.show(mContext, "算路失败，无法导航");
		}
	}
	/**
	 * 关闭当前界面
	 * @param v
	 */
	public void close(View v){
		finish();
	}
	/**
	 * 设置选择路径的CSS样式
	 * @param index
	 */
	public void setSelectStyle(int index) {
		// The chosen title gets the routeTitle background and white text. Every other title gets
		// darkgrey and black.
		int size = route_titles.size();
		for (int i = 0; i < size; i++) {
			TextView textView = route_titles.get(i);
			if(i==index){
				textView.setBackgroundColor(getResources().getColor(R.color.routeTitle));
				textView.setTextColor(getResources().getColor(R.color.white));
			}else {
				textView.setBackgroundColor(getResources().getColor(R.color.darkgrey));
				textView.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}
	/**
	 * 显示指定路线
	 * @param index 指定路线
	 */
	public void showRoute(int index) {
		// Tilt is reset to 0 before the path is drawn.
		mMapView.getMap().moveCamera(CameraUpdateFactory.changeTilt(0));
		AMapNaviPath path = route_maps.get(index);
		if (path != null) {
			// The previous overlay is removed first so only one route overlay is on the map.
			if (routeOverLay != null) {
				// 先移除已存在的
				routeOverLay.removeFromMap();
			}
			routeOverLay = new RouteOverLay(mMapView.getMap(), path, this);
			routeOverLay.setLightsVisible(false);
			routeOverLay.setWayPointBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dir_station));
			routeOverLay.addToMap();
		}
		// Runs even when no path is stored for index, so index must lie within routeIds.
		mAMapNavi.selectRouteId(routeIds[index]);
		// 根据选择的路线加载可导航数据
		guideLoadData();
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case R.id.recommend:
			if(isChecked){
				// Recommend sets strategy to a fixed value instead of using strategyConvert.
				// Unchecking the other two boxes re-enters this method with isChecked false, which
				// only clears their flags.
				this.strategy=10;
				this.hightspeed.setChecked(false);
				this.avoidhightspeed.setChecked(false);
				getWayPoint();
			}
			break;
		case R.id.hightspeed:
			// The flag is stored even on uncheck, so later recalculations see the current state.
			this.hightspeed_bool=isChecked;
			if(isChecked){
				this.avoidhightspeed.setChecked(false);
				this.recommend.setChecked(false);
				// The calculation uses the flags as they stand after the other boxes have been
				// unchecked.
				reCalculateWhpRoute(buttonView);
			}
			break;
		case R.id.avoidhightspeed:
			this.avoidhightspeed_bool=isChecked;
			if(isChecked){
				this.hightspeed.setChecked(false);
				this.recommend.setChecked(false);
				reCalculateWhpRoute(buttonView);
			}
			break;

		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();// 此方法必须重写
	}
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();// 此方法必须重写
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);// 此方法必须重写
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();// 此方法必须重写
		if (mAMapNavi != null) {
			// These listeners are removed here so the navigator does not keep calling back to this
			// destroyed activity.
			mAMapNavi.removeAMapNaviListener(this);
			mAMapNavi.removeAimlessModeListener(this);
		}
	}
	/**
	 * 途经点图标点击事件
	 */
	private void wayPoinkMarkClick(){
		mMapView.getMap().setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				// Waypoint markers are titled with their list position. A title that does not
				// parse, or a position past the list's end, ends the click here.
				int index = -1;
				try {
					index = Integer.parseInt(marker.getTitle());
					if(index>mWayPointList.size()-1){
						// Returning true consumes the click, so the map does not run its default
						// marker handling.
						return true;
					}
				} catch (Exception e) {
					return true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
		        builder.setTitle("提示");  
		        builder.setMessage("确定要删除此途经点吗？");  
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
		              @Override  
		              public void onClick(DialogInterface dialog, int which) {    
		            	//先删除，再画图，再进行新的导航路线计算
		            	mWayPointList.remove(Integer.parseInt(marker.getTitle()));
		            	drawWayPoints(mMapView.getMap());
		            	calculateDrive(true);
		              }  
		         });  
		        // Cancel closes the dialog and leaves the waypoints unchanged.
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
		              @Override  
		              public void onClick(DialogInterface dialog, int which) {   
		              }  
		        });  
		        builder.show();  
				return true;
			}
		});
	}
	
}
