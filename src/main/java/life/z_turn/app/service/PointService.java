/*
 * Declares a Retrofit GET on the user's point-record route; the JSON list is parsed into
 * CoinRecordEntity items, and the Response wrapper keeps the HTTP status visible to callers.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.CoinRecordEntity;
import life.z_turn.app.entity.ResultsEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

import rx.Observable;

public interface PointService {

    /**
     * 获取用户的历史积分记录
     * @param userId 用户id
     * @param authorization 授权码
     * @return 返回历史积分记录列表
     */
    @GET("users/{userId}/pointRecords")
    Observable<Response<ResultsEntity<CoinRecordEntity>>> fetchCoinRecords(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );
}
