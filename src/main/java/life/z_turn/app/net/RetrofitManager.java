/*
 * Builds Retrofit service implementations. Each create call assembles a fresh Retrofit with the
 * client from OkHttpManager, the shared Gson with its date format, and the RxJava call adapter, so
 * service methods can return Observables.
 */
package life.z_turn.app.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 创建Retrofit网络请求接口
 * The base URL is read from the system property zturn.api.url at each create() call, so it can be
 * changed after the app has started. The default is the stand-in server on this machine. No
 * Authorization header is added here; each service method passes its own.
 */
public class RetrofitManager {

    /**
     * Used when the property is unset. Retrofit requires a base URL that ends in a slash.
     */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765/";

    /**
     * Dates travel as ISO 8601 with milliseconds and a zone offset, e.g.
     * "2016-05-01T10:00:00.000+08:00".
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            .create();

    /**
     * No instances; everything here is static.
     */
    private RetrofitManager() {}

    /**
     * 创建网络请求接口
     * @param service 接口的类
     * @return 接口的实现
     */
    public static <T> T create(Class<T> service) {
        // Building a new Retrofit on every call is what lets a changed base URL take effect on the
        // next create.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("zturn.api.url", DEFAULT_BASE_URL))
                .client(OkHttpManager.getInstance().getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }
}
