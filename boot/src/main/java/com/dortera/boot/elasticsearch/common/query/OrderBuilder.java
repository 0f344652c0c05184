/*
 * Collects field sorts in the order they are added, so asc("a").desc("b") sorts by a and breaks
 * ties by descending b; build returns the live list, not a copy.
 */
package com.dortera.boot.elasticsearch.common.query;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * <p> 排序构造，按添加顺序排序 </p>
 */
public class OrderBuilder<T> {

    private final List<FieldSortBuilder> sorts = new ArrayList<>();

    /**
     * 升序
     */
    public OrderBuilder<T> asc(String field) {
        sorts.add(SortBuilders.fieldSort(field).order(SortOrder.ASC));
        return this;
    }

    /**
     * 降序
     */
    public OrderBuilder<T> desc(String field) {
        sorts.add(SortBuilders.fieldSort(field).order(SortOrder.DESC));
        return this;
    }

    public List<FieldSortBuilder> build() {
        return sorts;
    }
}
