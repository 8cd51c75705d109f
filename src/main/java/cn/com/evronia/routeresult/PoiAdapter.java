/*
 * Fills POI search result rows, recycling row views, and forwards the two row buttons to a
 * PoiAdapterCallback with code 100 for select and 101 for show.
 */
package cn.com.evronia.routeresult;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.evronia.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * POI 搜索结果行：名称、地址、在地图上显示的地图按钮和选择按钮
 * （点击整行交给列表的条目点击）
 */
public class PoiAdapter extends ArrayAdapter<PoiInfo> {
    private static final int TYPE_SELECT = 100;
    private static final int TYPE_SHOW = 101;
    private final int resource;
    private final PoiAdapterCallback callback;

    public PoiAdapter(Context context, int resource, List<PoiInfo> items, PoiAdapterCallback callback) {
        super(context, resource, items);
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource layout must contain poi_name, poi_address, poi_select and poi_show; a
        // recycled row is reused as it is.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final PoiInfo info = getItem(position);
        ((TextView) view.findViewById(R.id.poi_name)).setText(info.getName());
        ((TextView) view.findViewById(R.id.poi_address)).setText(info.getAddress());
        // Listeners are rebound on every call, so a recycled row reports its current POI and not
        // the one it showed before.
        view.findViewById(R.id.poi_select).setOnClickListener(v -> callback.onButtonClicked(TYPE_SELECT, info));
        view.findViewById(R.id.poi_show).setOnClickListener(v -> callback.onButtonClicked(TYPE_SHOW, info));
        return view;
    }
}
