/*
 * Stand-in for the Bmob pay SDK (c.b.BP): a billing stand-in with no payment channel, so it answers
 * unpaid. pay hands out a fresh order id through PListener.orderId and then reports the payment as
 * not made through PListener.fail; query answers a status other than "SUCCESS" ("NOTPAY") for
 * every order. Listeners are answered on the main thread.
 */
package c.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class BP {

    private static final String TAG = "BP";

    /** Code and reason of the "not paid" answer: the stand-in has no payment channel. */
    private static final int CODE_NOT_PAID = 4000;
    private static final String REASON_NOT_PAID = "未支付";
    private static final String STATUS_NOT_PAID = "NOTPAY";

    /**
     * The context, descr and alipay arguments are not used, and no Alipay or WeChat payment is
     * started, unlike the Bmob SDK, which opens the chosen payment channel.
     */
    public static void pay(Context context, String title, String descr, double price, boolean alipay,
                           final PListener listener) {
        final String orderId = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "pay: order=" + orderId + " title=" + title + " price=" + price);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.orderId(orderId);
                listener.fail(CODE_NOT_PAID, REASON_NOT_PAID);
            }
        });
    }

    public static void query(Context context, String orderId, final QListener listener) {
        Log.i(TAG, "query: order=" + orderId + " status=" + STATUS_NOT_PAID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.succeed(STATUS_NOT_PAID);
            }
        });
    }

    /**
     * Frees a pay request still in progress. The stand-in keeps none, so there is nothing to free.
     */
    public static void ForceFree() {
        Log.i(TAG, "ForceFree");
    }
}
