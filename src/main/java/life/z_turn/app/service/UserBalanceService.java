package life.z_turn.app.service;

import life.z_turn.app.entity.BalanceInfoEntity;
import life.z_turn.app.entity.CreatedEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * getUserBalance is a GET whose path contains getUserBalance. deposit places total in the path as
 * an int. Its payOrderId query is omitted when null. present puts the phone number and total into
 * path segments. The String is URL-encoded, and a null path value makes Retrofit throw. Here
 * authorization comes before userId in the parameter lists.
 */
public interface UserBalanceService {

    /**
     * 请求用户余额信息
     * @param userId 用户id
     * @param authorization 授权码
     */
    @GET("users/{userId}/getUserBalance")
    Observable<Response<BalanceInfoEntity>> getUserBalance(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );

    /**
     * 充值
     * @param authorization 授权码
     * @param userId 用户id
     * @param total 充值金额
     */
    @POST("users/{userId}/deposit/{total}")
    Observable<Response<CreatedEntity>> deposit(
            @Header("Authorization") String authorization,
            @Path("userId") int userId,
            @Path("total") int total,
            @Query("payOrderId") String payOrderId
    );

    /**
     * 赠送余额
     * @param authorization 授权码
     * @param userId 用户id
     * @param total 赠送金额
     */
    @POST("users/{userId}/present/{mobilePhoneNumber}/{total}")
    Observable<Response<CreatedEntity>> present(
            @Header("Authorization") String authorization,
            @Path("userId") int userId,
            @Path("mobilePhoneNumber") String mobilePhoneNumber,
            @Path("total") int total
    );
}
