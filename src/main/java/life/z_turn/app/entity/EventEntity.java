/*
 * Full details of one event: display texts, image URLs, status and reward codes, points, publisher
 * id, organizers, sponsors and head counts. Every field is read-only, and the int codes are
 * explained on their getters.
 */
package life.z_turn.app.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动的详细信息
 */
public class EventEntity {

    /**
     * The list starts empty so that the getter does not return null when no value replaces it.
     * Organizers and sponsors have no such default and may stay null.
     */
    private List<String> imgUrls = new ArrayList<>();
    private String title;
    private String basicInformation;
    private String introduce;
    private String notice;
    private int statusType;
    private int rewardType;
    private int points;
    private int userId;
    private int pointType;
    private List<OrganizerEntity> organizers;
    private List<SponsorEntity> sponsors;
    private int maxTotal;
    private int joinedNum;

    public List<String> getImgUrls() {
        return imgUrls;
    }

    public String getTitle() {
        return title;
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
     * @return 活动状态：0 未开始，1 进行中，2 已结束，3 已取消，4 已关闭，5 无需报名
     */
    public int getStatusType() {
        return statusType;
    }

    /**
     * @return 0 无奖励，1 奖励金币，2 需要花费
     */
    public int getRewardType() {
        return rewardType;
    }

    public int getPoints() {
        return points;
    }

    /**
     * @return 发布者的用户id
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @return 0 金币，1 人民币
     */
    public int getPointType() {
        return pointType;
    }

    public List<OrganizerEntity> getOrganizers() {
        return organizers;
    }

    public List<SponsorEntity> getSponsors() {
        return sponsors;
    }

    /**
     * @return 人数上限，0为不限
     */
    public int getMaxTotal() {
        return maxTotal;
    }

    /**
     * The number of people already joined; when maxTotal is 0 there is no cap to compare it with.
     */
    public int getJoinedNum() {
        return joinedNum;
    }
}
