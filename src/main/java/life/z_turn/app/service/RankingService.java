/*
 * Declares two Retrofit GETs on one rankings route; the plain form parses a list, the userId form
 * one RankingEntity.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.RankingEntity;
import life.z_turn.app.entity.ResultsEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Each form only parses if the server returns that declared shape.
 */
public interface RankingService {

    /**
     * 获取排行榜
     * @return 返回排行榜列表
     */
    @GET("rankings")
    Observable<Response<ResultsEntity<RankingEntity>>> fetchRankings();


    /**
     * 根据user id来获取排行榜
     * @param userId 用户id
     * @return 返回排行榜
     */
    @GET("rankings")
    Observable<Response<RankingEntity>> fetchRankingByUserId(
            @Query("userId") int userId
    );
}
