// Stand-in for AMap's com.amap.api.maps.MapView: a plain View owning one AMap, drawing its overlays (no base map tiles).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    // Lifecycle calls the real map needs; the stand-in holds no resources.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** Web Mercator around the camera target: 256 * 2^zoom pixels (dp) per 360 degrees. */
    private float[] toScreen(LatLng p) {
        // Camera tilt and rotation play no part in this projection, unlike in AMap's map.
        double k = 256 * Math.pow(2, map.zoom) / 360 * getResources().getDisplayMetrics().density;
        return new float[]{(float) (getWidth() / 2.0 + (p.longitude - map.target.longitude) * k),
                (float) (getHeight() / 2.0 - (mercator(p.latitude) - mercator(map.target.latitude)) * k)};
    }

    private static double mercator(double lat) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
    }

    private Path path(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] s = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(s[0], s[1]);
            } else {
                path.lineTo(s[0], s[1]);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        for (Polygon p : map.getPolygons()) {
            if (p.isVisible()) {
                Path path = path(p.getPoints(), true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(p.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(p.getStrokeWidth());
                paint.setColor(p.getStrokeColor());
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : map.getPolylines()) {
            paint.setStrokeWidth(l.getWidth());
            paint.setColor(l.getColor());
            canvas.drawPath(path(l.getPoints(), false), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : map.getMarkers()) {
            float[] s = toScreen(m.getPosition());
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, s[0] - icon.getWidth() / 2f, s[1] - icon.getHeight(), paint);
            } else {
                // With no icon, a red circle stands in; AMap draws its default marker icon
                // instead.
                paint.setColor(0xFFE53935);
                canvas.drawCircle(s[0], s[1], 12, paint);
            }
            if (m.isInfoWindowShown() && m.getTitle() != null) {
                paint.setColor(0xFF000000);
                paint.setTextSize(28);
                // Only the title is drawn, as plain text; AMap shows an info window bubble with
                // title and snippet.
                canvas.drawText(m.getTitle(), s[0], s[1] - (icon == null ? 16 : icon.getHeight()), paint);
            }
        }
    }
}
