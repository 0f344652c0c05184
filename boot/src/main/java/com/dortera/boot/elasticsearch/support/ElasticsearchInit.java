/*
 * Startup runs in a fixed order: the index check over the base packages finishes first, and its
 * result then seeds DocumentIndexCache for later lookups.
 */
package com.dortera.boot.elasticsearch.support;

import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/**
 * Elasticsearch 启动初始化：检查索引，再缓存文档索引信息
 */
public class ElasticsearchInit {

    private final ElasticsearchRestTemplate template;

    private final String[] basePackages;

    public ElasticsearchInit(ElasticsearchRestTemplate template, String[] basePackages) {
        this.template = template;
        this.basePackages = basePackages;
    }

    public void execute() {
        DocumentIndexCache.init(new DocumentIndexCheck(template, basePackages).check());
    }
}
