/*
 * Holds one page of results and the overall hit count, both fixed at construction; the records
 * list is kept by reference, not copied.
 */
package com.dortera.boot.elasticsearch.common;

import java.util.List;

/**
 * <p> 分页结果 </p>
 */
public class PageResult<T> {

    /**
     * 总条数
     */
    private final long total;

    /**
     * 当前页数据
     */
    private final List<T> records;

    public PageResult(long total, List<T> records) {
        this.total = total;
        this.records = records;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }
}
