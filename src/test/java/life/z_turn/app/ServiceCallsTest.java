/*
 * Calls two Retrofit services directly against the server, blocks on each RxJava observable with
 * toBlocking().first(), and checks success bodies and error codes. code() asserts that a call
 * failed and parses its error body into ErrorEntity to read the numeric code.
 */
package life.z_turn.app;

import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.EventSignInEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.EventSignInService;
import life.z_turn.app.service.UserService;
import life.z_turn.app.util.JSONUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest extends TestSupport {

    @Test
    public void meAnswersForTheSessionOnly() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000002");
        UserService service = RetrofitManager.create(UserService.class);
        // A valid session answers with code 0 in the body.
        Response<ErrorEntity> response = service.me(user.getSessionToken()).toBlocking().first();
        assertTrue(response.isSuccess());
        assertEquals(0, response.body().getCode());

        // An unknown token and a token used after logout both give code 103.
        assertEquals(103, code(service.me("not-a-token").toBlocking().first()));
        service.logout(user.getSessionToken()).toBlocking().first();
        assertEquals(103, code(service.me(user.getSessionToken()).toBlocking().first()));
    }

    @Test
    public void eventSignInOncePerJoinedEvent() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000002");
        EventSignInService service = RetrofitManager.create(EventSignInService.class);
        Response<CreatedEntity> response = signIn(service, user.getSessionToken(), user.getId(), "1");
        assertTrue(response.isSuccess());
        assertTrue(response.body().getId() > 0);

        // Signing in a second time to event 1 gives 121, and events 2, 6 and 99 each fail with
        // their own code.
        assertEquals(121, code(signIn(service, user.getSessionToken(), user.getId(), "1")));
        assertEquals(108, code(signIn(service, user.getSessionToken(), user.getId(), "2")));
        assertEquals(120, code(signIn(service, user.getSessionToken(), user.getId(), "6")));
        assertEquals(107, code(signIn(service, user.getSessionToken(), user.getId(), "99")));
        // A user id that does not belong to the session is refused with 103, the same code as an
        // invalid token.
        assertEquals(103, code(signIn(service, user.getSessionToken(), 3, "5")));
        assertEquals(103, code(signIn(service, "not-a-token", user.getId(), "1")));
    }

    private static Response<CreatedEntity> signIn(EventSignInService service, String token, int userId,
                                                  String eventId) {
        return service.eventSignIn(token, userId, eventId, new EventSignInEntity()).toBlocking().first();
    }

    /**
     * The error body is a stream that can be read only once, so code() must not be called twice on
     * the same response.
     */
    private static int code(Response<?> response) throws Exception {
        assertFalse(response.isSuccess());
        return JSONUtil.JSONString2Bean(response.errorBody().string(), ErrorEntity.class).getCode();
    }
}
