/*
 * One participation record holds its own id, whether the joining is active or cancelled, and a
 * summary of the event. The status has a setter so that it can be changed in place.
 */
package life.z_turn.app.entity;

/**
 * 用户参加活动的记录
 */
public class JoinedRecordEntity {

    private int id;
    private int joinedStatusType;
    private SimpleEventEntity event;

    public int getId() {
        return id;
    }

    /**
     * @return 0 已参加，1 已取消
     */
    public int getJoinedStatusType() {
        return joinedStatusType;
    }

    public void setJoinedStatusType(int joinedStatusType) {
        this.joinedStatusType = joinedStatusType;
    }

    public SimpleEventEntity getEvent() {
        return event;
    }
}
