package life.z_turn.app.entity;

/**
 * 活动评价
 */
public class EvaluationEntity {

    private int score;
    private String content;

    /**
     * @return 评分，1到5
     */
    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
