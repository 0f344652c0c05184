package com.dortera.boot.elasticsearch;

import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.common.PageResult;
import com.dortera.boot.elasticsearch.common.query.AggregationParam;
import com.dortera.boot.elasticsearch.common.query.ConditionBuilder;
import com.dortera.boot.elasticsearch.common.query.QueryParam;
import com.dortera.boot.elasticsearch.common.query.SearchParam;

import java.util.List;

import org.elasticsearch.search.aggregations.Aggregations;

/**
 * <p> ElasticsearchClient Service
 * 1. 定义服务，继承该接口
 * 2. 泛型，实现的实体对象，继承BaseDocument，ID泛型
 * </p>
 */
public interface ElasticsearchClientService<T extends BaseDocument, E> {

    /**
     * Index that every index and document operation of this service acts on. T is the stored
     * document type. E is the ID type taken by documentExists, documentGet and documentDelete,
     * singly or as a list. The list forms of documentGet and documentDelete return the results for
     * all given IDs in one call.
     */
    String getIndexName();

    /**
     * <p> 判断索引是否存在
     */
    boolean indexExists();

    /**
     * <p> 创建索引
     */
    boolean indexCreate();

    /**
     * <p> 更新索引（根据字段）
     */
    boolean indexUpdate();

    /**
     * <p> 删除索引
     */
    boolean indexDelete();

    /**
     * <p> 新增、修改一个文档
     */
    T documentSave(T document);

    /**
     * <p> 新增、修改多个文档
     */
    List<T> documentSave(List<T> documentList);

    /**
     * <p> 判断文档是否存在
     */
    boolean documentExists(E id);

    /**
     * <p> 根据ID查询文档
     */
    T documentGet(E id);

    /**
     * <p> 根据ID查询文档
     */
    List<T> documentGet(List<E> ids);

    /**
     * <p> 根据ID删除文档
     */
    boolean documentDelete(E id);

    /**
     * <p> 根据ID删除文档
     */
    boolean documentDelete(List<E> ids);

    /**
     * <p> 统计文档数量
     */
    long documentCount(ConditionBuilder<T> query);

    /**
     * <p> 文档查询
     */
    PageResult<T> documentQuery(QueryParam<T> query);

    /**
     * <p> 文档检索
     */
    PageResult<T> documentSearch(SearchParam<T> query);

    /**
     * <p> 字段聚合
     */
    Aggregations aggregationSearch(AggregationParam<T> query);

    /**
     * <p> 自动补全
     */
    List<String> suggestComplete(String prefix, Integer size);

}
