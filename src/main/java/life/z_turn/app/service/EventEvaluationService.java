/*
 * Declares a Retrofit POST that submits a user's evaluation of one event and returns the creation
 * result wrapped in a Response.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.EvaluationEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Unlike the other user routes, it sends no Authorization header.
 */
public interface EventEvaluationService {

    /**
     * 活动评价
     * @param userId 用户id
     * @param eventId 活动id
     * @param evaluationEntity 活动评价信息
     * @return 活动评价结果
     */
    @POST("users/{userId}/evaluation/events/{eventId}")
    Observable<Response<CreatedEntity>> evaluateEvent(
            @Path("userId") int userId,
            @Path("eventId") int eventId,
            @Body EvaluationEntity evaluationEntity
    );
}
