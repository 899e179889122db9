/*
 * One attendance record holds the event's id and title and the check-in time; the fields are
 * read-only since they have no setters.
 */
package life.z_turn.app.entity;

import java.util.Date;

/**
 * 活动签到（出席）记录
 */
public class AttendanceRecordEntity {

    private int eventId;
    private String title;
    private Date createdAt;

    public int getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return 签到时间
     */
    public Date getCreatedAt() {
        return createdAt;
    }
}
