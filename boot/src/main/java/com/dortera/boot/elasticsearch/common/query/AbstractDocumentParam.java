/*
 * Shared paging and filter settings for document queries, with defaults of page 1 and 10 rows;
 * subclasses add ordering or a scoring condition.
 */
package com.dortera.boot.elasticsearch.common.query;

/**
 * <p> 文档查询参数基类：分页、过滤条件 </p>
 */
public abstract class AbstractDocumentParam<T> {

    /**
     * 页码，从1开始
     */
    private int page = 1;

    /**
     * 每页条数
     */
    private int pageSize = 10;

    /**
     * 过滤条件
     */
    private ConditionBuilder<T> filterBuilder;

    public int getPage() {
        return page;
    }

    /**
     * There is no range check, so zero or negative values are stored as given.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public ConditionBuilder<T> getFilterBuilder() {
        return filterBuilder;
    }

    public void setFilterBuilder(ConditionBuilder<T> filterBuilder) {
        this.filterBuilder = filterBuilder;
    }
}
