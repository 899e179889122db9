/*
 * Declares one Retrofit GET that fetches a user's attendance records as a list, returning the raw
 * Response so callers can read the HTTP status and error body.
 */
package life.z_turn.app.service;

import life.z_turn.app.entity.AttendanceRecordEntity;
import life.z_turn.app.entity.ResultsEntity;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

import rx.Observable;

public interface AttendanceRecordService {

    /**
     * 请求出席记录
     * @param userId 用户id
     * @param authorization 授权码
     * @return 返回出席记录
     */
    @GET("users/{userId}/attendanceRecords")
    Observable<Response<ResultsEntity<AttendanceRecordEntity>>> findAttendanceRecords(
            @Path("userId") int userId,
            @Header("Authorization") String authorization
    );
}
