/*
 * Bundles one filter ConditionBuilder with the aggregations to compute over the matching
 * documents; both stay null until set.
 */
package com.dortera.boot.elasticsearch.common.query;

import java.util.List;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

/**
 * <p> 聚合参数：过滤条件 + 聚合 </p>
 */
public class AggregationParam<T> {

    /**
     * 过滤条件
     */
    private ConditionBuilder<T> filterBuilder;

    /**
     * 聚合
     */
    private List<AbstractAggregationBuilder<?>> aggregationBuilders;

    public ConditionBuilder<T> getFilterBuilder() {
        return filterBuilder;
    }

    public void setFilterBuilder(ConditionBuilder<T> filterBuilder) {
        this.filterBuilder = filterBuilder;
    }

    public List<AbstractAggregationBuilder<?>> getAggregationBuilders() {
        return aggregationBuilders;
    }

    /**
     * The list is stored by reference, so anything the caller adds later still shows here.
     */
    public void setAggregationBuilders(List<AbstractAggregationBuilder<?>> aggregationBuilders) {
        this.aggregationBuilders = aggregationBuilders;
    }
}
