package life.z_turn.app.entity;

/**
 * 更新结果
 * Only the status of the answer is read, so the id in its body is left unparsed.
 */
public class UpdatedEntity {
}
