/*
 * Stand-in for the Bmob pay SDK (c.b.BP): a billing stand-in with no payment channel, so it answers
 * unpaid. pay hands out a fresh order id through PListener.orderId and then reports the payment as
 * not made through PListener.fail; query answers a status other than "SUCCESS" ("NOTPAY") for
 * every order it has not seen paid. Only a test's own call to setPaidForTest(true) makes later
 * payments succeed (their orders then query as "SUCCESS"). Listeners are answered on the main thread.
 */
package c.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BP {

    private static final String TAG = "BP";

    /** Code and reason of the "not paid" answer: the stand-in has no payment channel. */
    public static final int CODE_NOT_PAID = 4000;
    private static final String REASON_NOT_PAID = "未支付";

    private static final Set<String> sPaidOrderIds = new HashSet<>();
    private static boolean sPaidForTest;

    public static void pay(Context context, String title, String descr, double price, boolean alipay,
                           final PListener listener) {
        final String orderId = UUID.randomUUID().toString().replace("-", "");
        final boolean paid;
        synchronized (BP.class) {
            paid = sPaidForTest;
            if (paid) {
                sPaidOrderIds.add(orderId);
            }
        }
        Log.i(TAG, "pay: order=" + orderId + " title=" + title + " price=" + price + " paid=" + paid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.orderId(orderId);
                if (paid) {
                    listener.succeed();
                } else {
                    listener.fail(CODE_NOT_PAID, REASON_NOT_PAID);
                }
            }
        });
    }

    public static void query(Context context, String orderId, final QListener listener) {
        final String status;
        synchronized (BP.class) {
            status = sPaidOrderIds.contains(orderId) ? "SUCCESS" : "NOTPAY";
        }
        Log.i(TAG, "query: order=" + orderId + " status=" + status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.succeed(status);
            }
        });
    }

    /**
     * Frees a pay request still in progress. The stand-in keeps none, so there is nothing to free.
     */
    public static void ForceFree() {
        Log.i(TAG, "ForceFree");
    }

    /**
     * Test hook: with true, later pay calls succeed and their orders query as "SUCCESS"; with
     * false, payments are not made again.
     */
    public static synchronized void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }
}
