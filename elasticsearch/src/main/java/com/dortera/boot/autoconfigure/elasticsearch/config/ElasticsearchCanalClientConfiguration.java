/*
 * Spring configuration that wires the Canal sync when elasticsearch.canal.server.host is set. It
 * binds the properties under elasticsearch.canal, registers a fallback handler and creates a
 * CanalClientFactory that builds its clients once the application is ready. The factory is given
 * the BeanFactory and the properties rather than a handler, so it looks the handler up itself, and
 * a caller's CanalHandlerCustomizer takes the place of the default.
 */
package com.dortera.boot.autoconfigure.elasticsearch.config;

import com.dortera.boot.elasticsearch.canal.config.CanalProperties;
import com.dortera.boot.elasticsearch.canal.config.support.CanalHandlerCustomizer;
import com.dortera.boot.elasticsearch.canal.config.support.DefaultCanalHandler;
import com.dortera.boot.elasticsearch.canal.factory.CanalClientFactory;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * Elasticsearch Canal Client 配置，设置了 elasticsearch.canal.server.host 才生效
 * <p>
 * 应用就绪后（索引已检查）构建{@link CanalClientFactory}
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "elasticsearch.canal.server", name = "host")
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class ElasticsearchCanalClientConfiguration {

    @Bean
    @ConfigurationProperties(prefix = "elasticsearch.canal")
    public CanalProperties canalProperties() {
        return new CanalProperties();
    }

    /**
     * 默认处理器：不作为自动注入候选，调用方有自己的CanalHandlerCustomizer时，getBean取调用方的
     * （@ConditionalOnMissingBean 在此被导入的配置中看不到调用方@Bean方法声明的处理器）
     */
    @Bean(autowireCandidate = false)
    public CanalHandlerCustomizer canalHandlerCustomizer() {
        return new DefaultCanalHandler();
    }

    /**
     * proxyBeanMethods is false, so the properties arrive as a parameter; calling
     * canalProperties() here would create a second instance that is never bound.
     */
    @Bean
    public CanalClientFactory canalClientFactory(BeanFactory beanFactory, CanalProperties canalProperties) {
        return new CanalClientFactory(beanFactory, canalProperties);
    }

    @Bean
    public ApplicationListener<ApplicationReadyEvent> canalClientFactoryStarter(CanalClientFactory canalClientFactory) {
        // Building waits for ApplicationReadyEvent, so it starts only after the context has
        // refreshed and the runners have run.
        return event -> canalClientFactory.build();
    }
}
