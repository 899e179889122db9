package life.z_turn.app.entity;

/**
 * 删除结果，包含被删除对象的id
 */
public class DeletedEntity {

    private int id;

    public int getId() {
        return id;
    }
}
