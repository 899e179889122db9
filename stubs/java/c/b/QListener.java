/*
 * Stand-in for the Bmob pay SDK: the listener of BP.query. succeed gets the order's status; only
 * "SUCCESS" means paid.
 */
package c.b;

public interface QListener {

    void succeed(String status);

    /**
     * BP.query here never calls fail; the Bmob SDK calls it when a query can't be made.
     */
    void fail(int code, String reason);
}
