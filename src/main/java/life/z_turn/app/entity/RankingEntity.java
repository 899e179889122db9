/*
 * One leaderboard row holds the rank position, avatar URL, username and income total, all
 * read-only with no setters.
 */
package life.z_turn.app.entity;

/**
 * 排行榜中的一项
 */
public class RankingEntity {

    private int ranking;
    private String avatarUrl;
    private String username;
    private int income;

    public int getRanking() {
        return ranking;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUsername() {
        return username;
    }

    public int getIncome() {
        return income;
    }
}
