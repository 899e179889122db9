/*
 * Read-only order row for a list, filled only by deserialization. The status and price type are
 * plain ints whose meanings are given on their getters.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 订单的简要信息，用于订单列表
 */
public class SimpleOrderEntity {

    private int id;
    private int priceType;
    /**
     * Sent by the server next to price and quantity; nothing here checks that it equals their
     * product.
     */
    private int totalFee;
    private String name;
    private int price;
    private int quantity;
    private Date createdAt;
    private int statusType;

    public int getId() {
        return id;
    }

    /**
     * @return 0 金币，1 人民币
     */
    public int getPriceType() {
        return priceType;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @return 0 未付款，1 已付款，2 已取消，3 处理中，4 已完成，5 已关闭
     */
    public int getStatusType() {
        return statusType;
    }
}
