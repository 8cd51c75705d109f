/*
 * Shows server points in a list, one row per PointEntity with its name and ssqx, reusing recycled
 * row views.
 */
package cn.com.evronia.routeresult;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.evronia.R;

import java.util.List;

/**
 * 服务器点位列表的行：名称和区县
 */
public class PointAdapter extends ArrayAdapter<PointEntity> {
    private final int resource;

    public PointAdapter(Context context, int resource, List<PointEntity> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource layout must contain point_name and point_ssqx; a null name or ssqx shows as
        // blank text.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        PointEntity point = getItem(position);
        ((TextView) view.findViewById(R.id.point_name)).setText(point.getName());
        ((TextView) view.findViewById(R.id.point_ssqx)).setText(point.getSsqx());
        return view;
    }
}
