/*
 * Order details used in both directions. Each int getter maps a null field to 0, so callers always
 * get plain ints. Meanwhile the fields themselves keep null for anything never set.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 订单的详细信息，也是创建和更新订单时发送的内容
 * The numbers are boxed so that an unset one stays null and Gson leaves it out of the body. An
 * update that sets only the status then changes nothing else.
 */
public class OrderEntity {

    private Integer id;
    private Integer giftId;
    private String message;
    private Integer quantity;
    /**
     * The full address object is carried in the order, not just its id.
     */
    private AddressEntity address;
    private Integer totalFee;
    private String name;
    private Integer statusType;
    private Integer priceType;
    private Integer price;
    /**
     * There is no setter and no default, so this stays null unless it is filled by parsing.
     */
    private Date createdAt;

    /**
     * @return 订单id，0为尚未创建
     */
    public int getId() {
        // Example: an order built locally without a setId call has a null id and reports 0 here.
        return id == null ? 0 : id;
    }

    public void setId(int id) {
        // The int is auto-boxed on assignment, so once set the field cannot become null again
        // through this class.
        this.id = id;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getQuantity() {
        return quantity == null ? 0 : quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public AddressEntity getAddress() {
        return address;
    }

    public void setAddress(AddressEntity address) {
        this.address = address;
    }

    public int getTotalFee() {
        return totalFee == null ? 0 : totalFee;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 0 未付款，1 已付款，2 已取消，3 处理中，4 已完成，5 已关闭，6 配送中
     */
    public int getStatusType() {
        return statusType == null ? 0 : statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    /**
     * @return 0 金币，其它为人民币
     */
    public int getPriceType() {
        return priceType == null ? 0 : priceType;
    }

    public int getPrice() {
        return price == null ? 0 : price;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
