/*
 * Paging state based on cursors, with a page size fixed at 15 and ids that bound the next request.
 * Callers advance it with setStartingAfter.
 */
package life.z_turn.app.entity;

/**
 * 分页参数，保存在本地，不发送为JSON
 */
public class PaginationEntity {

    private int limit = 15;
    /**
     * Both cursors default to 0, and endingBefore has no setter, so it always stays 0.
     */
    private int startingAfter;
    private int endingBefore;

    /**
     * @return 每页数量，返回不足这个数量说明没有更多数据
     */
    public int getLimit() {
        return limit;
    }

    public int getStartingAfter() {
        return startingAfter;
    }

    /**
     * @param startingAfter 上一页最后一项的id，0为第一页
     */
    public void setStartingAfter(int startingAfter) {
        this.startingAfter = startingAfter;
    }

    public int getEndingBefore() {
        return endingBefore;
    }
}
