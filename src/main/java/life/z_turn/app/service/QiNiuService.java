/*
 * Declares a Retrofit GET that asks the server for an upload token, authorized only by the header
 * value and taking no user id.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.QiNiuUploadTokenEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface QiNiuService {

    /**
     * 请求七牛上传Token
     * @param authorization 授权码
     * @return 返回上传凭证
     */
    @GET("requestUploadToken")
    Observable<Response<QiNiuUploadTokenEntity>> requestUploadToken(
            @Header("Authorization") String authorization
    );
}
