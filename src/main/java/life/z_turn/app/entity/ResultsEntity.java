/*
 * Generic wrapper for a list response. The list starts empty, so getResults gives an empty list
 * when no results are filled in.
 */
package life.z_turn.app.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器返回的列表结果
 * @param <T> 列表项的类型
 */
public class ResultsEntity<T> {

    private List<T> results = new ArrayList<>();

    public List<T> getResults() {
        return results;
    }
}
