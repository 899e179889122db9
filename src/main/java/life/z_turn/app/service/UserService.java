package life.z_turn.app.service;

import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.entity.UserEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * loginByMobilePhone is a GET, so the phone number and SMS code both travel in the query string.
 * The smsCode parameter is sent under the name "code", and no Authorization header is needed. me
 * parses its response as ErrorEntity. fetchUser and updateUser take the header before the id.
 */
public interface UserService {

    /**
     * 根据手机号码及短信验证码登录
     * @param mobilePhoneNumber 手机号码
     * @param smsCode 短信验证码
     */
    @GET("loginByMobilePhone")
    Observable<Response<SimpleUserEntity>> loginByMobilePhone(
            @Query("mobilePhoneNumber") String mobilePhoneNumber,
            @Query("code") String smsCode
    );


    /**
     * 获取用户信息
     * @param authorization 授权码
     */
    @GET("users/me")
    Observable<Response<ErrorEntity>> me(
            @Header("Authorization") String authorization
    );

    /**
     * 根据id获取用户信息
     * @param id 用户id
     * @param authorization 授权码
     * @return 返回用户信息
     */
    @GET("users/{id}")
    Observable<Response<UserEntity>> fetchUser(
            @Header("Authorization") String authorization,
            @Path("id") int id
    );

    /**
     * 更新用户信息
     * @param authorization 授权码
     * @param id 用户id
     * @param userEntity 需要更新的用户信息
     * @return 返回更新的结果
     */
    @PUT("users/{id}")
    Observable<Response<UpdatedEntity>> updateUser(
            @Header("Authorization") String authorization,
            @Path("id") int id,
            @Body UserEntity userEntity
    );

    /**
     * Sends only the Authorization header, with no body, and parses the reply as ErrorEntity.
     */
    @POST("logout")
    Observable<Response<ErrorEntity>> logout(
            @Header("Authorization") String authorization
    );
}
