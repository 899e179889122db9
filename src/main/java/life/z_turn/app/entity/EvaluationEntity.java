/*
 * Outgoing payload for a rating and a text review; it has setters but no getters.
 */
package life.z_turn.app.entity;

/**
 * 活动评价
 */
public class EvaluationEntity {

    private int score;
    private String content;

    /**
     * @param score 评分，1到5
     */
    public void setScore(int score) {
        this.score = score;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
