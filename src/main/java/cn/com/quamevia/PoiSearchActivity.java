/*
 * Declares the fields of a search screen: a text box, a checkbox, a map, a geocoder, result lists
 * and a default city. Nothing here reads or writes them, so they keep their initial values.
 */
package cn.com.quamevia;

import android.content.Context;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PoiSearchActivity {
	//搜索
	private AutoCompleteTextView searchText;
	private CheckBox isEnterprise;
	//高德地图
	private AMap aMap;
	//搜索到的信息列表
	private List<HashMap<String,Object>> searchList=new ArrayList<HashMap<String,Object>>();
	//记录EditText修改之前的String
	private String keyWord="";
	//地理编码逆编码
	private GeocodeSearch geocoderSearch;
	//记录搜索地址的返回String
	private String resultStr="";
	//搜索地址List集合
	private List<String> nameList=new ArrayList<String>();
	//记录城市信息
	private String city = "东营";
	//搜索到的地址
	private ListView mPoiSearchList;
	
	private Context context;
}
