/*
 * Keeps at most one progress dialog in a static field: show replaces any dialog already open, and
 * dismiss closes it and forgets it.
 */
package life.z_turn.app.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 显示和隐藏加载对话框，同一时间只有一个
 */
public class ProgressDialogUtil {

    /**
     * Holds the dialog, and through it its activity, until dismiss is called.
     */
    private static ProgressDialog sDialog;

    /**
     * 显示加载对话框，之前显示的对话框会先被关闭
     * @param context 对话框所在的Activity
     */
    public static void show(Context context) {
        dismiss();
        sDialog = new ProgressDialog(context);
        sDialog.setMessage("请稍候...");
        sDialog.show();
    }

    /**
     * 关闭加载对话框，没有显示的对话框时什么也不做
     */
    public static void dismiss() {
        if (sDialog != null) {
            if (sDialog.isShowing())
                sDialog.dismiss();
            // Cleared even if the dialog was already closed, so a second dismiss does nothing.
            sDialog = null;
        }
    }
}
