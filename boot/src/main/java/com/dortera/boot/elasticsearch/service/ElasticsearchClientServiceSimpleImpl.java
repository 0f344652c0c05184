/*
 * Implements a generic Elasticsearch service for one document class. The constructor resolves that
 * class's index operations and index coordinates once, and every index, document, search and
 * suggestion call goes through the shared ElasticsearchRestTemplate with them. Before any save,
 * each document passes through DocumentSaveHandler, so the handler's checks and field rewriting
 * happen before anything is written. Paged queries and relevance searches build a
 * NativeSearchQuery, bound their paging with obtainPageRequest and go through search, which asks
 * for the exact total hit count. Counting and aggregations request a one-hit page, because only
 * the total or the buckets are used.
 */
package com.dortera.boot.elasticsearch.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.boot.elasticsearch.ElasticsearchClientService;
import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.common.PageResult;
import com.dortera.boot.elasticsearch.common.query.AbstractDocumentParam;
import com.dortera.boot.elasticsearch.common.query.AggregationParam;
import com.dortera.boot.elasticsearch.common.query.ConditionBuilder;
import com.dortera.boot.elasticsearch.common.query.QueryParam;
import com.dortera.boot.elasticsearch.common.query.SearchParam;
import com.dortera.boot.elasticsearch.service.handler.DocumentSaveHandler;
import com.dortera.boot.elasticsearch.support.IndexSupportHelper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.data.elasticsearch.core.MultiGetItem;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.util.Assert;

/**
 * ES服务基本实现
 *
 */
