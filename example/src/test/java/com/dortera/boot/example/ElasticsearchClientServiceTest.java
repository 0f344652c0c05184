/*
 * Exercises the OrderService proxy against a running Elasticsearch node. It covers index
 * management, saving and the removal of unmapped fields, reads and deletes by id, counts, paged
 * queries, scored searches, aggregations, completion suggestions and date ranges. Before each test
 * the index is dropped and recreated, and most tests then load three fixed orders, so expected ids
 * and counts can be traced from that data. Two tests look beyond the index: one checks bean
 * registration with and without base packages, and one checks that the context's
 * RestClientBuilderCustomizer logs a failing node.
 */
package com.dortera.boot.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortera.boot.autoconfigure.elasticsearch.annotation.EnableElasticsearch;
import com.dortera.boot.autoconfigure.elasticsearch.config.ElasticsearchConfiguration;
import com.dortera.boot.elasticsearch.common.PageResult;
import com.dortera.boot.elasticsearch.common.query.AggregationParam;
import com.dortera.boot.elasticsearch.common.query.ConditionBuilder;
import com.dortera.boot.elasticsearch.common.query.OrderBuilder;
import com.dortera.boot.elasticsearch.common.query.QueryParam;
import com.dortera.boot.elasticsearch.common.query.SearchParam;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.elasticsearch.RestClientBuilderCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/**
 * The Elasticsearch client service through the example application, against the node of stubs/with-servers.sh.
 */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class ElasticsearchClientServiceTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private OrderService orderService;

    @Autowired
    private ElasticsearchRestTemplate restTemplate;

    @BeforeEach
    void emptyIndex() {
        // The index is deleted first so the previous test's documents are gone; recreating it then
        // lays down the mapping again.
        orderService.indexDelete();
        orderService.indexCreate();
    }

    private OrderDocument order(String id, String title, String status, double amount, LocalDateTime payTime) {
        OrderDocument document = new OrderDocument();
        document.setId(id);
        document.setTitle(title);
        document.setStatus(status);
        document.setAmount(amount);
        document.setPayTime(payTime);
        // Every test order carries a remark, so tests can see that this unmapped field does not
        // survive a save.
        document.setRemark("not indexed");
        return document;
    }

    private void saveThree() {
        // Fixture: id 1 is PAID with amount 30, id 2 is PAID with amount 10 and id 3 is NEW with
        // amount 20; their pay times are one month apart in that order.
        orderService.documentSave(Arrays.asList(
            order("1", "red phone", "PAID", 30, LocalDateTime.of(2024, 1, 1, 10, 0)),
            order("2", "blue phone case", "PAID", 10, LocalDateTime.of(2024, 2, 1, 10, 0)),
            order("3", "green lamp", "NEW", 20, LocalDateTime.of(2024, 3, 1, 10, 0))));
        // Saved documents become searchable only after a refresh; without it, the counts and
        // searches that follow would miss them.
        restTemplate.indexOps(OrderDocument.class).refresh();
    }

    @Test
    void enableRegistersTheServiceInterfaceByItsName() {
        Object bean = context.getBean("orderService");
        // The service interface has no implementation class; the bean is a JDK dynamic proxy and
        // is the same object that is injected by type.
        assertThat(Proxy.isProxyClass(bean.getClass())).isTrue();
        assertThat(bean).isSameAs(orderService);
        assertThat(context.getBeanNamesForType(ElasticsearchConfiguration.OnConfigFailConfiguration.class)).isEmpty();

        // A plain context with empty basePackages registers OnConfigFailConfiguration once and no
        // service, unlike the example, which sets its package.
        try (AnnotationConfigApplicationContext noPackages = new AnnotationConfigApplicationContext(NoPackages.class)) {
            assertThat(noPackages.getBeanNamesForType(ElasticsearchConfiguration.OnConfigFailConfiguration.class)).hasSize(1);
            assertThat(noPackages.getBeanNamesForType(OrderService.class)).isEmpty();
        }
    }

    @EnableElasticsearch(basePackages = {})
    static class NoPackages {
    }

    @Test
    void restClientLogsAFailingNode(CapturedOutput output) throws Exception {
        // Port 1 is closed, so the request fails and the customized client logs the failed node.
        RestClientBuilder builder = RestClient.builder(new HttpHost("127.0.0.1", 1));
        context.getBean("restClientBuilderCustomizer", RestClientBuilderCustomizer.class).customize(builder);
        try (RestClient client = builder.build()) {
            assertThatThrownBy(() -> client.performRequest(new Request("GET", "/"))).isInstanceOf(IOException.class);
        }
        assertThat(output).contains("Elasticsearch 失败节点");
    }

    @Test
    void indexOperations() {
        assertThat(orderService.getIndexName()).isEqualTo("order");
        assertThat(orderService.indexDelete()).isTrue();
        assertThat(orderService.indexExists()).isFalse();
        assertThat(orderService.indexCreate()).isTrue();
        assertThat(orderService.indexExists()).isTrue();
        assertThat(orderService.indexUpdate()).isTrue();
        // The completion property exists because OrderDocument names title as a completion field;
        // remark has no @Field annotation and is absent from the mapping.
        Map<String, Object> properties = (Map<String, Object>) restTemplate.indexOps(OrderDocument.class).getMapping().get("properties");
        assertThat(properties).containsKeys("status", "payTime", "completion").doesNotContainKey("remark");
    }

    @Test
    void saveErasesUnmappedPropertiesFillsCompletionAndCreateTime() {
        OrderDocument saved = orderService.documentSave(order("1", "red phone", "PAID", 30, null));
        OrderDocument read = orderService.documentGet("1");
        assertThat(read.getRemark()).isNull();
        assertThat(read.getCreateTime()).isNotNull();
        assertThat(read.getCompletion().getInput()).containsExactly("red phone");
        // The returned document also has remark cleared, not only the stored copy.
        assertThat(saved.getRemark()).isNull();

        OrderDocument noId = order(null, "lamp", "NEW", 1, null);
        // A document without an id is rejected with IllegalArgumentException, whether saved alone
        // or within a list.
        assertThatThrownBy(() -> orderService.documentSave(noId)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> orderService.documentSave(Collections.singletonList(noId)))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void existsGetDeleteByIdSingleAndList() {
        saveThree();
        assertThat(orderService.documentExists("1")).isTrue();
        assertThat(orderService.documentGet("2").getTitle()).isEqualTo("blue phone case");
        // The ids 1, 3, 1 give two documents in first-seen order; the repeated id is not returned
        // twice.
        assertThat(orderService.documentGet(Arrays.asList("1", "3", "1"))).extracting(OrderDocument::getId)
            .containsExactly("1", "3");

        assertThat(orderService.documentDelete("1")).isTrue();
        assertThat(orderService.documentExists("1")).isFalse();
        assertThat(orderService.documentDelete(Arrays.asList("2", "3"))).isTrue();
        assertThat(orderService.documentExists("2") || orderService.documentExists("3")).isFalse();
    }

    @Test
    void countByCondition() {
        saveThree();
        assertThat(orderService.documentCount(new ConditionBuilder<>(OrderDocument.class).eq("status", "PAID"))).isEqualTo(2);
        // A null condition counts all three documents; the PAID condition matches ids 1 and 2.
        assertThat(orderService.documentCount(null)).isEqualTo(3);
    }

    @Test
    void queryFiltersOrdersAndPages() {
        saveThree();
        QueryParam<OrderDocument> query = new QueryParam<>();
        query.setFilterBuilder(new ConditionBuilder<>(OrderDocument.class).range("amount", 15, null));
        query.setOrderBuilder(new OrderBuilder<OrderDocument>().desc("amount"));
        query.setPageSize(1);
        // An amount of 15 and up leaves id 1 (30) and id 3 (20). Sorted by amount descending with
        // one per page, page 2 holds id 3, so pages count from 1, while the total stays 2.
        query.setPage(2);
        PageResult<OrderDocument> page = orderService.documentQuery(query);
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).extracting(OrderDocument::getId).containsExactly("3");

        // Page 0 with a page size of 5000 still returns both matches in the same order.
        query.setPage(0);
        query.setPageSize(5000);
        assertThat(orderService.documentQuery(query).getRecords()).extracting(OrderDocument::getId).containsExactly("1", "3");
    }

    @Test
    void searchMatchesWithinTheFilterByScore() {
        saveThree();
        SearchParam<OrderDocument> search = new SearchParam<>();
        search.setFilterBuilder(new ConditionBuilder<>(OrderDocument.class).eq("status", "PAID"));
        search.setQueryBuilder(new ConditionBuilder<>(OrderDocument.class).match("title", "blue phone"));
        // The PAID filter keeps ids 1 and 2. Id 2 matches both blue and phone while id 1 matches
        // only phone, so id 2 scores higher and comes first.
        PageResult<OrderDocument> page = orderService.documentSearch(search);
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).extracting(OrderDocument::getId).containsExactly("2", "1");
    }

    @Test
    void aggregationCountsOnlyFilteredDocuments() {
        saveThree();
        AggregationParam<OrderDocument> aggregation = new AggregationParam<>();
        aggregation.setFilterBuilder(new ConditionBuilder<>(OrderDocument.class).range("amount", 15, null));
        aggregation.setAggregationBuilders(Collections.singletonList(AggregationBuilders.terms("byStatus").field("status")));
        // The amount filter leaves id 1 (PAID) and id 3 (NEW), so each bucket counts 1; without
        // the filter, PAID would count 2.
        Terms terms = orderService.aggregationSearch(aggregation).get("byStatus");
        assertThat(terms.getBucketByKey("PAID").getDocCount()).isEqualTo(1);
        assertThat(terms.getBucketByKey("NEW").getDocCount()).isEqualTo(1);

        aggregation.setAggregationBuilders(Collections.emptyList());
        // An empty aggregation list is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> orderService.aggregationSearch(aggregation)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void suggestCompletesByPrefix() {
        saveThree();
        // Only the title blue phone case starts with blu; a null size is accepted.
        List<String> suggestions = orderService.suggestComplete("blu", null);
        assertThat(suggestions).containsExactly("blue phone case");
        // A blank prefix yields an empty list.
        assertThat(orderService.suggestComplete(" ", 5)).isEmpty();
    }

    @Test
    void dateConditionsAreWrittenInTheFieldPattern() {
        saveThree();
        ConditionBuilder<OrderDocument> condition = new ConditionBuilder<>(OrderDocument.class)
            .range("payTime", LocalDateTime.of(2024, 1, 15, 0, 0), LocalDateTime.of(2024, 3, 1, 10, 0));
        // The range starts between the pay times of id 1 and id 2 and ends exactly at id 3's pay
        // time, so ids 2 and 3 match and id 1 falls before it. The upper bound is therefore
        // inclusive, and the LocalDateTime bounds must reach the node in the field's pattern.
        assertThat(orderService.documentCount(condition)).isEqualTo(2);
    }
}
