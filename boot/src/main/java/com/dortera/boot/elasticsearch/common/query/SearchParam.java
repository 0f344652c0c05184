/*
 * Extends the inherited paging and filter with a second ConditionBuilder for the search condition,
 * which is null until set.
 */
package com.dortera.boot.elasticsearch.common.query;

/**
 * <p> 文档检索参数：过滤 + 检索（按评分排序） + 分页 </p>
 */
public class SearchParam<T> extends AbstractDocumentParam<T> {

    /**
     * 检索条件
     */
    private ConditionBuilder<T> queryBuilder;

    public ConditionBuilder<T> getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(ConditionBuilder<T> queryBuilder) {
        this.queryBuilder = queryBuilder;
    }
}
