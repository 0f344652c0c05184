package com.dortera.boot.autoconfigure.elasticsearch.config;

/**
 * Elasticsearch Reactive Client 扩展配置（暂无）
 */
public class ElasticsearchReactiveClientConfiguration {
}
