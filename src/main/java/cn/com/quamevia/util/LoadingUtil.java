/*
 * Builds a progress dialog in code, with a spinner and a message in one padded horizontal row, and
 * shows it at once. createLoadingDialog returns the dialog already showing, so callers keep that
 * reference and later pass it to closeDialog.
 */
package cn.com.quamevia.util;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class LoadingUtil {

    public static Dialog createLoadingDialog(Context context, String msg) {
        // 16 dp converted to pixels: at density 2.0 this gives 32 px, used for the outer padding
        // and for the gap between spinner and text.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setPadding(pad, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the text vertically against the taller spinner in the horizontal row.
        params.gravity = android.view.Gravity.CENTER_VERTICAL;
        layout.addView(textView, params);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(layout);
        // 返回键可关闭，点击外部不关闭
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null or already dismissed dialog is skipped, so calling this twice only dismisses
        // once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
