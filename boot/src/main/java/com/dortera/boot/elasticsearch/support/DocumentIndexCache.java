/*
 * Walks each document class once by reflection and caches, per class, the full dotted names of its
 * bean properties, a FieldWrapper per name and a flag saying whether results need filtering. init
 * fills the static map from the scanned classes and getDocumentIndex reads it afterwards,
 * returning null for any class init did not take. Nested object, array and collection element
 * types are followed recursively to build names such as "items.price". The walk stops at simple
 * types, at Completion and at a type already seen higher on the same path.
 */
package com.dortera.boot.elasticsearch.support;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReflectUtil;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.core.suggest.Completion;
import org.springframework.data.mapping.model.SimpleTypeHolder;
import org.springframework.util.StopWatch;

/**
 * 索引文档信息缓存<br>
 * 以getter setter 判定需要操作的属性<br>
 * 以field为域判定解析方式
 */
public class DocumentIndexCache {
    private static final Logger logger = LoggerFactory.getLogger(DocumentIndexCache.class);
    /**
     * 文档索引信息缓存，key=文档类名
     */
    private static final Map<String, DocumentIndex> CACHE = new HashMap<>(64);
    /**
     * 简单类型（java基本类型、日期类型等）缓存
     */
    private static SimpleTypeHolder simpleTypeHolder = null;
    /**
     * 不解析其属性的Class
     */
    private static final Set<Class<?>> IGNORE_FIELD_TYPE = new HashSet<>(64);

    private DocumentIndexCache() {
        // empty
    }

    static {
        final Set<Class<?>> customSimpleSet = new HashSet<>(64);
        customSimpleSet.add(BigDecimal.class);
        customSimpleSet.add(LocalDateTime.class);
        customSimpleSet.add(LocalDate.class);
        customSimpleSet.add(LocalTime.class);
        // The true flag keeps Spring Data's default simple types, such as primitives, wrappers and
        // String, and adds these four, so they are treated as leaf values and not descended into.
        simpleTypeHolder = new SimpleTypeHolder(customSimpleSet, true);

        // A Completion property is recorded at its own level, but its inner properties are not
        // analysed.
        IGNORE_FIELD_TYPE.add(Completion.class);
    }

