package com.dortera.boot.elasticsearch.annotation;

import com.dortera.boot.elasticsearch.common.IndexCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> Elasticsearch 门户文档支持 </p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DocumentSupport {

    /**
     * index检查策略
     * @see com.dortera.boot.elasticsearch.common.IndexCheck
     */
    IndexCheck checkStrategy() default IndexCheck.CREATE_IF_NO_EXIST;

    /**
     * completion suggester field list
     */
    String[] completionFields() default {};

    /**
     * sources 是否可存储
     */
    boolean sourceEnabled() default true;

    /**
     * 加入索引的 上行 Document 字段
     */
    String[] sourceIncludes() default {};

    /**
     * 排除索引的 上行 Document 字段
     */
    String[] sourceExcludes() default {};

    /**
     * 分页检索条数限制
     */
    int maxResultWindow() default 10000;
}
