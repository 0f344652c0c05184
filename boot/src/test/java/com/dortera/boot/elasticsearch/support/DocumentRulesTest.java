/*
 * Tests the document rules through DocumentIndexCache, DocumentSaveHandler, ClientServiceFactory
 * and QueryParamValueConvert, with one small fixture class for each rule. The cache is static and
 * shared, so every test that saves or converts first calls init with its own fixture before using
 * the handler or the converter.
 */
package com.dortera.boot.elasticsearch.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.common.query.QueryParamValueConvert;
import com.dortera.boot.elasticsearch.service.handler.DocumentSaveHandler;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.junit.jupiter.api.Test;
import org.springframework.data.annotation.Transient;
import org.springframework.data.elasticsearch.annotations.DateFormat;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * Rules of the document cache, the save handler, the service factory and the date conversion.
 */
class DocumentRulesTest {

    @Test
    void saveErasesPropertiesWithoutFieldAtEveryDepthAndFillsCompletion() throws Exception {
        DocumentIndexCache.init(Collections.singleton(Shop.class));
        Shop shop = new Shop();
        shop.setId("1");
        shop.setNote("dropped");
        shop.setTags(Arrays.asList("red", "blue"));
        shop.setOwner(new Person("kept", "dropped"));
        shop.setStaff(Arrays.asList(new Person("a", "x"), new Person("b", "y")));

        new DocumentSaveHandler<>(Shop.class).beforeSave(shop);

        assertThat(shop.getNote()).isNull();
        assertThat(shop.getOwner().getName()).isEqualTo("kept");
        assertThat(shop.getOwner().getSecret()).isNull();
        assertThat(shop.getStaff()).extracting(Person::getSecret).containsOnlyNulls();
        assertThat(shop.getCompletion().getInput()).containsExactlyInAnyOrder("red", "blue");
        assertThat(shop.getCreateTime()).isNotNull();
        assertThat(shop.getId()).isEqualTo("1");

        // An empty Shop, lacking the id and tags the first one had, fails the save.
        assertThatThrownBy(() -> new DocumentSaveHandler<>(Shop.class).beforeSave(new Shop()))
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void primitivePropertyWithoutFieldMustBeTransient() throws Exception {
        DocumentIndexCache.init(Collections.singleton(Counter.class));
        Counter counter = new Counter();
        counter.setId("1");
        assertThatThrownBy(() -> new DocumentSaveHandler<>(Counter.class).beforeSave(counter))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("请使用包装类型");

        DocumentIndexCache.init(Collections.singleton(TransientCounter.class));
        TransientCounter transientCounter = new TransientCounter();
        transientCounter.setId("1");
        transientCounter.setCount(3);
        new DocumentSaveHandler<>(TransientCounter.class).beforeSave(transientCounter);
        assertThat(transientCounter.getCount()).isEqualTo(3);
    }

    /**
     * init checks each class up front and aborts on an Object mapping over a simple String, on a
     * List whose element type is itself generic, and on a negative maxResultWindow.
     */
    @Test
    void cacheRejectsObjectOnSimpleTypeUnclearElementTypeAndNegativeResultWindow() {
        assertThatThrownBy(() -> DocumentIndexCache.init(Collections.singleton(ObjectOnString.class)))
            .isInstanceOf(IllegalArgumentException.class);
        // For List<List<String>> the type argument is a ParameterizedType, not a Class, so the
        // element-type assertion in FieldWrapper fails.
        assertThatThrownBy(() -> DocumentIndexCache.init(Collections.singleton(ListOfLists.class)))
            .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("的类型不明确");
        assertThatThrownBy(() -> DocumentIndexCache.init(Collections.singleton(NegativeWindow.class)))
            .hasMessageContaining("maxResultWindow");
    }

    @Test
    void cacheStopsAtATypeThatRefersBackToItself() throws Exception {
        DocumentIndexCache.init(Collections.singleton(Category.class));
        Category category = new Category();
        category.setId("1");
        category.setParent(new Category());
        new DocumentSaveHandler<>(Category.class).beforeSave(category);
        assertThat(category.getParent()).isNull();
    }

    @Test
    void factoryRejectsMissingSupportAndBadCompletionFields() {
        assertThatThrownBy(() -> new ClientServiceFactory<>(Object.class, Plain.class))
            .hasMessageContaining("@DocumentSupport");
        assertThatThrownBy(() -> new ClientServiceFactory<>(Object.class, UnknownCompletion.class))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new ClientServiceFactory<>(Object.class, TwiceCompletion.class))
            .isInstanceOf(IllegalArgumentException.class);
        assertThat(new ClientServiceFactory<>(Object.class, Shop.class).getObjectType()).isEqualTo(Object.class);
    }

