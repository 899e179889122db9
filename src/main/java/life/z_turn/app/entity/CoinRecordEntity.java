/*
 * One entry in the coin history. It holds a description, a direction, the points moved, when it
 * happened and the balance left afterwards. All fields are read-only.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 金币（积分）的收支记录
 */
public class CoinRecordEntity {

    private String description;
    private int type;
    private int points;
    private Date createdAt;
    private int balance;

    public String getDescription() {
        return description;
    }

    /**
     * @return 0 支出，1 收入
     */
    public int getType() {
        return type;
    }

    public int getPoints() {
        return points;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @return 此记录之后的余额
     */
    public int getBalance() {
        return balance;
    }
}
