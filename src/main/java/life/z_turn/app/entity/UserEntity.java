/*
 * Full user profile, used both to read a user and to send changes. Reference fields start as null,
 * so a partial object carries only what a caller set. The gender and character getters turn an
 * unset value into 0.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 用户的完整信息
 * The numbers are boxed so that an unset one stays null and Gson leaves it out of a PUT body.
 * A PUT then changes only the fields that were set.
 */
public class UserEntity {

    /**
     * Has a setter but no getter; it is written only so that it gets serialized.
     */
    private Integer id;
    private String sessionToken;
    private String avatarUrl;
    private String username;
    private String mobilePhoneNumber;
    private Integer genderId;
    private Integer characterId;
    private Date birthday;

    /**
     * Autoboxes the int, so once this is called the id is always sent, even when it is 0.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /**
     * @return 性别id，0为未设置
     */
    public int getGenderId() {
        // An unset gender and an explicit 0 both come back as 0, so callers cannot tell them
        // apart.
        return genderId == null ? 0 : genderId;
    }

    public void setGenderId(int genderId) {
        this.genderId = genderId;
    }

    /**
     * @return 性格id，0为未设置
     */
    public int getCharacterId() {
        // The same null-to-0 mapping as getGenderId.
        return characterId == null ? 0 : characterId;
    }

    public void setCharacterId(int characterId) {
        this.characterId = characterId;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
