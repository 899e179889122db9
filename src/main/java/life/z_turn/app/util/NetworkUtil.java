/*
 * Reports the type of the active network as a ConnectivityManager TYPE_ constant.
 */
package life.z_turn.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtil {

    /**
     * 获取当前网络类型
     * @return ConnectivityManager.TYPE_*，没有网络时为-1
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active. That case maps to -1, so callers
        // can test for connectivity without a null check.
        return info == null ? -1 : info.getType();
    }
}
