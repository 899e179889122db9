/*
 * Reads the screen width and converts dp to pixels, both from the resources' display metrics.
 */
package life.z_turn.app.util;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtil {

    /**
     * @return 屏幕宽度的像素数
     */
    public static int getDisplayWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp转换为px
     * @param dp dp值
     * @return 四舍五入后的px值
     */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for positive values: 3dp at density 1.5
        // gives 4.5 + 0.5 = 5px.
        return (int) (dp * density + 0.5f);
    }
}
