/*
 * Lets the user pick a destination from a Baidu city POI search or from the app's own point
 * server, and returns the pick to the caller as a JSON string under "result" with result code
 * 1200. onCreate builds the views, centers the map on a default point, loads all server point
 * names into companyNameList on a worker thread, and starts a one-second main-thread loop. The
 * search button leads to sousuo, whose Baidu results arrive in the PoiSearch listener filtered
 * against companyNameList. Server results flow through getPoint into Json2Listmap. curPage and
 * pointPaging hold the paging state that buttons, scroll listener and loaders share.
 */
package cn.com.evronia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.com.evronia.R;
import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.evronia.routeresult.PoiAdapter;
import cn.com.evronia.routeresult.PoiAdapterCallback;
import cn.com.evronia.routeresult.PointAdapter;
import cn.com.evronia.routeresult.PointEntity;
import cn.com.evronia.util.AdcodeUtil;
import cn.com.evronia.util.HttpUtils;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the PoiAdapterCallback for the Baidu result rows, so taps on a row's buttons
 * arrive in onButtonClicked.
 */
public class PoiActivity extends FragmentActivity implements PoiAdapterCallback{

    /**
     * Holds the application context, used for toasts and the server callback, so it does not tie
     * those objects to this activity instance.
     */
    private Context context;
    /**
     * Created in initListener; loadPage and searchPoiInCity both send through this one instance,
     * so every Baidu response lands in the same listener.
     */
    private PoiSearch mPoiSearch=null;
    private Button mSearch=null,commonDestination=null,isIndy1=null,btnNextPage, btnPreviousPage;
    /**
     * curPage is 1-based for display and the server API; Baidu searches receive curPage - 1.
     */
    private int curPage = 1,totalPage = 0;
    private TextView pageInfo,titlePrompt;
    private EditText mInputText=null;
    private LocationClient locationClient;
    private MapView mMapView;
    private Handler handler;
    private LinearLayout listContainer;
    private RelativeLayout poiDetail;
    private BaiduMap baiduMap;
    /**
     * Default city for Baidu searches; dingWei, onActivityResult and a picked POI can each replace
     * it.
     */
    private String city="东营市";
    /**
     * flag keeps "0" when no extras arrive; "0" enables the common-destination button and picks
     * the first default map center. text is forwarded to CommonDestinationsActivity, and baerToken
     * is sent as the bearer token in getDataUrl.
     */
    private String flag="0",text,baerToken;
    /**
     * Kept as a string because it is concatenated into the server URL; paging arithmetic parses it
     * back to 10.
     */
    private String pagesize = "10";
    private Button isIndy = null;
    private Spinner pointtype=null;
    /**
     * While empty, getPoint falls back to the "jyz" point type.
     */
    private String selectPtype = "";
    /**
     * Synchronized because getDataUrl appends on a worker thread while the POI listener reads it
     * on the main thread.
     */
    private List<String> companyNameList=Collections.synchronizedList(new ArrayList<>());//所有企业名称（后台线程加载）

