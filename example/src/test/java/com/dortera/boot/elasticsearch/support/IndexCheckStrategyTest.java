/*
 * Checks how ElasticsearchInit treats each document type's index according to its check strategy,
 * using three nested types in this package. One index is left absent, one missing index is created
 * with its mapping, and one existing index without a mapping gets its mapping written. The test
 * also checks that the init fills DocumentIndexCache with each type's fields, including inherited
 * ones.
 */
package com.dortera.boot.elasticsearch.support;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.common.IndexCheck;
import com.dortera.boot.example.ExampleApplication;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/**
 * The start-up index check for each strategy, then the document cache.
 */
@SpringBootTest(classes = ExampleApplication.class)
class IndexCheckStrategyTest {

    @Autowired
    private ElasticsearchRestTemplate restTemplate;

    @Test
    void eachStrategyActsOnItsIndexThenTheCacheIsBuilt() {
        // The indices are deleted first so that none remain from earlier runs; the NoCheck
        // assertion then shows that the init did not create that index.
        for (Class<?> type : new Class<?>[]{NoCheck.class, CreateIfAbsent.class, AlwaysUpdate.class}) {
            restTemplate.indexOps(type).delete();
        }
        // AlwaysUpdate's index is created without a mapping, so finding name after the init shows
        // the mapping was written onto an index that already existed.
        restTemplate.indexOps(AlwaysUpdate.class).create();
        assertThat(restTemplate.indexOps(AlwaysUpdate.class).getMapping()).isEmpty();

        new ElasticsearchInit(restTemplate, new String[]{"com.dortera.boot.elasticsearch.support"}).execute();

        assertThat(restTemplate.indexOps(NoCheck.class).exists()).isFalse();
        assertThat(properties(CreateIfAbsent.class)).containsKey("name");
        assertThat(properties(AlwaysUpdate.class)).containsKey("name");
        // name comes from the CreateIfAbsent superclass and id from BaseDocument, so the cache
        // holds inherited fields.
        assertThat(DocumentIndexCache.getDocumentIndex(AlwaysUpdate.class).getFields()).contains("name", "id");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> properties(Class<?> type) {
        return (Map<String, Object>) restTemplate.indexOps(type).getMapping().get("properties");
    }

    @Document(indexName = "check_none")
    @DocumentSupport(checkStrategy = IndexCheck.NO_CHECK)
    static class NoCheck extends BaseDocument {
    }

    @Document(indexName = "check_create")
    @DocumentSupport
    @Getter
    @Setter
    static class CreateIfAbsent extends BaseDocument {
        @Field(type = FieldType.Keyword)
        private String name;
    }

    @Document(indexName = "check_always")
    @DocumentSupport(checkStrategy = IndexCheck.ALWAYS_UPDATE)
    static class AlwaysUpdate extends CreateIfAbsent {
    }
}
