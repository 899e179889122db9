/*
 * Both overloads build and show a LENGTH_SHORT toast at once, one from a string resource id and
 * the other from plain text.
 */
package life.z_turn.app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示Toast提示
 */
public class ToastUtil {

    /**
     * 显示字符串资源
     * @param context 上下文
     * @param resId 字符串资源id
     */
    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示文字
     * @param context 上下文
     * @param text 提示文字
     */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
