/*
 * Null-safe emptiness checks. A string of spaces has a length above 0, so it counts as not empty.
 */
package life.z_turn.app.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * @return true 如果字符串为null或长度为0
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true 如果字符串不为null且长度不为0
     */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