    /**
     * 检查所有的ES文档配置，并初始化
     *
     * @param classSet 通过扫描Annotation获取的文档
     */
    public static void init(Set<Class<?>> classSet) {
        if (CollUtil.isEmpty(classSet)) {
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        for (final Class<?> clazz : classSet) {
            // Classes that do not extend BaseDocument are skipped, though the logged count is the
            // size of the whole input set.
            if (!BaseDocument.class.isAssignableFrom(clazz)) {
                continue;
            }
            // Calling init again for the same class replaces its earlier entry.
            CACHE.put(clazz.getName(), buildDocumentIndex(clazz));
        }
        stopWatch.stop();
        logger.info("Elasticsearch document index config cache loaded finished for {} in {} ms",
            classSet.size(), stopWatch.getTotalTimeMillis());
    }

    /**
     * 获取文档对应索引的信息
     *
     * @param clazz 文档类型
     * @return 索引文档信息
     */
    public static DocumentIndex getDocumentIndex(Class<?> clazz) {
        return CACHE.get(clazz.getName());
    }

    /**
     * 构建并初始化索引文档对应的配置信息
     *
     * @param clazz 文档类型
     * @return 索引文档相关信息
     */
    private static DocumentIndex buildDocumentIndex(Class<?> clazz) {
        DocumentIndex documentIndex = new DocumentIndex();
        // The annotation is set first because analyseObjectProperty passes it into every
        // FieldWrapper; the mutable set and map replace the empty defaults before analysis adds to
        // them, and setNeedFilter runs last because it reads every wrapper.
        documentIndex.setDocumentSupport(obtainDocumentSupport(clazz));
        documentIndex.setFields(new HashSet<>(64));
        documentIndex.setFieldWrapperMap(new HashMap<>(64));
        analyseObjectProperty(documentIndex, clazz, null);
        setNeedFilter(documentIndex);
        return documentIndex;
    }

    /**
     * 设置是否需要过滤
     *
     * @param documentIndex 文档信息
     */
    private static void setNeedFilter(DocumentIndex documentIndex) {
        // Reads completionFields from the annotation, so it expects the document class to carry
        // DocumentSupport. Any completion field forces filtering; otherwise filtering is needed
        // only if at least one wrapper is marked ignored.
        if (ArrayUtil.isNotEmpty(documentIndex.getDocumentSupport().completionFields())) {
            // 配置了Completion则需要处理(前期保证了Completion的属性都在顶层，所以采用如此处理)
            documentIndex.setNeedFilter(true);
            return;
        }
        boolean needIgnore = documentIndex.getFieldWrapperMap().values().stream().anyMatch(FieldWrapper::isIgnore);
        documentIndex.setNeedFilter(needIgnore);
    }

    /**
     * 验证注解信息是否有效
     *
     * @param field      字段信息
     * @param annotation 注解信息
     */
    private static void verifyAnnotation(Field field, org.springframework.data.elasticsearch.annotations.Field annotation) {
        if (annotation == null) {
            return;
        }
        // Example: a String field annotated with FieldType.Nested fails here with an
        // IllegalArgumentException from the hutool Assert; the check uses the declared field type,
        // before any array or collection unwrapping.
        if (isSimpleType(field.getType())) {
            // 简单属性不支持object、nested
            Assert.isFalse(annotation.type() == FieldType.Object || annotation.type() == FieldType.Nested,
                "{}不支持使用注解：{}", field.toGenericString(), annotation.type());
        }
    }

    /**
     * 解析属性，复杂类型递归处理
     *
     * @param documentIndex 文档信息
     * @param field         字段
     * @param annotation    注解
     * @param fieldPrefix   当前属性的全名，作为下一级的前缀
     */
    private static void analyseObject(DocumentIndex documentIndex, Field field, org.springframework.data.elasticsearch.annotations.Field annotation, String fieldPrefix) {
        verifyAnnotation(field, annotation);
        Class<?> type = field.getType();
        if (type.isArray()) {
            // 只取一维数组的元素类型
            type = type.getComponentType();
        } else if (Collection.class.isAssignableFrom(type)) {
            // 仅取第一个泛型参数
            Type[] types = field.getGenericType() instanceof ParameterizedType
                ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments() : null;
            // Raw collections, wildcards and type variables fail this assertion: List<Item> yields
            // Item, while raw List, List<?> or List<T> gives no Class as the first argument.
            Assert.isFalse(ArrayUtil.isEmpty(types) || !(types[0] instanceof Class), "{}的类型不明确", field.toGenericString());
            type = (Class<?>) types[0];
        }
        if (isSimpleType(type)) {
            // 简单类型不需要递归
            return;
        }
        // A type that already owns a property on this path (a parent or children link) is not
        // analysed again, or the recursion would never end.
        for (String prefix = fieldPrefix; prefix != null; prefix = documentIndex.getFieldWrapperMap().get(prefix).getNamePrefix()) {
            // The current prefix was stored in the map just before this call. Example: Order.items
            // is List<Item> and Item.order is Order; at prefix "items.order" the wrapper's class
            // is Item, then at "items" it is Order, which matches the type and stops the walk.
            if (documentIndex.getFieldWrapperMap().get(prefix).getClazz() == type) {
                return;
            }
        }
        analyseObjectProperty(documentIndex, type, fieldPrefix);
    }

    /**
     * 复杂类型递归属性赋值
     *
     * @param documentIndex 文档信息
     * @param clazz         class
     * @param fieldPrefix   上一级的前缀
     */
    private static void analyseObjectProperty(DocumentIndex documentIndex, Class<?> clazz, String fieldPrefix) {
        if (IGNORE_FIELD_TYPE.contains(clazz)) {
            return;
        }
        // Bean properties decide which names are recorded; fields, including inherited ones found
        // by ReflectUtil, only supply the Field handed to each FieldWrapper, and on a name clash
        // the first field found is kept.
        PropertyDescriptor[] properties = ReflectUtils.getBeanProperties(clazz);
        Field[] fields = ReflectUtil.getFields(clazz);
        // A class with no properties or no fields adds nothing, so the property that led here
        // stays a leaf entry.
        if (ArrayUtil.isEmpty(properties) || ArrayUtil.isEmpty(fields)) {
            return;
        }
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getName, t -> t, (t1, t2) -> t1));
        for (PropertyDescriptor p : properties) {
            FieldWrapper fieldWrapper = new FieldWrapper(documentIndex.getDocumentSupport(), clazz, fieldPrefix,
                fieldMap.get(p.getName()), p, simpleTypeHolder);
            // The wrapper is stored before recursing so the cycle walk in analyseObject can find
            // it under its full name.
            documentIndex.getFieldWrapperMap().put(fieldWrapper.getFullName(), fieldWrapper);
            analyseObject(documentIndex, fieldWrapper.getField(), fieldWrapper.getElasticsearchField(), fieldWrapper.getFullName());
            // Ignored properties stay in the wrapper map and are still recursed into, but their
            // names are left out of fields.
            if (!fieldWrapper.isIgnore()) {
                // 忽略处理的属性不添加到fields中
                documentIndex.getFields().add(fieldWrapper.getFullName());
            }
        }
    }

    /**
     * 获取{@link DocumentSupport}注解信息
     *
     * @param clazz 注解描述对象
     * @return 注解信息
     */
    private static DocumentSupport obtainDocumentSupport(Class<?> clazz) {
        DocumentSupport[] annotations = clazz.getAnnotationsByType(DocumentSupport.class);
        if (ArrayUtil.isEmpty(annotations)) {
            return null;
        }
        final DocumentSupport annotation = annotations[0];
        // Zero is accepted; only a negative maxResultWindow is rejected.
        if (annotation.maxResultWindow() < 0) {
            throw new IllegalArgumentException("索引的maxResultWindow设置不正确");
        }
        return annotation;
    }

    /**
     * 判定当前类型是否为简单类型
     *
     * @param type 需要判定的类型
     * @return true=简单类型
     */
    private static boolean isSimpleType(Class<?> type) {
        return simpleTypeHolder.isSimpleType(type);
    }

    /**
     * 文档索引信息
     */
    public static class DocumentIndex {
        /**
         * 文档附加信息
         */
        private DocumentSupport documentSupport;
        /**
         * 文档的字段全名（不含忽略的字段）
         */
        private Set<String> fields = Collections.emptySet();
        /**
         * 文档的字段映射的说明，key=字段全名，value=字段的映射信息
         */
        private Map<String, FieldWrapper> fieldWrapperMap = Collections.emptyMap();
        /**
         * 是否需要过滤
         */
        private boolean needFilter;

        /**
         * Setters are package-private, so only code in this package fills an index; until they are
         * called, the collections are the empty immutable defaults.
         */
        void setDocumentSupport(DocumentSupport documentSupport) {
            this.documentSupport = documentSupport;
        }

        void setFields(Set<String> fields) {
            this.fields = fields;
        }

        void setFieldWrapperMap(Map<String, FieldWrapper> fieldWrapperMap) {
            this.fieldWrapperMap = fieldWrapperMap;
        }

        void setNeedFilter(boolean needFilter) {
            this.needFilter = needFilter;
        }

        public DocumentSupport getDocumentSupport() {
            return documentSupport;
        }

        public Set<String> getFields() {
            return fields;
        }

        public Map<String, FieldWrapper> getFieldWrapperMap() {
            return fieldWrapperMap;
        }

        public boolean isNeedFilter() {
            return needFilter;
        }
    }
}