@SuppressWarnings("unchecked")
@NoRepositoryBean
public class ElasticsearchClientServiceSimpleImpl<T extends BaseDocument, E>
    implements ElasticsearchClientService<T, E> {

  private static final Logger logger =
      LoggerFactory.getLogger(ElasticsearchClientServiceSimpleImpl.class);

  /** 文档模型 */
  private final Class<T> docType;
  /** 文档模型支持 */
  private final DocumentSupport documentSupport;
  /** 操作模板支持 */
  private final ElasticsearchRestTemplate restTemplate;
  /** 索引操作支持 */
  private final IndexOperations indexOperations;
  /** 索引坐标支持 */
  private final IndexCoordinates indexCoordinates;

  /** 字段-自动补全 */
  private static final String FIELD_COMPLETION = "completion";

  /**
   * Index operations and coordinates are derived here from the document class, so every later call
   * targets the same index. The template is dereferenced at once, so it cannot be null.
   */
  public ElasticsearchClientServiceSimpleImpl(Class<T> docType,
      DocumentSupport documentSupport, ElasticsearchRestTemplate restTemplate) {
    this.docType = docType;
    this.documentSupport = documentSupport;
    this.restTemplate = restTemplate;
    this.indexOperations = restTemplate.indexOps(docType);
    this.indexCoordinates = restTemplate.getIndexCoordinatesFor(docType);
  }

  // ---------------------------------------------------------
  // 索引服务
  // ---------------------------------------------------------

  @Override
  public String getIndexName() {
    return this.indexCoordinates.getIndexName();
  }

  @Override
  public boolean indexExists() {
    return this.indexOperations.exists();
  }

  /**
   * Returns true without touching mappings when the index already exists. Mappings are pushed only
   * when this call created the index, so use indexUpdate to refresh the mappings of an existing
   * index.
   */
  @Override
  public boolean indexCreate() {
    boolean exists = this.indexOperations.exists();
    if (exists) {
      return true;
    }
    exists = this.indexOperations.create();
    if (exists) {
      // 更新字段映射
      new IndexSupportHelper(this.indexOperations, documentSupport).updateMapping();
    }
    return exists;
  }

  /**
   * Unlike indexCreate, mappings are pushed whether the index already existed or was just created.
   * The result is false only when creation failed.
   */
  @Override
  public boolean indexUpdate() {
    boolean exists = this.indexOperations.exists();
    if (!exists) {
      exists = this.indexOperations.create();
    }
    if (exists) {
      // 更新字段映射
      new IndexSupportHelper(this.indexOperations, documentSupport).updateMapping();
    }
    return exists;
  }

  /**
   * Deleting a missing index counts as success, so repeated calls all return true.
   */
  @Override
  public boolean indexDelete() {
    boolean exists = this.indexOperations.exists();
    if (!exists) {
      return true;
    }
    return this.indexOperations.delete();
  }

  // ---------------------------------------------------------
  // 文档服务
  // ---------------------------------------------------------

  @Override
  public T documentSave(T document) {
    Assert.notNull(document, "文档不能为空");
    try {
      // Any failure from the handler, such as the assertion on a null id, is rewrapped so callers
      // see a single IllegalArgumentException type.
      document = new DocumentSaveHandler<>(docType).beforeSave(document);
    } catch (Exception exception) {
      throw new IllegalArgumentException("Elasticsearch数据校验失败", exception);
    }
    return restTemplate.save(document);
  }

  @Override
  public List<T> documentSave(List<T> documentList) {
    if (CollUtil.isEmpty(documentList)) {
      return Collections.emptyList();
    }
    // Every element is processed before the save on the next statement, so one failing element
    // aborts the whole batch before anything is written.
    documentList = documentList.parallelStream().map(t -> {
      // 数据校验
      try {
        t = new DocumentSaveHandler<>(docType).beforeSave(t);
      } catch (Exception exception) {
        throw new IllegalArgumentException("Elasticsearch数据校验失败", exception);
      }
      return t;
    }).collect(Collectors.toList());
    restTemplate.save(documentList);
    return documentList;
  }

  @Override
  public boolean documentExists(E id) {
    Assert.notNull(id, "文档标识为空");
    // The id is sent in its toString form, so the toString of E must match the stored document id.
    return this.restTemplate.exists(id.toString(), this.indexCoordinates);
  }

  @Override
  public T documentGet(E id) {
    Assert.notNull(id, "文档标识为空");
    return this.restTemplate.get(id.toString(), docType, this.indexCoordinates);
  }

  @Override
  public List<T> documentGet(List<E> idList) {
    if (CollUtil.isEmpty(idList)) {
      return Collections.emptyList();
    }
    // Duplicates are removed after string conversion. For example, [5, 5, 7] becomes ["5", "7"],
    // so the result can be shorter than the input list.
    List<String> ids = idList.stream().map(Objects::toString).distinct().collect(
        Collectors.toList());
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder().withIds(ids);
    return this.restTemplate.multiGet(queryBuilder.build(), docType, this.indexCoordinates)
        .stream().map(MultiGetItem::getItem).collect(Collectors.toList());
  }

  @Override
  public boolean documentDelete(E id) {
    Assert.notNull(id, "文档标识为空");
    this.restTemplate.delete(id.toString(), this.indexCoordinates);
    // Always reports true. A failure shows only as an exception from the template.
    return true;
  }

  @Override
  public boolean documentDelete(List<E> idList) {
    if (CollUtil.isEmpty(idList)) {
      return true;
    }
    List<String> ids = idList.stream().map(Objects::toString).distinct().collect(
        Collectors.toList());
    // Deletes all the ids with a single ids query instead of one delete request per id.
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder().withQuery(
        QueryBuilders.idsQuery().addIds(ids.toArray(new String[0])));
    this.restTemplate.delete(queryBuilder.build(), docType, this.indexCoordinates);
    return true;
  }

  @Override
  public long documentCount(ConditionBuilder<T> filterBuilder) {
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
    queryBuilder.withFilter(filterBuilder == null ? null : filterBuilder.build());
    // Only the total is read, so one hit per page keeps the response small.
    queryBuilder.withPageable(PageRequest.of(0, 1));
    NativeSearchQuery query = queryBuilder.build();
    // Without total tracking, Elasticsearch may cap the reported total (at 10,000 by default), so
    // larger counts would come back too low.
    query.setTrackTotalHits(true);
    SearchHits<T> searchHits = this.restTemplate.search(query, docType, this.indexCoordinates);
    return searchHits.getTotalHits();
  }

  @Override
  public PageResult<T> documentQuery(QueryParam<T> queryParam) {
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
    queryBuilder.withFilter(
        queryParam.getFilterBuilder() == null ? null : queryParam.getFilterBuilder().build());
    if (queryParam.getOrderBuilder() != null) {
      // Sorts are added in the order the order builder returns them, so earlier sorts take
      // precedence over later ones.
      for (FieldSortBuilder b : queryParam.getOrderBuilder().build()) {
        queryBuilder.withSort(b);
      }
    }
    queryBuilder.withPageable(obtainPageRequest(queryParam));
    return search(queryBuilder);
  }

  @Override
  public PageResult<T> documentSearch(SearchParam<T> searchParam) {
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
    queryBuilder.withFilter(
        searchParam.getFilterBuilder() == null ? null : searchParam.getFilterBuilder().build());
    queryBuilder.withQuery(
        searchParam.getQueryBuilder() == null ? null : searchParam.getQueryBuilder().build());
    // Hits are ranked by the score of the query part. The filter part narrows the hits but adds
    // nothing to the score.
    queryBuilder.withSort(SortBuilders.scoreSort());
    queryBuilder.withPageable(obtainPageRequest(searchParam));
    return search(queryBuilder);
  }

  @Override
  public Aggregations aggregationSearch(AggregationParam<T> aggregationParam) {
    NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
    if (aggregationParam.getFilterBuilder() != null) {
      // As the query, not a post_filter: aggregations are computed before post_filter applies.
      queryBuilder.withQuery(aggregationParam.getFilterBuilder().build());
    }
    // At least one aggregation is required, otherwise the request would return nothing useful.
    Assert.notEmpty(aggregationParam.getAggregationBuilders(), "请配置聚合参数");
    for (AbstractAggregationBuilder agg : aggregationParam.getAggregationBuilders()) {
      queryBuilder.addAggregation(agg);
    }
    // Aggregations cover every matching document whatever the page size, so a single hit is
    // enough.
    queryBuilder.withPageable(PageRequest.of(0, 1));
    SearchHits<T> searchHits =
        this.restTemplate.search(queryBuilder.build(), docType, this.indexCoordinates);
    return (Aggregations) searchHits.getAggregations().aggregations();
  }

  @Override
  public List<String> suggestComplete(String prefix, Integer size) {
    if (CharSequenceUtil.isBlank(prefix)) {
      return Collections.emptyList();
    }
    // A missing or non-positive size falls back to 10. For example, 0 or -3 both become 10.
    if (size == null || size < 1) {
      size = 10;
    }
    // Queries the completion field that DocumentSaveHandler fills from the completion-source
    // fields. skipDuplicates drops repeated suggestion texts.
    CompletionSuggestionBuilder completionSuggestBuilder =
        SuggestBuilders.completionSuggestion(FIELD_COMPLETION)
            .prefix(prefix)
            .skipDuplicates(true)
            .size(size);
    SuggestBuilder suggestBuilder = new SuggestBuilder();
    suggestBuilder.addSuggestion("suggest", completionSuggestBuilder);
    // Options from every entry of the named suggestion are flattened into one list of texts.
    return this.restTemplate.suggest(suggestBuilder, this.indexCoordinates).getSuggest()
        .getSuggestion("suggest")
        .getEntries().stream().flatMap(
            t -> t.getOptions().stream().map(tt -> tt.getText().toString())
        ).collect(Collectors.toList());
  }

  // ---------------------------------------------------------
  // 私有方法
  // ---------------------------------------------------------

  /**
   * 封装分页请求
   */
  private PageRequest obtainPageRequest(AbstractDocumentParam<T> param) {
    // Converts the param's one-based page to Spring's zero-based index and clamps the size to
    // 1..1000. For example, page 0 or 1 gives index 0, and page 3 with size 5000 gives index 2
    // with size 1000.
    int page = Math.max(1, param.getPage()) - 1;
    int pageSize = Math.max(1, param.getPageSize());
    pageSize = Math.min(pageSize, 1000);
    return PageRequest.of(page, pageSize);
  }

  /**
   * 统一搜索
   */
  private PageResult<T> search(NativeSearchQueryBuilder queryBuilder) {
    NativeSearchQuery query = queryBuilder.build();
    query.setTrackTotalHits(true);
    SearchHits<T> searchHits = this.restTemplate.search(query, docType, this.indexCoordinates);
    // With no hits the record list is empty, while the total still comes from the tracked count.
    List<T> records =
        searchHits.hasSearchHits() ?
            searchHits.getSearchHits().stream().map(SearchHit::getContent)
                .collect(Collectors.toList())
            :
            Collections.emptyList();
    return new PageResult<>(searchHits.getTotalHits(), records);
  }

}
