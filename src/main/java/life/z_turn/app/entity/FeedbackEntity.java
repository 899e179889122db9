/*
 * Outgoing payload carrying the text of one piece of user feedback.
 */
package life.z_turn.app.entity;

/**
 * 用户反馈
 */
public class FeedbackEntity {

    private String content;

    public void setContent(String content) {
        this.content = content;
    }
}