    /**
     * Filled in step with pointAdapter by Json2Listmap and emptied with it in initCurpage.
     */
    private List<PointEntity> pointList = new ArrayList<>();
    private PointAdapter pointAdapter = null;
    /**
     * Holds "curPage" and "total" for server paging; values may be strings or an Integer, so
     * readers always go through + "" and Integer.parseInt.
     */
    private HashMap<String,Object> pointPaging = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getApplicationContext();
        // Extras are read before initView, which checks flag to decide whether commonDestination
        // is enabled.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!= null){
            text = (String) bundle.getSerializable("text");
            flag = (String) bundle.getSerializable("flag");
            baerToken = (String) bundle.getSerializable("baerToken");
        }
        setContentView(R.layout.activity_poi);
        initView();

        listContainer = findViewById(R.id.listContainer);
        poiDetail = findViewById(R.id.poi_detail);
        pageInfo = findViewById(R.id.pageInfo); // 显示分页信息
        // Both result panels stay hidden until sousuo shows them.
        listContainer.setVisibility(View.GONE);
        poiDetail.setVisibility(View.GONE);

        btnPreviousPage = findViewById(R.id.btnPreviousPage);
        btnNextPage = findViewById(R.id.btnNextPage);
        setupPaginationButtons(); // 设置分页按钮的监听器

        initDYListview();

        SDKInitializer.initialize(this);
        // BD09LL makes the SDK read the coordinates handed to the map as Baidu latitude and
        // longitude.
        SDKInitializer.setCoordType(CoordType.BD09LL);
        initListener();
        initMapView();
        // dingWei takes "longitude,latitude"; only the second default string also makes dingWei
        // switch city to 北京.
        if(flag.equals("0")){
            dingWei("118.681492,37.440373");
        }else {
            dingWei("116.404107,39.91508");
        }

        EditText searchkey = findViewById(R.id.searchkey);
        setupSearchKeyListener(searchkey);

        // The name download runs on its own thread, since Android rejects network calls on the
        // main thread.
        connect();

        // Starts the repeating fixed() check that collapses the result panels whenever the search
        // box is empty.
        setupHandlerTask();

    }

    // 设置分页按钮的监听器
    private void setupPaginationButtons() {
        // These listeners page the server results; once a Baidu result arrives, onGetPoiResult
        // replaces them with Baidu paging listeners.
        btnPreviousPage.setOnClickListener(v -> {
            if (curPage > 1) {
                // Pre-decrement, so the request asks for the page being moved to.
                getPoint(String.valueOf(--curPage), pagesize);  // 更新分页并重新获取数据
                btnNextPage.setEnabled(true);   // 启用下一页按钮
                btnPreviousPage.setEnabled(curPage > 1);  // 第一页时禁用上一页按钮
            }
        });

        btnNextPage.setOnClickListener(v -> {
            // Example with total 25: on page 2, 2 * 10 = 20 < 25, so page 3 loads; then 3 * 10 =
            // 30 is not below 25 and the next button is disabled.
            int total = Integer.parseInt(pointPaging.get("total") + "");
            if (curPage * Integer.parseInt(pagesize) < total) {
                getPoint(String.valueOf(++curPage), pagesize);  // 更新分页并重新获取数据
                btnPreviousPage.setEnabled(true);  // 启用上一页按钮
                btnNextPage.setEnabled(curPage * Integer.parseInt(pagesize) < total);  // 最后一页时禁用下一页按钮
            }
        });
    }

    // 设置搜索框的焦点变化监听器
    private void setupSearchKeyListener(EditText searchkey) {

        // Swaps a placeholder in and out of the box; while the placeholder is shown the text isn't
        // empty, so fixed() does not collapse the panels.
        searchkey.setOnFocusChangeListener((v, hasFocus) -> {
            EditText editText = (EditText) v;
            if (hasFocus) {
                if (editText.getText().toString().equals("请输入xx市xx县xx地")) {
                    editText.setText("");
                    editText.setTextColor(getResources().getColor(R.color.dkgray));
                    showKeyboard(editText);
                }
            } else {
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("请输入xx市xx县xx地");
                    editText.setTextColor(getResources().getColor(R.color.dkgray));
                }
            }
        });
    }

    /**
     * Re-runs the Baidu city search for a page; Baidu pages start at 0, so page 3 sends pageNum 2.
     * The keyword is read from the box at call time, and results come back through onGetPoiResult,
     * which rebuilds the list.
     */
    private void loadPage(int page) {
        TextView tv = (TextView) findViewById(R.id.searchkey);
        String searchkey=tv.getText().toString();
        PoiCitySearchOption option = new PoiCitySearchOption()
                .city(city)
                .keyword(searchkey)
                .pageNum(page - 1)
                .cityLimit(false)
                ;
        mPoiSearch.searchInCity(option);
        // Shows curPage rather than page, so callers update curPage first.
        pageInfo.setText("第 " + curPage + " 页, 每页 10 条"); // 更新分页信息,每页10条
        btnPreviousPage.setEnabled(page > 1); // 当不是第一页时，启用上一页按钮
    }

    // 辅助方法：显示键盘
    private void showKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void setupHandlerTask() {
        // Bound to the main looper so fixed() can touch views directly.
        handler = new Handler(Looper.getMainLooper());
        // Reposts itself after each run, so the loop lasts until onDestroy removes the handler's
        // callbacks.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fixed();
                handler.postDelayed(this, 1000); // 1秒后再次执行fixed方法
            }
        };
        handler.post(runnable); // 首次执行fixed方法
    }

    /**
     * Runs every second: it forces the search text to 12sp and, when the box is empty, restores
     * the map to full height and hides both panels. With text present the height stays as
     * onGetPoiResult left it (500).
     */
    public void fixed(){
        MapView mapview  = (MapView) findViewById(R.id.bmapView);
        EditText tv = (EditText) findViewById(R.id.searchkey);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        String tvTxt = tv.getText().toString();
        ViewGroup.LayoutParams layout_mapview = mapview.getLayoutParams();
        if(tvTxt.isEmpty()){
            layout_mapview.height =ViewGroup.LayoutParams.MATCH_PARENT;
            listContainer.setVisibility(View.GONE);
            poiDetail.setVisibility(View.GONE);
        }

        mapview.setLayoutParams(layout_mapview);
    }

    //将省市县镇村转为json
    public String analysisJsonObject(JSONObject jsonObject){
        try {
            Map<String,String> map = new HashMap<String,String>();
            map.put("latitude",jsonObject.getString("cfdwd"));
            map.put("longitude",jsonObject.getString("cfdjd"));
            map.put("country","中国");
            map.put("province",jsonObject.getString("cfd").substring(0,jsonObject.getString("cfd").indexOf("省")+1));
            map.put("city",jsonObject.getString("cfd").substring(jsonObject.getString("cfd").indexOf("省")+1,jsonObject.getString("cfd").indexOf("市")+1));
            map.put("address",jsonObject.getString("cfdwz"));
            // name and address both come from cfdwz.
            map.put("name",jsonObject.getString("cfdwz"));
            map.put("provicecode",jsonObject.getString("cfdbm").split(",")[0]);
            map.put("citycode",jsonObject.getString("cfdbm").split(",")[1]);
            map.put("districtcode",jsonObject.getString("cfdbm").split(",")[2]);

            JSONObject j = new JSONObject();
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = map.get(key);
                j.put(key, value);
            }
            return j.toString();
        }catch(Exception e) {
            e.printStackTrace();
        }
            return null;
    }

    private void connect() {
        // Started once from onCreate; no reference to the thread is kept.
        new Thread() {
            public void run() {
                getDataUrl();
            }
        }.start();
    }

    private void initView() {
        mSearch = (Button) findViewById(R.id.search);
        mSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commonDestination = (Button) findViewById(R.id.commonDestination);
        // The common-destination picker is offered only when flag is "0".
        if(flag.equals("0")){
            commonDestination.setEnabled(true);
        }else {
            commonDestination.setEnabled(false);
        }
        commonDestination.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        isIndy1 = (Button) findViewById(R.id.isIndy1);
        isIndy1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        commonDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v!=null){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("text", text);
                    Intent intent = new Intent(PoiActivity.this, CommonDestinationsActivity.class);
                    intent.putExtras(bundle);
                    // Request code 1300 is matched in onActivityResult to forward the chosen
                    // destination.
                    startActivityForResult(intent, 1300);
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1200) {
            String result = data.getStringExtra("result");
            dingWei(result.split(";")[0]);
            city = result.split(";")[1]+"市";
        }else if(requestCode==1300){
            try {
                String result = data.getStringExtra("result");//result为字符串
                Intent intent = new Intent();
                JSONObject jsonObject = new JSONObject(result);
                String json = analysisJsonObject(jsonObject);
                intent.putExtra("result",json);
                setResult(1200, intent);
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Resets server paging before a new search; the list and adapter are cleared together so they
     * stay parallel.
     */
    private void initCurpage(){
        pointPaging.put("curPage","1");
        pointPaging.put("total", "0");
        pointList.clear();
        pointAdapter.clear();
    }

    /**
     * Expects {"data":{"rows":[...],"total":n}} and appends rows rather than replacing them, so
     * scroll loading accumulates pages. A missing field throws JSONException after earlier rows
     * were already added. It changes the adapter, so getPoint runs it on the UI thread.
     */
    private void Json2Listmap(String s, String curPage) throws JSONException {
        JSONObject json = new JSONObject(s);

        JSONObject data = json.getJSONObject("data");
        JSONArray rows = data.getJSONArray("rows");
        int total = data.getInt("total");
        pointPaging.put("curPage",curPage);
        pointPaging.put("total", "" + total);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String name = row.getString("name");
            String ssqx = row.getString("ssqx");
            String lng_bd = row.getString("lng_bd");
            String lat_bd = row.getString("lat_bd");
            String lng_84 = row.getString("lng_84");
            String lat_84 = row.getString("lat_84");
            String lng_gd = row.getString("lng_gd");
            String lat_gd = row.getString("lat_gd");
            PointEntity pointEntity = new PointEntity();
            pointEntity.setName(name);
            pointEntity.setSsqx(ssqx);
            pointEntity.setLng_bd(lng_bd);
            pointEntity.setLat_bd(lat_bd);
            pointEntity.setLng_84(lng_84);
            pointEntity.setLat_84(lat_84);
            pointEntity.setLng_gd(lng_gd);
            pointEntity.setLat_gd(lat_gd);
            pointList.add(pointEntity);
            pointAdapter.add(pointEntity);
        }
    }

    /**
     * The adapter starts empty; Json2Listmap fills it as server pages arrive.
     */
    private void initDYListview(){
        pointAdapter = new PointAdapter(PoiActivity.this, R.layout.poi_item2, new ArrayList<>());
        ListView searchResult2=(ListView) findViewById(R.id.searchResult2);
        searchResult2.setAdapter(pointAdapter);
        searchResult2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PointEntity pointEntity =  pointAdapter.getItem(position);
                // String concatenation turns a null field into the text "null" instead of
                // throwing.
                String lng = pointEntity.getLng_bd()+"";
                String lat = pointEntity.getLat_bd()+"";
                String ssqx = pointEntity.getSsqx()+"";
                String name = pointEntity.getName()+"";
                Map<String,String> map = new HashMap<String,String>();
                // 服务器点位已是百度坐标，无需再转换
                map.put("latitude",lat);
                map.put("longitude",lng);
                map.put("country","中国");
                map.put("province","山东");
                map.put("city","东营");
                map.put("district","");
                map.put("street","");
                map.put("streetnum","");
                map.put("address",name);
                map.put("provicecode","370000");
                map.put("citycode","370500");
                map.put("districtcode", AdcodeUtil.getAdcodeBySsqx(ssqx));
                //创建json对象
                JSONObject json = new JSONObject();
                try {
                    Iterator iterator =  map.keySet().iterator();
                    while(iterator.hasNext()) {
                        String key = (String)iterator.next();
                        Object value = map.get(key);
                        json.put(key, value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.putExtra("result",json.toString());
                // 1200 is the result code callers and onActivityResult treat as a chosen location.
                setResult(1200, intent);
                finish();
            }
        });
        searchResult2.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
           // When scrolling stops on the last row, the next page loads while pagesize * curPage <
           // total. With curPage 1 and total 15, 10 < 15, so page 2 is requested and stored.
           @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        //加载更多功能的代码
                        if (Integer.parseInt(pagesize) * Integer.parseInt(pointPaging.get("curPage")+"") < Integer.parseInt(pointPaging.get("total")+"")) {
                            int page = Integer.parseInt(pointPaging.get("curPage") + "") + 1;
                            // Stores an Integer here, while the other writers store strings;
                            // readers convert with + "".
                            pointPaging.put("curPage", page);
                            getPoint(page + "", pagesize);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps the selected type to the server's lx code; 驻车地 and 沿路停车点 share "yltcd", and anything
     * else keeps "jyz". The box text is URL-encoded as the name filter. Failures are only logged,
     * and successes append to the server list.
     */
    private void getPoint(String page,String pagesize){
        String lx = "jyz";
        if(selectPtype.length()>0){
            if(selectPtype.equals("加油站")){
                // 加油站使用默认类型 jyz
            }
            if(selectPtype.equals("停车场")){
                lx = "tcc";
            }
            if(selectPtype.equals("驻车地")){
                lx = "yltcd";
            }
            if(selectPtype.equals("沿路停车点")){
                lx = "yltcd";
            }
            if(selectPtype.equals("企业装卸区")){
                lx = "qyzxq";
            }
        }

        TextView tv = (TextView) findViewById(R.id.searchkey);
        String name= tv.getText().toString();
        String url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/getPoint?lx="+lx+"&page="+page+"&rows="+pagesize+"&name="+ URLEncoder.encode(name);
        ListView searchResult2=(ListView) findViewById(R.id.searchResult2);
        ListView searchResult=(ListView) findViewById(R.id.searchResult);
        try {
            // The server list replaces the Baidu list on screen before the request is sent.
            searchResult2.setVisibility(View.VISIBLE);
            searchResult.setVisibility(View.GONE);
        }catch (Exception e){
            Log.e("listview","listview设置失败"+ e.getMessage());
        }
        OkHTTPManger.getInstance().getAsynRequireJson(url, new WhpDataCallBack(context) {
            @Override
            public void requestFailure(Request request, Exception e) {
                Log.e("getpoint","getpoint获取点失败"+ e.getMessage());

            }

            @Override
            public void requestSuccess(final String result) {
                // Posting to the list view runs Json2Listmap on the UI thread, since it changes
                // the adapter.
                searchResult2.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Json2Listmap(result, page);

                        }catch (Exception e){
                            Log.e("转listmap失败","转listmap失败"+ e.getMessage());
                        }
                    }
                });
            }

        });
    }

    @Override
    public void onButtonClicked(int type, PoiInfo info) {
        if (type == 100){
            Toast.makeText(context, "名称是："+info.name +"\n地址是："+info.address +"\n经度："+info.getLocation().longitude+"\n纬度："+info.getLocation().latitude+"\nadcode："+info.getAdCode()+"\n", Toast.LENGTH_LONG).show();
            //创建json对象
            Map<String,String> map = new HashMap<>();
            map.put("latitude",info.getLocation().latitude+"");
            map.put("longitude",info.getLocation().longitude+"");
            map.put("country","中国");
            map.put("province",info.getProvince());
            map.put("city",info.getCity());
            map.put("district","");
            map.put("street",info.getStreetId());
            map.put("streetnum",info.getStreetId());
            map.put("address",info.getAddress());
            String code = info.getAdCode()+"";
            // The adcode gives the higher-level codes by zeroing digits: "123456" becomes province
            // "120000" and city "123400". Codes too short to cut are used unchanged.
            String provinceCode = (code.length()>1)?code.substring(0,2)+"0000":code;
            map.put("provicecode",provinceCode);
            String cityCode = (code.length()>3)?code.substring(0,4)+"00":code;
            map.put("citycode",cityCode);
            map.put("districtcode",code);
            map.put("name",info.getName());
            this.city=info.getCity();
            JSONObject json = new JSONObject();
            try {
                Iterator iterator =  map.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    Object value = map.get(key);
                    json.put(key, value);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent();
            intent.putExtra("result",json.toString());
            setResult(1200, intent);
            finish();

        }else {
            LatLng lngLat = info.getLocation();
            if(lngLat!= null){
                // Clears earlier overlays so only one marker is shown at a time.
                baiduMap.clear();

                // The marker icon is scaled to 60 by 75 pixels.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.position),60,75,false);

                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                OverlayOptions option = new MarkerOptions().position(lngLat).icon(bitmap).draggable(true);
                Marker marker = (Marker) baiduMap.addOverlay(option);
                marker.setTitle(info.getName());
                MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(lngLat);
                baiduMap.animateMapStatus(msu);
            }
        }
    }

    // 初始化监听器
    private void initListener(){
        // Sets initial paging values before any search runs.
        pointPaging.put("curPage","1");
        pointPaging.put("totalPage","1");
        mPoiSearch = PoiSearch.newInstance();
        OnGetPoiSearchResultListener mSearchListener = new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                MapView mapview  = (MapView) findViewById(R.id.bmapView);
                ViewGroup.LayoutParams layout_mapview = mapview.getLayoutParams();
                // A result shrinks the map to 500 pixels so the list has room; fixed() restores
                // full height once the box is cleared.
                layout_mapview.height =500;
                mapview.setLayoutParams(layout_mapview);

                List<PoiInfo> list = result.getAllPoi();
                List<String> listName = new ArrayList<>();
                // The filter uses streams, so below API 24 a result changes only the map height
                // and no list is shown.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    if (list != null) {
                        // 过滤掉已有企业名称的POI
                        List<PoiInfo> filteredList = list.stream().filter(p -> !companyNameList.contains(p.getName())).collect(Collectors.toList());
                        PoiAdapter poiAdapter = new PoiAdapter(PoiActivity.this, R.layout.poi_item, filteredList,PoiActivity.this);
                        ListView searchResult=(ListView) findViewById(R.id.searchResult);
                        searchResult.setAdapter(poiAdapter);
                        searchResult.setVisibility(View.VISIBLE);

                        searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Reads from filteredList, which the adapter also uses, so the
                                // position points to the row that was tapped.
                                PoiInfo info =  filteredList.get(position);
                                Toast.makeText(context, "名称是："+info.name +"\n地址是："+info.address +"\n经度："+info.getLocation().longitude+"\n纬度："+info.getLocation().latitude+"\nadcode："+info.getAdCode()+"\n", Toast.LENGTH_LONG).show();
                                //创建json对象
                                Map<String,String> map = new HashMap<>();
                                map.put("latitude",info.getLocation().latitude+"");
                                map.put("longitude",info.getLocation().longitude+"");
                                map.put("country","中国");
                                map.put("province",info.getProvince());
                                map.put("city",info.getCity());
                                map.put("district","");
                                map.put("street",info.getStreetId());
                                map.put("streetnum",info.getStreetId());
                                map.put("address",info.getAddress());
                                String code = info.getAdCode()+"";
                                String provinceCode = (code.length()>1)?code.substring(0,2)+"0000":code;
                                map.put("provicecode",provinceCode);
                                String cityCode = (code.length()>3)?code.substring(0,4)+"00":code;
                                map.put("citycode",cityCode);
                                map.put("districtcode",code);
                                map.put("name",info.getName());
                                PoiActivity.this.city=info.getCity();
                                JSONObject json = new JSONObject();
                                try {
                                    Iterator iterator =  map.keySet().iterator();
                                    while(iterator.hasNext()) {
                                        String key = (String)iterator.next();
                                        Object value = map.get(key);
                                        json.put(key, value);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent();
                                intent.putExtra("result",json.toString());
                                setResult(1200, intent);
                                finish();
                            }
                        });

                        btnPreviousPage=(Button) findViewById(R.id.btnPreviousPage);
                        btnNextPage=(Button) findViewById(R.id.btnNextPage);
                        // Replaces the server paging listeners with Baidu paging for as long as
                        // the Baidu list is in use.
                        btnPreviousPage.setOnClickListener(v -> {
                            if (curPage > 1) {
                                curPage--;
                                loadPage(curPage);
                                btnNextPage.setEnabled(true); // 启用下一页按钮
                                if (curPage == 1) {
                                    btnPreviousPage.setEnabled(false); // 如果是第一页，禁用上一页按钮
                                }
                            }
                        });

                        btnNextPage.setOnClickListener(v -> {
                            // Uses the page count of the result this listener was built from; with
                            // 3 pages, moving from 2 to 3 disables the next button.
                            if (curPage < result.getTotalPageNum()) {
                                curPage++;
                                loadPage(curPage);
                                btnPreviousPage.setEnabled(true); // 启用上一页按钮
                                if (curPage == result.getTotalPageNum()) {
                                    btnNextPage.setEnabled(false); // 如果是最后一页，禁用下一页按钮
                                }
                            }
                        });
                    }
                }
            }
            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                //获取Place详情页检索结果
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        };
        mPoiSearch.setOnGetPoiSearchResultListener(mSearchListener);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputText = (EditText) findViewById(R.id.searchkey);
                // An empty box does nothing; otherwise server paging is reset before the search.
                if(mInputText.getText().toString()!=null&&(!"".equals(mInputText.getText().toString()))){
                    initCurpage();
                    sousuo();
                }
            }
        });

        //逆坐标获取结果
        geolistener=new OnGetGeoCoderResultListener(){
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult){
                 // Returns early when the reverse-geocode call yields no result or reports an
                 // error.
                 if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                        return;
                    }
                //对位置描述赋值
                reverseGeoCodeResult.getAddress();
                reverseGeoCodeResult.getCityCode();
            }
        };
        // mcoder is created when the instance is constructed, so it already exists when onCreate
        // reaches this.
        mcoder.setOnGetGeoCodeResultListener(geolistener);

    }
    private GeoCoder mcoder = GeoCoder.newInstance();
    OnGetGeoCoderResultListener geolistener=null;
    /**
     * Expects "longitude,latitude" and builds LatLng(latitude, longitude), so "118.68,37.44" gives
     * latitude 37.44. A string missing the comma, or holding text that isn't a number, throws.
     */
    public void dingWei(String latlonn){
        MapView mapview  = (MapView) findViewById(R.id.bmapView);
        BaiduMap mbaidumap = mapview.getMap();
        LatLng latlon = new LatLng(Double.parseDouble(latlonn.split(",")[1]), Double.parseDouble(latlonn.split(",")[0]));// 定义Maker坐标点   ,
        // Animates to the point at zoom level 15.
        mbaidumap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latlon).zoom(15).build()));
        if(latlonn.equals("116.404107,39.91508")){
            city="北京";
        }
    }
    private Map<String,JSONObject> resultMap=new HashMap<>();

    /**
     * Clears curPage back to 1 and shows both panels, then sends the search to the list that
     * useAlternateListView selects. With false, the Baidu search is used. The keyboard is hidden
     * after the request is sent.
     */
    private void sousuo() {
        ListView publicTransitView=(ListView) findViewById(R.id.searchResult);
        ListView publicTransitView2=(ListView) findViewById(R.id.searchResult2);

        String keyWord = mInputText.getText().toString().trim();
        if (keyWord.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示列表容器和POI详情
        listContainer.setVisibility(View.VISIBLE);
        poiDetail.setVisibility(View.VISIBLE);

        curPage=1;
        pageInfo.setText("第 " + curPage + " 页, 每页 10 条"); // 更新分页信息
        btnPreviousPage.setEnabled(false); // 初始化时禁用上一页按钮

        if (useAlternateListView()) {
            publicTransitView2.setVisibility(View.VISIBLE);
            publicTransitView.setVisibility(View.GONE);
            getPoint("1", pagesize);
        } else {
            publicTransitView2.setVisibility(View.GONE);
            publicTransitView.setVisibility(View.VISIBLE);
            searchPoiInCity(keyWord);
        }

        hideKeyboard();
    }

    // 根据用户输入的关键字在指定城市内搜索POI
    private void searchPoiInCity(String keyWord) {
        PoiCitySearchOption option = new PoiCitySearchOption()
                .keyword(keyWord)
                .city(city)
                .pageNum(curPage - 1)
                .cityLimit(false);

        // searchInCity only reports whether the request was sent; results arrive later in
        // onGetPoiResult.
        if (!mPoiSearch.searchInCity(option)) {
            Toast.makeText(this, "搜索失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    // 隐藏键盘的方法
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        View focusView = getWindow().peekDecorView();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    // 决定是否使用publicTransitView2，目前固定不使用
    private boolean useAlternateListView() {
        // With false, every sousuo call uses the Baidu search path.
        return false;
    }

    public void initMapView(){
        mMapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mMapView.getMap();
        // Turns on the location layer and sets zoom 15 before dingWei animates to a center.
        baiduMap.setMyLocationEnabled(true);
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15);
        baiduMap.setMapStatus(msu);
    }

    private List<String> nameList =new ArrayList<>();
    /**
     * Runs on the thread from connect and sends the token as a bearer header, with 5-second
     * connect and read timeouts. Each "name" in the "data" array is appended to companyNameList. A
     * response other than 200 is only logged. On an exception, names read before it stay in the
     * list.
     */
    private void getDataUrl(){
        String url = cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/getPointAll";
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Authorization","Bearer "+ baerToken);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String responseText = HttpUtils.getTextFromStream(inputStream);
                JSONObject jsonObject = new JSONObject(responseText);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject p = jsonArray.getJSONObject(i);
                    companyNameList.add(p.getString("name"));
                }
            } else {
                Log.d("MainActivity", "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocationOption() {
        // Asks for Baidu BD09LL coordinates with address details, GPS, high-accuracy mode and a
        // 5-second update interval.
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setOpenGps(true);//设置是否打开gps进行定位
        option.setScanSpan(5000);//设置扫描间隔，单位是毫秒
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//使用高精度模式
        locationClient.setLocOption(option);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView must receive the activity's lifecycle calls to resume and pause drawing.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Removes the fixed() loop so it stops after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
