/*
 * Holds one delivery address with its id, consignee, phone, address and default flag, and has a
 * getter and setter for each.
 */
package life.z_turn.app.entity;

import java.io.Serializable;

/**
 * 收货地址
 * It is Serializable because a chosen address is handed back to the ordering screen in a Bundle.
 */
public class AddressEntity implements Serializable {

    private int id;
    private String consignee;
    private String phone;
    private String address;
    /**
     * This is stored as an int rather than a boolean. The list adapter shows the default tag only
     * when the value equals 1.
     */
    private int isDefault;

    /**
     * An id that was never set reads as 0.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return 1为默认地址，0为非默认
     */
    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
