/*
 * Declares a Retrofit GET for the events a user published, parsed as a list of SimpleEventEntity,
 * the same summary type EventService.fetchEvents returns.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleEventEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

import rx.Observable;

public interface UserPublishedRecordService {

    /**
     * 获取用户发布活动的列表
     * @param userId 用户id
     * @param authorization 授权码
     * @return 用户发布活动的列表
     */
    @GET("users/{userId}/publishedRecords")
    Observable<Response<ResultsEntity<SimpleEventEntity>>> fetchPublishedRecords(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );
}
