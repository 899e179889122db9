package life.z_turn.app.service;

import life.z_turn.app.entity.EventEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleEventEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The limit, startingAfter and endingBefore parameters are primitive ints, so they are always
 * sent. A 0 appears in the query as "0" and is never omitted. fetchEventById sends no
 * Authorization header.
 */
public interface EventService {

    /**
     * 获取活动列表
     * @param limit 数量限制
     * @param startingAfter 时间限制
     * @param endingBefore 结束时间限制
     * @return 返回活动列表
     */
    @GET("events")
    Observable<Response<ResultsEntity<SimpleEventEntity>>> fetchEvents(
            @Query("limit") int limit,
            @Query("startingAfter") int startingAfter,
            @Query("endingBefore") int endingBefore
    );

    /**
     * 获取活动详情
     * @param id 活动 id
     * @return 返回活动信息
     */
    @GET("events/{id}")
    Observable<Response<EventEntity>> fetchEventById(
            @Path("id") int id
    );
}
