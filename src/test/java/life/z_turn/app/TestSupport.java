/*
 * Shared base for the Robolectric tests, with instance hooks that JUnit runs around each test and
 * static helpers that act on screens, lists and dialogs. startServer writes the server's base URL
 * into the system properties the app reads for its API, upload and update endpoints, so it must
 * run before any request is built. The helpers are static so that tests and lambdas can call them
 * without an instance; the waits poll the main looper because answers come from background
 * threads.
 */
package life.z_turn.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.SmsService;
import life.z_turn.app.service.UserService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the test classes: starts the stand-in server on a free port before each test, points the
 * app's settings at it, and stops it after. Its helpers wait for answers that arrive on RxJava's io
 * threads and are handed to the main looper, and read what screens and dialogs show.
 */
public abstract class TestSupport {

    /** Nothing listens on this port, so each request fails to connect. */
    static final String NO_SERVER = "http://127.0.0.1:1/";

    /**
     * A fresh server for each test; leaveWhileLoading reads its report list.
     */
    protected StubServer mServer;

    @Before
    public void setUpServer() {
        mServer = startServer();
    }

    @After
    public void tearDownServer() {
        mServer.stop();
    }

    public static StubServer startServer() {
        // Port 0 lets the system choose a free port, and getBaseUrl carries whichever port was
        // chosen.
        StubServer server = StubServer.start(0);
        // Set again on every start, so a test never sees an earlier server's port.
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
        // Asks the server for a login code; lastSmsCode then reads back the code this request
        // produced so the login call can use it.
        RetrofitManager.create(SmsService.class).requestLoginSmsCode(phone).toBlocking().first();
        SimpleUserEntity user = RetrofitManager.create(UserService.class)
                .loginByMobilePhone(phone, server.lastSmsCode(phone)).toBlocking().first().body();
        // Stored the way the login screen stores it, so screens built afterwards find a logged-in
        // user.
        UserHelper.saveCurrentUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds. The clock moves on
     * too, since delayed messages (Picasso's batches, timers) wait for it.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each advancing the looper clock 20 ms (10 s of looper time in all) and
        // sleeping 20 ms of real time so background threads can post.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    static void waitToast(final String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under v, one a line. */
    static String shown(View v) {
        // A hidden or gone view yields nothing, so visible TextViews inside a hidden parent are
        // left out too.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Any TextView counts as a leaf, including subclasses such as buttons and edit fields.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for a plain view that
        // is not a group, which then yields an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Starts the screen and waits until its progress bar is gone. */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        final T a = Robolectric.buildActivity(type, intent).setup().get();
        // Needs a view with id layout_progress_bar; if findViewById returned null, the wait would
        // throw.
        waitUntil(() -> a.findViewById(R.id.layout_progress_bar).getVisibility() == View.GONE);
        return a;
    }

    static <T extends Activity> T open(Class<T> type, int id) throws Exception {
        // Detail screens take their item id as the int extra named id.
        return open(type, new Intent().putExtra("id", id));
    }

    /**
     * Leaves the screen while its request to NO_SERVER is on the way, lets the failure arrive on
     * the main looper, and checks that the app reported no crash.
     */
    void leaveWhileLoading(ActivityController<?> screen) throws Exception {
        // The screen is destroyed before the failure reaches the main looper, so the callback runs
        // against a dead screen.
        screen.pause().stop().destroy();
        // Gives the connection to NO_SERVER one second of real time to fail on its io thread.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty report list on the server means the late callback produced no crash report.
        assertEquals(0, mServer.getFirService().getReports().size());
    }

    static Activity start(Intent next) throws Exception {
        // Takes the activity class from the intent's component, so any screen a test saw being
        // started can be built.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler_view);
    }

    static View row(Activity a, int i) {
        // Throws if row i has no bound view holder; waitRows makes sure row 0 is bound first.
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    static void waitRows(final Activity a, final int n) throws Exception {
        // Waits for both the item count and a bound first row, because the adapter can hold items
        // before layout binds any of them.
        waitUntil(() -> list(a).getAdapter().getItemCount() == n && list(a).findViewHolderForAdapterPosition(0) != null);
    }

    static AlertDialog dialog() {
        // The cast fails when the latest dialog is not a v7 AlertDialog, for example a
        // DatePickerDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static String latestDialog() {
        return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void pick(int item) {
        // Clicks the list item as if it were tapped, passing the position as both the position and
        // the id.
        dialog().getListView().performItemClick(null, item, item);
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    static String answer() throws Exception {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for a showing v7 dialog and answers it with the button; returns its message. */
    static String answer(int button) throws Exception {
        // A one-element array lets the lambda hand the dialog out; the loop keeps the last showing
        // AlertDialog in shown order.
        final AlertDialog[] shown = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    shown[0] = (AlertDialog) dialog;
                }
            }
            return shown[0] != null;
        });
        // The message is read before the click, because clicking the button dismisses the dialog.
        String message = ((TextView) shown[0].findViewById(android.R.id.message)).getText().toString();
        shown[0].getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
