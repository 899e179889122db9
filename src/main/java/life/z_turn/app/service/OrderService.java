package life.z_turn.app.service;

import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.OrderEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleOrderEntity;
import life.z_turn.app.entity.UpdatedEntity;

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
 * Each method passes the Authorization header per call. payment sends no body, and payOrderId goes
 * in the query string. Retrofit omits a null query value, so a null payOrderId sends no parameter
 * at all. payment's response is parsed as ErrorEntity. fetchOrderById yields a full OrderEntity
 * while fetchOrders yields SimpleOrderEntity items. updateOrder sends a whole OrderEntity as the
 * PUT body.
 */
public interface OrderService {

    /**
     * 创建订单
     * @param orderEntity 订单信息
     * @param authorization 授权码
     * @param userId 用户id
     * @return 新建订单结果
     */
    @POST("users/{userId}/orders")
    Observable<Response<CreatedEntity>> createOrder(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Body OrderEntity orderEntity
    );

    /**
     * 获取某个订单信息
     * @param authorization 授权码
     * @param userId 用户id
     * @param orderId 订单id
     * @return 返回订单信息
     */
    @GET("users/{userId}/orders/{orderId}")
    Observable<Response<OrderEntity>> fetchOrderById(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("orderId") int orderId
    );

    /**
     * 获取用户的订单列表
     * @param userId 用户id
     * @param authorization 授权码
     * @return 返回用户的订单列表
     */
    @GET("users/{userId}/orders")
    Observable<Response<ResultsEntity<SimpleOrderEntity>>> fetchOrders(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );


    /**
     * 支付订单
     * @param authorization 授权码
     * @param userId 用户id
     * @param orderId 订单id
     * @param payOrderId 支付订单id
     */
    @POST("users/{userId}/payment/orders/{orderId}")
    Observable<Response<ErrorEntity>> payment(
            @Path("userId") int userId,
           @Header("Authorization") String authorization,
           @Path("orderId") int orderId,
           @Query("payOrderId") String payOrderId
    );


    /**
     * 更新订单状态
     * @param authorization 授权码
     * @param userId 用户id
     * @param orderId 订单id
     * @param orderEntity 订单信息
     */
    @PUT("users/{userId}/orders/{orderId}")
    Observable<Response<UpdatedEntity>> updateOrder(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("orderId") int orderId,
            @Body OrderEntity orderEntity
    );
}
