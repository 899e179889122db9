/*
 * Holds the name and avatar URL of one event organizer, both read-only.
 */
package life.z_turn.app.entity;

/**
 * 活动的主办方
 */
public class OrganizerEntity {

    private String avatarUrl;
    private String username;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUsername() {
        return username;
    }
}
