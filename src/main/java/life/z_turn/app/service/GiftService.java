package life.z_turn.app.service;

import life.z_turn.app.entity.GiftEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleGiftEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * fetchGiftById and fetchSimpleGiftById share the path gifts/{id}. Only the isSimple query
 * differs. The body is parsed into a different type per method, so the server must return the
 * matching shape.
 */
public interface GiftService {

    /**
     * 获取礼物列表
     * @return 礼物列表
     */
    @GET("gifts")
    Observable<Response<ResultsEntity<SimpleGiftEntity>>> fetchGifts();

    /**
     * 获取某个礼物的信息
     * @param id 礼物 id
     * @return 返回礼物信息
     */
    @GET("gifts/{id}")
    Observable<Response<GiftEntity>> fetchGiftById(
            @Path("id") int id
    );

    /**
     * 获取某个礼物的简要信息
     * @param id 礼物 id
     * @param isSimple 简要选项，1 为简要
     * @return 返回礼物信息
     */
    @GET("gifts/{id}")
    Observable<Response<SimpleGiftEntity>> fetchSimpleGiftById(
            @Path("id") int id,
            @Query("isSimple") int isSimple
    );
}
