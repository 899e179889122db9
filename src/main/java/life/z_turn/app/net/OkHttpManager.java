/*
 * Holds one OkHttpClient, created eagerly with the class, so every caller of getInstance shares
 * the same client and its connection pool.
 */
package life.z_turn.app.net;

import okhttp3.OkHttpClient;

/**
 * 网络请求的统一封装类
 * 封装okhttp3包
 */
public class OkHttpManager {

    private OkHttpClient client = new OkHttpClient();

    private OkHttpManager() {}

    private static final OkHttpManager sInstance = new OkHttpManager();
    public static OkHttpManager getInstance() { return sInstance; }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
