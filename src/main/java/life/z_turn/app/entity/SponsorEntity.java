/*
 * Read-only sponsor name and avatar for an event, filled by deserialization alone.
 */
package life.z_turn.app.entity;

/**
 * 活动的赞助方
 */
public class SponsorEntity {

    private String avatarUrl;
    private String username;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUsername() {
        return username;
    }
}
