package life.z_turn.app;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.SmsService;
import life.z_turn.app.service.UserService;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on a free port, points the app's settings at it, and waits for
 * answers that arrive on RxJava's io threads and are handed to the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("zturn.api.url", server.getBaseUrl());
        System.setProperty("qiniu.upload.url", server.getBaseUrl() + "qiniu/upload");
        System.setProperty("fir.api.url", server.getBaseUrl() + "fir/");
        return server;
    }

    /**
     * Logs a seeded or new user in through the app's own services and keeps the user as the
     * login screen does.
     */
    public static SimpleUserEntity login(StubServer server, String phone) {
        RetrofitManager.create(SmsService.class).requestLoginSmsCode(phone).toBlocking().first();
        SimpleUserEntity user = RetrofitManager.create(UserService.class)
                .loginByMobilePhone(phone, server.lastSmsCode(phone)).toBlocking().first().body();
        UserHelper.saveCurrentUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds. The clock moves on
     * too, since delayed messages (Picasso's batches, timers) wait for it.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
