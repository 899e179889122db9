/*
 * Full details of one gift: name, price and its currency code, images, descriptive texts, an
 * optional seller, sale status and stock, all read-only. The nested Seller holds the seller's name
 * and avatar URL.
 */
package life.z_turn.app.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物的详细信息
 */
public class GiftEntity {

    private String name;
    private int priceType;
    private int price;
    /**
     * The list is empty by default, so an absent image list still reads as empty rather than null.
     */
    private List<String> imgUrls = new ArrayList<>();
    private String basicInformation;
    private String introduce;
    private String notice;
    private Seller seller;
    private int statusType;
    private int inventory;

    public String getName() {
        return name;
    }

    /**
     * @return 0 金币，1 人民币
     */
    public int getPriceType() {
        return priceType;
    }

    public int getPrice() {
        return price;
    }

    public List<String> getImgUrls() {
        return imgUrls;
    }

    public String getBasicInformation() {
        return basicInformation;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getNotice() {
        return notice;
    }

    /**
     * @return 卖家，可能为null
     */
    public Seller getSeller() {
        return seller;
    }

    /**
     * @return 0 在售，1 等待开售，2 暂停销售，其它为已关闭
     */
    public int getStatusType() {
        return statusType;
    }

    public int getInventory() {
        return inventory;
    }

    /**
     * 礼物的卖家
     */
    public static class Seller {

        private String username;
        private String avatarUrl;

        public String getUsername() {
            return username;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }
}
