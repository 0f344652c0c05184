/*
 * Extends the inherited paging and filter with an ordering, which stays null until a builder is
 * set.
 */
package com.dortera.boot.elasticsearch.common.query;

/**
 * <p> 文档查询参数：过滤 + 排序 + 分页 </p>
 */
public class QueryParam<T> extends AbstractDocumentParam<T> {

    /**
     * 排序
     */
    private OrderBuilder<T> orderBuilder;

    public OrderBuilder<T> getOrderBuilder() {
        return orderBuilder;
    }

    public void setOrderBuilder(OrderBuilder<T> orderBuilder) {
        this.orderBuilder = orderBuilder;
    }
}
