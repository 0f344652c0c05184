package com.dortera.boot.autoconfigure.elasticsearch.annotation;

import com.dortera.boot.autoconfigure.elasticsearch.config.ElasticsearchConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 用于开启elasticsearch的在SpringBoot中的相关配置
 * @see ElasticsearchConfiguration
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ElasticsearchConfiguration.class, ElasticsearchConfiguration.AutoConfigureElasticsearchClientRegister.class})
public @interface EnableElasticsearch {

    /**
     * 设置目标Elasticsearch相关对象的扫描范围
     *
     * @return package路径
     */
    String[] basePackages();
}
