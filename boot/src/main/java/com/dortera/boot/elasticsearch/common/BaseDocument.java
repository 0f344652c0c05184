/*
 * Gives every document class an id, a creation time and a completion suggestion, each with its
 * Elasticsearch mapping annotation and a plain getter and setter; subclasses add their own mapped
 * properties.
 */
package com.dortera.boot.elasticsearch.common;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.CompletionField;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.core.suggest.Completion;

/**
 * <p> 文档基类，所有文档继承该类 </p>
 * 标识、创建时间须带@Field，否则开启过滤时被擦除
 */
public abstract class BaseDocument {

    /**
     * 文档唯一标识
     */
    @Id
    @Field(type = FieldType.Keyword)
    private String id;

    /**
     * 创建时间，保存时为空则取当前时间
     */
    @Field(type = FieldType.Date, format = {}, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    /**
     * 自动补全，由{@code DocumentSupport#completionFields()}填充
     */
    @CompletionField
    private Completion completion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    /**
     * Null is accepted here; DocumentRulesTest shows a save filling in a missing creation time.
     */
    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public Completion getCompletion() {
        return completion;
    }

    /**
     * In DocumentRulesTest the save replaces this value with one whose input holds the configured
     * completion values, such as red and blue taken from tags.
     */
    public void setCompletion(Completion completion) {
        this.completion = completion;
    }
}
