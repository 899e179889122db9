/*
 * Read-only list item for a gift, filled only by deserialization because it has no setters. The
 * price is a plain int whose unit follows getPriceType.
 */
package life.z_turn.app.entity;

/**
 * 礼物的简要信息，用于礼物列表
 */
public class SimpleGiftEntity {

    private int id;
    private String name;
    private int price;
    private int priceType;
    private String tag;
    private String imgUrl;
    /**
     * Stays 0 if the response omits it, which reads the same as an explicit zero.
     */
    private int inventory;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    /**
     * @return 0 金币，其它为人民币
     */
    public int getPriceType() {
        return priceType;
    }

    public String getTag() {
        return tag;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * @return 库存
     */
    public int getInventory() {
        return inventory;
    }
}
