package life.z_turn.app.service;

import life.z_turn.app.entity.AddressEntity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.DeletedEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.UpdatedEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit interface for a user's addresses. Every call returns Observable<Response<...>>, so a
 * non-2xx status still arrives as a Response and must be checked through its status or success
 * flag. Only network or parsing failures reach onError. findAddresses and findDefaultAddresses hit
 * the same GET path. The isDefault query is the only difference. Because it is an int, it is
 * always sent, and 0 goes out as "isDefault=0".
 */
public interface AddressService {

    /**
     * 创建收货地址
     * @param addressEntity 收货地址数据
     * @param authorization 授权码
     * @return 创建结果
     */
    @POST("users/{userId}/addresses")
    Observable<Response<CreatedEntity>> createAddress(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Body AddressEntity addressEntity
    );

    /**
     * 删除收货地址
     * @param userId 用户id
     * @param authorization 授权码
     * @param addressId 收货地址id
     * @return 删除结果
     */
    @DELETE("users/{userId}/addresses/{addressId}")
    Observable<Response<DeletedEntity>> deleteAddress(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("addressId") int addressId
    );

    /**
     * 更新收货地址
     * @param userId 用户id
     * @param authorization 授权码
     * @param addressId 收货地址id
     * @param addressEntity 更新收货地址信息
     * @return 更新结果
     */
    @PUT("users/{userId}/addresses/{addressId}")
    Observable<Response<UpdatedEntity>> updateAddress(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("addressId") int addressId,
            @Body AddressEntity addressEntity
    );

    /**
     * 获取收货地址
     * @param userId 用户id
     * @param authorization 授权码
     * @return 返回收货地址列表
     */
    @GET("users/{userId}/addresses")
    Observable<Response<ResultsEntity<AddressEntity>>> findAddresses(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );

    /**
     * 根据isDefault查询地址
     * @param userId 用户id
     * @param authorization 授权码
     * @param isDefault 默认选项，1为默认
     * @return 返回收货地址列表
     */
    @GET("users/{userId}/addresses")
    Observable<Response<ResultsEntity<AddressEntity>>> findDefaultAddresses(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Query("isDefault") int isDefault
    );
}
