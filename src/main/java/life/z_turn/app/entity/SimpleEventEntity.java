/*
 * Read-only holder for one row of an event list. It has no setters, so its fields are filled only
 * by deserialization, such as the Gson converter in RetrofitManager, and are read through the
 * getters.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 活动的简要信息，用于活动列表
 */
public class SimpleEventEntity {

    private int id;
    private String title;
    private String avatarUrl;
    private String tag;
    private String imgUrl;
    private int statusType;
    /**
     * Null when the response carries no start time.
     */
    private Date startTime;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return 发布者的头像
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTag() {
        return tag;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * @return 活动状态：0 未开始，1 进行中，2 已结束，3 已取消，其它为已关闭
     */
    public int getStatusType() {
        return statusType;
    }

    public Date getStartTime() {
        return startTime;
    }
}
