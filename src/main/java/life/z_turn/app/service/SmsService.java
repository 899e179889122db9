/*
 * Declares a Retrofit POST that requests a login SMS code, sending the phone number as a query
 * parameter with no body or Authorization header.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.ErrorEntity;

import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface SmsService {

    /**
     * 请求登录短信验证码
     * @param mobilePhoneNumber 手机号码
     * @return 请求结果
     */
    @POST("requestLoginSmsCode")
    Observable<Response<ErrorEntity>> requestLoginSmsCode(
            @Query("mobilePhoneNumber") String mobilePhoneNumber
    );
}
