/*
 * Carries only the id given to a newly created object, and that id is read-only.
 */
package life.z_turn.app.entity;

/**
 * 创建结果，包含新建对象的id
 */
public class CreatedEntity {

    private int id;

    public int getId() {
        return id;
    }
}
