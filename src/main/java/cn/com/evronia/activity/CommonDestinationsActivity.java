/*
 * Shows a searchable list of destinations parsed from the JSON string passed in the text extra and
 * returns the one the user picks. onCreate runs relavse, which maps each entry of data by its
 * cfdwz value into resultMap and fills nameList with those keys, and the adapter shows nameList.
 * Typing filters nameList case-insensitively into a new adapter, and tapping a name returns that
 * entry's JSON under result with result code 1300.
 */
package cn.com.evronia.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.evronia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonDestinationsActivity extends AppCompatActivity {
    private ArrayAdapter<String> adapter;
    private EditText searchEditText;
    private ListView cityListView;
    private List<String> cityList = new ArrayList<>();
    private String text;
    /**
     * Keyed by each entry's cfdwz string; the item click looks up the selected entry here.
     */
    private Map<String, JSONObject> resultMap = new HashMap<>();
    private Map<String, String> cityMap = new HashMap<>();

    /**
     * Names shown in the list; holds only the placeholder "暂无数据" when there is nothing to show.
     */
    private List<String> nameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_selection);

        searchEditText = findViewById(R.id.searchEditText);
        cityListView = findViewById(R.id.cityListView);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        text = (String) bundle.getSerializable("text");
        relavse(text);

        // The adapter is built after relavse, because relavse replaces the nameList object.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nameList);
        cityListView.setAdapter(adapter);

        // 搜索框的文字变化监听器
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Query and names are both lowercased, so matching ignores case; an empty query
                // matches every name.
                String query = charSequence.toString().toLowerCase();
                List<String> filteredList = new ArrayList<>();
                for (String name : nameList) {
                    if (name.toLowerCase().contains(query)) {
                        filteredList.add(name);
                    }
                }
                // A new adapter is set on each change, so positions in later clicks refer to
                // filteredList.
                ArrayAdapter<String> searchTextAdapter = new ArrayAdapter<>(CommonDestinationsActivity.this, android.R.layout.simple_list_item_1, filteredList);
                cityListView.setAdapter(searchTextAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // 设置列表项点击监听器
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedName = (String) parent.getItemAtPosition(position);
                // Tapping the placeholder does nothing, since it has no entry in resultMap.
                if (!selectedName.equals("暂无数据")) {
                    Intent intent = new Intent();
                    intent.putExtra("result", resultMap.get(selectedName).toString());
                    // The caller tells this result apart by the code 1300.
                    setResult(1300, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Parses text's data array into resultMap keyed by cfdwz, keeping the first entry when two
     * share a name. Below API level 24 the stream step is skipped, so resultMap stays empty and
     * only the placeholder is shown. Any parse error, including a missing cfdwz wrapped in
     * RuntimeException, lands in the catch and appends the placeholder.
     */
    public void relavse(String text) {
        try {
            // 将返回的 JSON 字符串转换为 JSONObject
            JSONObject jsonObject = new JSONObject(text);

            // 获取地点列表
            JSONArray cityNames = jsonObject.getJSONArray("data");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                resultMap = IntStream.range(0, cityNames.length())
                        .mapToObj(i -> {
                            try {
                                return cityNames.getJSONObject(i);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .collect(Collectors.toMap(
                                object -> {
                                    try {
                                        System.out.println(object.getString("cfdwz"));
                                        return object.getString("cfdwz");
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                },
                                object -> object,
                                (first, second) -> first   // 同名地点只保留第一个
                        ));
            }
            // 将resultMap的键放入nameList中
            nameList = new ArrayList<>(resultMap.keySet());
            if(nameList.size()==0){
                nameList.add("暂无数据");
            }
        } catch (Exception e) {
            e.printStackTrace();
            nameList.add("暂无数据");
        }
    }
}
