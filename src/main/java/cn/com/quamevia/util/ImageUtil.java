package cn.com.quamevia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图片加水印文字；字号单位 sp，边距单位 dp
 */
public class ImageUtil {

    /** 左上角绘制文字 */
    public static Bitmap drawTextToLeftTop(Context context, Bitmap bitmap, String text, int size, int color,
                                           int paddingLeft, int paddingTop) {
        return drawText(context, bitmap, text, size, color, true, paddingLeft, paddingTop);
    }

    /** 右下角绘制文字 */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        return drawText(context, bitmap, text, size, color, false, paddingRight, paddingBottom);
    }

    private static Bitmap drawText(Context context, Bitmap bitmap, String text, int sizeSp, int color,
                                   boolean leftTop, int padX, int padY) {
        if (text == null) {
            text = "";
        }
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(sizeSp * context.getResources().getDisplayMetrics().scaledDensity);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap.Config config = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
        Bitmap result = bitmap.copy(config, true);
        float x, y;
        if (leftTop) {
            x = padX * density;
            y = padY * density + bounds.height();
        } else {
            x = result.getWidth() - bounds.width() - padX * density;
            y = result.getHeight() - padY * density;
        }
        new Canvas(result).drawText(text, x, y, paint);
        return result;
    }
}
