/*
 * Stand-in for the Bmob pay SDK: the listener of BP.pay. orderId comes first, then one of the
 * others.
 */
package c.b;

public interface PListener {

    void orderId(String orderId);

    /**
     * BP.pay here never calls succeed or unknow; the Bmob SDK uses them for a completed or
     * undetermined payment.
     */
    void succeed();

    void fail(int code, String reason);

    void unknow();
}
