/*
 * Login result holding the user's id, session token and profile basics. Unlike the list entities
 * it has setters, so it can be built or changed locally as well as parsed.
 */
package life.z_turn.app.entity;

/**
 * 用户的简要信息，登录时返回
 */
public class SimpleUserEntity {

    private int id;
    /**
     * Sent together with the id on authenticated requests; AttendanceRecordFragment passes both to
     * findAttendanceRecords.
     */
    private String sessionToken;
    private String avatarUrl;
    private String username;
    private String mobilePhoneNumber;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionToken() {
        return sessionToken;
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
}
