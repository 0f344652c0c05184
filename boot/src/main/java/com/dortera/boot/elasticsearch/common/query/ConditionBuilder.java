/*
 * Builds one bool query from chained calls, converting each value by the date rules of the
 * document type's cached field. eq and range add non-scoring filter clauses, and match adds a
 * scoring must clause; every method returns this, and build returns the same live query rather
 * than a copy.
 */
package com.dortera.boot.elasticsearch.common.query;

import com.dortera.boot.elasticsearch.support.DocumentIndexCache;
import com.dortera.boot.elasticsearch.support.FieldWrapper;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * <p> 查询条件构造 </p>
 * 字段名为索引字段名，日期值按字段@Field的format/pattern转换
 */
public class ConditionBuilder<T> {

    private final Class<T> docType;

    private final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

    public ConditionBuilder(Class<T> docType) {
        this.docType = docType;
    }

    /**
     * 等值过滤（term）
     */
    public ConditionBuilder<T> eq(String field, Object value) {
        boolQueryBuilder.filter(QueryBuilders.termQuery(field, convert(field, value)));
        return this;
    }

    /**
     * 范围过滤（gte/lte），为空则不限
     */
    public ConditionBuilder<T> range(String field, Object from, Object to) {
        boolQueryBuilder.filter(QueryBuilders.rangeQuery(field).gte(convert(field, from)).lte(convert(field, to)));
        return this;
    }

    /**
     * 全文检索（match），参与评分
     */
    public ConditionBuilder<T> match(String field, Object text) {
        boolQueryBuilder.must(QueryBuilders.matchQuery(field, convert(field, text)));
        return this;
    }

    public BoolQueryBuilder build() {
        return boolQueryBuilder;
    }

    private Object convert(String field, Object value) {
        DocumentIndexCache.DocumentIndex documentIndex = DocumentIndexCache.getDocumentIndex(docType);
        FieldWrapper fieldWrapper = documentIndex == null ? null : documentIndex.getFieldWrapperMap().get(field);
        // The raw value is used when the type has no cached index, the name is not in its field
        // map, or the field lacks @Field; otherwise a new converter formats it, so a LocalDateTime
        // on a basic_date field becomes 20240305.
        return fieldWrapper == null || fieldWrapper.isIgnore() ? value : new QueryParamValueConvert().convert(fieldWrapper, value);
    }
}
