package life.z_turn.app.entity;

/**
 * 活动签到信息
 * The event is named by the path, so the body carries nothing more.
 */
public class EventSignInEntity {
}