    /**
     * Each Date field's annotation picks the output text: a named format such as basic_date, or
     * the pattern when format is empty.
     */
    @Test
    void dateValuesAreWrittenInTheFieldFormatOrPattern() {
        DocumentIndexCache.init(Collections.singleton(Dates.class));
        java.util.Map<String, FieldWrapper> fields = DocumentIndexCache.getDocumentIndex(Dates.class).getFieldWrapperMap();
        LocalDateTime time = LocalDateTime.of(2024, 3, 5, 6, 7, 8);
        QueryParamValueConvert convert = new QueryParamValueConvert();

        assertThat(convert.convert(fields.get("byFormat"), time)).isEqualTo("20240305");
        assertThat(convert.convert(fields.get("byPattern"), time)).isEqualTo("2024/03/05 06:07");
        // epoch_millis has no text form here, so the value comes back as the same object.
        assertThat(convert.convert(fields.get("unsupported"), time)).isSameAs(time);
        // ISO weeks, as Elasticsearch reads them: 2021-01-03 is the Sunday of week 53 of 2020
        assertThat(convert.convert(fields.get("byWeek"), LocalDate.of(2021, 1, 3))).isEqualTo("2020-W53-7");
        // A java.sql.Timestamp gives the same week string as the matching LocalDate.
        assertThat(convert.convert(fields.get("byWeek"), java.sql.Timestamp.valueOf("2021-01-03 12:00:00"))).isEqualTo("2020-W53-7");
        assertThat(convert.convert(fields.get("byBasicWeek"), LocalDate.of(2021, 1, 3))).isEqualTo("2020W537");
        assertThat(convert.convert(fields.get("byPattern"), "text")).isEqualTo("text");
    }

    @Getter
    @Setter
    public static class Person {
        @Field(type = FieldType.Keyword)
        private String name;
        private String secret;

        public Person() {
        }

        Person(String name, String secret) {
            this.name = name;
            this.secret = secret;
        }
    }

    /**
     * completionFields names the top-level path tags; its element type, String, is the only type
     * allowed to feed completion.
     */
    @Document(indexName = "shop")
    @DocumentSupport(completionFields = "tags")
    @Getter
    @Setter
    public static class Shop extends BaseDocument {
        private String note;
        @Field(type = FieldType.Keyword)
        private List<String> tags;
        @Field(type = FieldType.Object)
        private Person owner;
        @Field(type = FieldType.Nested)
        private List<Person> staff;
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class Counter extends BaseDocument {
        /**
         * count is primitive and unannotated, which is the case the save rejects.
         */
        private int count;
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class TransientCounter extends BaseDocument {
        @Transient
        private int count;
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class ListOfLists extends BaseDocument {
        private List<List<String>> rows;
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class Category extends BaseDocument {
        private Category parent;
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class ObjectOnString extends BaseDocument {
        @Field(type = FieldType.Object)
        private String bad;
    }

    /**
     * The negative window is the only fault in this class, so init's failure names
     * maxResultWindow.
     */
    @DocumentSupport(maxResultWindow = -1)
    public static class NegativeWindow extends BaseDocument {
    }

    public static class Plain extends BaseDocument {
    }

    @DocumentSupport(completionFields = "missing")
    public static class UnknownCompletion extends BaseDocument {
    }

    /**
     * id exists on BaseDocument, so only the repetition causes the failure.
     */
    @DocumentSupport(completionFields = {"id", "id"})
    public static class TwiceCompletion extends BaseDocument {
    }

    @DocumentSupport
    @Getter
    @Setter
    public static class Dates extends BaseDocument {
        @Field(type = FieldType.Date, format = DateFormat.basic_date)
        private LocalDateTime byFormat;
        /**
         * With format emptied the converter uses the pattern, so 2024-03-05 06:07:08 becomes
         * 2024/03/05 06:07.
         */
        @Field(type = FieldType.Date, format = {}, pattern = "yyyy/MM/dd HH:mm")
        private LocalDateTime byPattern;
        @Field(type = FieldType.Date, format = DateFormat.epoch_millis)
        private LocalDateTime unsupported;
        /**
         * week_date gives the ISO week-year, week and weekday with separators; basic_week_date
         * drops them, giving 2020W537.
         */
        @Field(type = FieldType.Date, format = DateFormat.week_date)
        private LocalDate byWeek;
        @Field(type = FieldType.Date, format = DateFormat.basic_week_date)
        private LocalDate byBasicWeek;
    }
}
