package life.z_turn.app.service;

import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.JoinedRecordEntity;
import life.z_turn.app.entity.ResultsEntity;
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
 * fetchJoinedRecords and fetchJoinStatus share one GET path. The eventId query switches the parsed
 * response from a list to a single JoinedRecordEntity. Since eventId is an int it is always sent.
 * Cancelling is a PUT with a JoinedRecordEntity body rather than a DELETE. createJoinedRecord
 * sends no body. Its payOrderId query is dropped when null, and its response is parsed as
 * ErrorEntity.
 */
public interface UserJoinedRecordService {

    /**
     * 获取用户已参与的活动列表
     * @param userId 用户id
     * @param authorization 授权码
     * @return 返回用户已参与的活动列表
     */
    @GET("users/{userId}/joinedRecords")
    Observable<Response<ResultsEntity<JoinedRecordEntity>>> fetchJoinedRecords(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );

    /**
     * 加入活动
     * @param userId 用户id
     * @param authorization 授权码
     * @param eventId 活动id
     * @param payOrderId 支付订单id
     * @return 返回加入活动结果
     */
    @POST("users/{userId}/participation/events/{eventId}")
    Observable<Response<ErrorEntity>> createJoinedRecord(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("eventId") int eventId,
            @Query("payOrderId") String payOrderId
    );

    /**
     * 取消加入
     * @param userId 用户id
     * @param authorization 授权码
     * @param recordId 已加入活动id
     * @param joinedRecordEntity 参加活动信息
     * @return 取消加入结果
     */
    @PUT("users/{userId}/joinedRecords/{recordId}")
    Observable<Response<UpdatedEntity>> cancelJoined(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Path("recordId") int recordId,
            @Body JoinedRecordEntity joinedRecordEntity
    );


    /**
     * 根据活动id获取状态
     * @param userId 用户id
     * @param authorization 授权码
     * @param eventId 活动id
     * @return  加入状态
     */
    @GET("users/{userId}/joinedRecords")
    Observable<Response<JoinedRecordEntity>> fetchJoinStatus(
            @Path("userId") int userId,
            @Header("Authorization") String authorization,
            @Query("eventId") int eventId
    );
}
