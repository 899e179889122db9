/*
 * Thin static wrappers over one private preferences file for user data. Every getter falls back to
 * 0 or an empty string, so an unsaved key reads the same as a saved zero or empty value.
 */
package life.z_turn.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存当前用户信息的SharedPreferences工具
 * It uses its own file rather than the default preferences, so clear() on logout leaves the
 * app's settings alone.
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "user_info";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates memory at once and writes to disk in the background. Each put uses its own
        // editor, so several puts are separate commits.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * @return 保存的值，未保存时为0
     */
    public static int getInt(Context context, String key) {
        // For example, a user id that was never saved reads as 0.
        return getPreferences(context).getInt(key, 0);
    }

    /**
     * @return 保存的值，未保存时为""
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * @return 保存的值，未保存时为0
     */
    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    /**
     * 清除保存的所有用户信息
     */
    public static void clear(Context context) {
        // Removes every key in this file, including ones written by other callers of this class.
        getPreferences(context).edit().clear().apply();
    }
}
