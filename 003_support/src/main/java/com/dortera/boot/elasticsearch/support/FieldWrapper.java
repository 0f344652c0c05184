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

/**
 * 字段包装类
 *
 */
@Data
public class FieldWrapper {
    private DocumentSupport documentSupport;
    private Class<?> clazz;
    private String namePrefix;
    private Field field;
    private PropertyDescriptor propertyDescriptor;
    private SimpleTypeHolder simpleTypeHolder;
    private String name;
    private String fullName;
    private Class<?> actualType;
    private org.springframework.data.elasticsearch.annotations.Field elasticsearchField;
    private boolean ignore;
    private boolean completionSource;
    private boolean primitive;
    private boolean simple;
    private boolean array;
    private boolean collection;

    public FieldWrapper(DocumentSupport documentSupport, Class<?> clazz, String namePrefix, Field field, PropertyDescriptor propertyDescriptor, SimpleTypeHolder simpleTypeHolder) {
        this.documentSupport = documentSupport;
        this.clazz = clazz;
        this.namePrefix = namePrefix;
        this.field = field;
        this.propertyDescriptor = propertyDescriptor;
        this.simpleTypeHolder = simpleTypeHolder;
        init();
    }

    private void init() {
        // 字段注解
        elasticsearchField = (org.springframework.data.elasticsearch.annotations.Field) ArrayUtil.get(field.getAnnotationsByType(org.springframework.data.elasticsearch.annotations.Field.class), 0);
        // 确定名称
        name = generateName(elasticsearchField, propertyDescriptor.getName());
        // 全名
        fullName = namePrefix == null ? name : namePrefix + "." + name;
        // 忽略字段
        ignore = this.elasticsearchField == null;
        // 处理类型
        dealType();
        // 自动补全字段处理
        dealCompletion();
    }

    /**
     * 名称生成
     *
     * @param field        字段注解
     * @param defaultName  默认名称
     * @see org.springframework.data.elasticsearch.annotations.Field#name()
     */
    private String generateName(org.springframework.data.elasticsearch.annotations.Field field, String defaultName) {
        // 没有字段注解就默认名称
        if (field == null) {
            return defaultName;
        }
        // value wins over name when both are set; blank strings fall through to the property name.
        if (StrUtil.isNotBlank(field.value())) {
            // 先取value的值
            return field.value();
        } else if (StrUtil.isNotBlank(field.name())) {
            // 其次取name的值
            return field.name();
        }
        // 最后取默认名称
        return defaultName;
    }

    private void dealType() {
        Class<?> type = propertyDescriptor.getPropertyType();
        // 基本类型处理
        primitive = type.isPrimitive();
        // 简单类型处理
        simple = simpleTypeHolder.isSimpleType(type);
        // 数组处理
        array = type.isArray();
        // 集合处理
        collection = Collection.class.isAssignableFrom(type);

        // 非基本非简单类型
        if (!primitive && !simple) {
            // Arrays are tested before collections and map to their component type, e.g. String[]
            // gives String.
            if (array) {
                // 数组取元素类型
                actualType = type.getComponentType();
            } else if (Collection.class.isAssignableFrom(type)) {
                // 集合取第一个泛型参数类型
                Type[] types = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
                Assert.isFalse(ArrayUtil.isEmpty(types), "{}的类型不明确", field.toGenericString());
                // The element type must be a plain class such as List<String>; a raw collection, a
                // wildcard or a nested generic argument fails the casts here.
                actualType = (Class<?>) types[0];
            } else {
                // 其他情况直接使用属性类型
                actualType = type;
            }
        } else {
            // 其他情况直接使用属性类型
            actualType = type;
        }

    }

    private void dealCompletion() {
        // Entries must match fullName including the prefix, e.g. prefix "address" and name "city"
        // give "address.city"; a bare "city" will not match a nested field.
        Set<String> completionFields = ArrayUtil.isEmpty(documentSupport.completionFields()) ? Collections.emptySet() : Arrays.stream(documentSupport.completionFields()).collect(Collectors.toSet());
        // 自动补全集合为空则不做任何处理
        if (completionFields.isEmpty()) {
            // completionSource stays false, so no type check is made.
            return;
        }
        // 判断自动补全
        completionSource = completionFields.contains(fullName);
        // 自动补全字段类型支持
        if (completionSource) {
            // 自动补全只支持String类型
            Assert.isTrue(String.class.isAssignableFrom(actualType), "{}字段类型不支持自动补全字段", fullName);
        }
    }
}
