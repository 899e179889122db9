/*
 * Holds a numeric error code and its message text, both read-only.
 */
package life.z_turn.app.entity;

/**
 * 服务器返回的错误信息
 */
public class ErrorEntity {

    private int code;
    private String error;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
