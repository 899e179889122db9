/*
 * Declares a Retrofit POST that sends a feedback body with no Authorization header or user id,
 * returning the creation result inside a Response.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.FeedbackEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface FeedbackService {

    /**
     * 创建反馈信息
     * @param feedbackEntity 反馈内容
     * @return 反馈结果
     */
    @POST("feedback")
    Observable<Response<CreatedEntity>> createFeedback(
            @Body FeedbackEntity feedbackEntity
    );
}
