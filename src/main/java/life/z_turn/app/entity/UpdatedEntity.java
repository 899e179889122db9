package life.z_turn.app.entity;

/**
 * 更新结果，包含被更新对象的id
 */
public class UpdatedEntity {

    private int id;

    public int getId() {
        return id;
    }
}
