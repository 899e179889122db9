package life.z_turn.app.service;

import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.EventSignInEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * The path placeholder is eventInfo, bound to the String parameter eventId. Retrofit URL-encodes
 * the value, so characters such as "/" are escaped within the segment.
 */
public interface EventSignInService {

    /**
     * 活动签到
     * @param authorization 授权码
     * @param userId 用户id
     * @param eventId 活动id
     * @param eventSignInEntity 活动签到信息
     * @return 请求结果
     */
    @POST("users/{userId}/attendance/{eventInfo}")
    Observable<Response<CreatedEntity>> eventSignIn(
            @Header("Authorization") String authorization,
            @Path("userId") int userId,
            @Path("eventInfo") String eventId,
            @Body EventSignInEntity eventSignInEntity
    );
}
