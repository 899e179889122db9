/*
 * Parses a JSON string into an object with a default Gson. That Gson does not use the date format
 * set in RetrofitManager.
 */
package life.z_turn.app.util;

import com.google.gson.Gson;

/**
 * JSON解析工具
 */
public class JSONUtil {

    /**
     * 把JSON字符串解析为对象
     * @param json JSON字符串
     * @param clazz 对象的类型
     * @return 解析得到的对象
     */
    public static <T> T JSONString2Bean(String json, Class<T> clazz) {
        // A new Gson is built on every call; null input yields null.
        return new Gson().fromJson(json, clazz);
    }
}
