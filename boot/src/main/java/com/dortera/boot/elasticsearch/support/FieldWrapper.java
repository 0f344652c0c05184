/*
 * Describes one bean property of a document class for Elasticsearch mapping. The constructor
 * stores its inputs and immediately runs init, which reads the property's Spring Data
 * Elasticsearch Field annotation, derives its mapped name and dotted full name, and classifies its
 * declared type. It then checks whether the DocumentSupport annotation lists that full name as a
 * completion source.
 */
package com.dortera.boot.elasticsearch.support;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.data.mapping.model.SimpleTypeHolder;

@Data
public class FieldWrapper {

    private DocumentSupport documentSupport;

    private Class<?> clazz;

    /**
     * Null for a top-level property; otherwise it is joined to the name with a dot.
     */
    private String namePrefix;

    private Field field;

    private PropertyDescriptor propertyDescriptor;

    private SimpleTypeHolder simpleTypeHolder;

    private String name;

    private String fullName;

    /**
     * Element type for arrays and collections, otherwise the declared property type.
     */
    private Class<?> actualType;

    private org.springframework.data.elasticsearch.annotations.Field elasticsearchField;

    private boolean ignore;

    private boolean completionSource;

    private boolean primitive;

    private boolean simple;

    private boolean array;

    private boolean collection;

    public FieldWrapper(DocumentSupport documentSupport, Class<?> clazz, String namePrefix, Field field,
                        PropertyDescriptor propertyDescriptor, SimpleTypeHolder simpleTypeHolder) {
        this.documentSupport = documentSupport;
        this.clazz = clazz;
        this.namePrefix = namePrefix;
        this.field = field;
        this.propertyDescriptor = propertyDescriptor;
        this.simpleTypeHolder = simpleTypeHolder;

        init();
    }

    private void init() {
        // Only the first Field annotation counts, and an unannotated field yields null here.
        elasticsearchField = ArrayUtil.get(field.getAnnotationsByType(org.springframework.data.elasticsearch.annotations.Field.class), 0);
        name = generateName(elasticsearchField, propertyDescriptor.getName());
        // For example, prefix "address" and name "city" give "address.city".
        fullName = namePrefix == null ? name : namePrefix + "." + name;
        // An unannotated property is still named after its bean property, but flagged to be
        // skipped.
        ignore = elasticsearchField == null;

        dealType();
        dealCompletion();
    }

    /**
     * Precedence is value, then name, then the bean property name; a blank string falls through to
     * the next choice.
     */
    private String generateName(org.springframework.data.elasticsearch.annotations.Field field, String defaultName) {
        if (field == null) {
            return defaultName;
        }

        if (StrUtil.isNotBlank(field.value())) {
            return field.value();
        }

        if (StrUtil.isNotBlank(field.name())) {
            return field.name();
        }

        return defaultName;
    }

    private void dealType() {
        // The class comes from the property descriptor but generics come from the field, so both
        // must describe the same property.
        Class<?> type = propertyDescriptor.getPropertyType();
        primitive = type.isPrimitive();
        simple = simpleTypeHolder.isSimpleType(type);
        array = type.isArray();
        collection = Collection.class.isAssignableFrom(type);

        // A type the holder reports as simple is kept as-is, even when it is also an array or
        // collection.
        if (primitive || simple) {
            actualType = type;
        } else {
            if (array) {
                // array类型直接取其元素类型即可
                actualType = type.getComponentType();
            } else if (Collection.class.isAssignableFrom(type)) {
                // collection类型取其泛型
                Type[] types = field.getGenericType() instanceof ParameterizedType
                        ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments() : null;
                // This rejects a raw collection or a non-class argument. List<String> yields
                // String, but List<List<String>> or List<T> fails with an
                // IllegalArgumentException.
                Assert.isFalse(ArrayUtil.isEmpty(types) || !(types[0] instanceof Class), "{}的类型不明确", field.toGenericString());
                actualType = (Class<?>) types[0];
            } else {
                actualType = type;
            }
        }
    }

    private void dealCompletion() {
        Set<String> completionFields = ArrayUtil.isEmpty(documentSupport.completionFields())
                ? Collections.emptySet() : Arrays.stream(documentSupport.completionFields()).collect(Collectors.toSet());
        if (completionFields.isEmpty()) {
            return;
        }

        // Matching uses the full name, so a nested property must be listed with its prefix.
        completionSource = completionFields.contains(fullName);
        if (completionSource) {
            // For a collection, the element type is checked, so List<String> passes.
            Assert.isTrue(String.class.isAssignableFrom(actualType), "{}字段类型不支持自动补全字段", fullName);
        }
    }
}
