/*
 * Wires an Elasticsearch setup into a Spring context when the enabling annotation imports it. At
 * import time the nested registrar reads basePackages from that annotation, falls back to the
 * auto-configuration packages when it is empty, and registers either an
 * ElasticsearchClientRegister bean built with those packages or a configuration that only logs.
 * After startup, run resolves the packages the same way and hands them, with the context's
 * ElasticsearchRestTemplate, to ElasticsearchInit. A customizer bean adds a REST client failure
 * listener that logs each failed node.
 */
package com.dortera.boot.autoconfigure.elasticsearch.config;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;

import com.dortera.boot.autoconfigure.elasticsearch.annotation.EnableElasticsearch;
import com.dortera.boot.elasticsearch.config.ElasticsearchClientRegister;
import com.dortera.boot.elasticsearch.support.ElasticsearchInit;

import java.util.Map;

import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.elasticsearch.RestClientBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.context.annotation.Role;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.lang.NonNull;

/**
 * Elasticsearch Client Java Driver Spring Boot扩展配置
 * <p>
 * 主要扩展Elasticsearch的自动初始化功能， 详细参见 {@link ElasticsearchInit}
 *
 * @see ElasticsearchInit
 */
@ConditionalOnClass(ElasticsearchRestTemplate.class)
@Import(value = {ElasticsearchCanalClientConfiguration.class, ElasticsearchReactiveClientConfiguration.class})
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class ElasticsearchConfiguration implements ImportAware, BeanFactoryAware, ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchConfiguration.class);

    // Both fields are filled by Spring's Aware callbacks before the context finishes refreshing,
    // and run reads both.
    private BeanFactory beanFactory;
    private AnnotationMetadata importMetadata;

    /**
     * @return Elasticsearch client监听器
     */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public RestClientBuilderCustomizer restClientBuilderCustomizer() {
        // The listener only logs the failed node; it does not change how the client retries or
        // fails over.
        return (builder) -> builder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                logger.error("Elasticsearch 失败节点：{}", node);
            }
        });
    }

    /**
     * @param beanFactory The owning {@code BeanFactory} (never {@code null}).
     */
    @Override
    public void setBeanFactory(@NonNull BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    /**
     * @param importMetadata the annotation metadata of the configuration class
     */
    @Override
    public void setImportMetadata(@NonNull AnnotationMetadata importMetadata) {
        this.importMetadata = importMetadata;
    }

    /**
     * 依据配置信息，对Elasticsearch中相关对象进行初始化操作
     *
     * @param args incoming application arguments
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Packages are resolved again here rather than shared with the registrar, because the
        // registrar is a separate instance that keeps no state for this class.
        String[] packages = getBasePackages(importMetadata, beanFactory);
        // The template is looked up only after the context has started, so it must exist as a bean
        // by then or getBean throws.
        ElasticsearchRestTemplate elasticsearchRestTemplate = beanFactory.getBean(ElasticsearchRestTemplate.class);
        new ElasticsearchInit(elasticsearchRestTemplate, packages).execute();
    }

    /**
     * 获取elasticsearch初始化时的相关配置信息
     *
     * @param importingClassMetadata 应用上下文中的配置数据
     * @return elasticsearch相关对象对应的package配置
     */
    private static String[] getBasePackages(AnnotationMetadata importingClassMetadata, BeanFactory beanFactory) {
        // Attributes are null when the importing class does not carry the annotation, and that
        // case is rejected with an exception instead of guessing packages.
        Map<String, Object> annotationConfig = importingClassMetadata.getAnnotationAttributes(EnableElasticsearch.class.getName());
        if (annotationConfig == null) {
            throw new IllegalArgumentException("请使用EnableElasticsearch注解开启Elasticsearch的配置");
        }

        // basePackages has no default, so the key is present, but its array may still be empty.
        String[] packages = MapUtil.get(annotationConfig, "basePackages", new TypeReference<String[]>() {
        });

        // Example: with basePackages = {} on an application whose auto-configuration package is
        // com.example, packages becomes ["com.example"].
        if (ArrayUtil.isEmpty(packages)) {
            // Returning the still-empty array lets each caller take its own empty path: the
            // registrar registers the logging-only configuration, while run passes the empty array
            // on to ElasticsearchInit.
            if (beanFactory == null || !AutoConfigurationPackages.has(beanFactory)) {
                logger.warn("Elasticsearch Client Service 自动注册失败，没有找到有效的BeanFactory ！");
                return packages;
            }
            // These are the packages recorded by Spring Boot's auto-configuration package
            // registration, typically the package of the main application class.
            packages = AutoConfigurationPackages.get(beanFactory).toArray(String[]::new);
        }

        return packages;
    }

    // Registered only by the registrar when no packages are found; the missing-bean condition also
    // skips it whenever an ElasticsearchClientRegister bean is present.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnMissingBean(ElasticsearchClientRegister.class)
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static class OnConfigFailConfiguration implements InitializingBean {
        /**
         * @see InitializingBean
         */
        @Override
        public void afterPropertiesSet() throws Exception {
            logger.info("Elasticsearch 扩展未成功配置");
        }
    }

    // Spring creates this registrar while processing the annotation's import and calls
    // setBeanFactory before registerBeanDefinitions, so the fallback package lookup has a bean
    // factory to use.
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static class AutoConfigureElasticsearchClientRegister implements ImportBeanDefinitionRegistrar, BeanFactoryAware {

        private BeanFactory beanFactory;

        /**
         * @param beanFactory The owning {@code BeanFactory} (never {@code null}).
         */
        @Override
        public void setBeanFactory(@NonNull BeanFactory beanFactory) throws BeansException {
            this.beanFactory = beanFactory;
        }

        /**
         * @param importingClassMetadata 应用上下文中的配置数据
         * @param registry               Bean定义注册器
         */
        @Override
        public void registerBeanDefinitions(@NonNull AnnotationMetadata importingClassMetadata, @NonNull BeanDefinitionRegistry registry) {
            String[] packages = getBasePackages(importingClassMetadata, beanFactory);
            if (ArrayUtil.isEmpty(packages)) {
                logger.info("未获取到有效的Elasticsearch设置的相关包路径，请确保{}设置正确", EnableElasticsearch.class);
                registry.registerBeanDefinition(OnConfigFailConfiguration.class.getName(),
                        BeanDefinitionBuilder.genericBeanDefinition(OnConfigFailConfiguration.class).getBeanDefinition());
                return;
            }

            // The packages array is passed as a single constructor argument, and the raw
            // definition is taken without the validation step that getBeanDefinition applies.
            AbstractBeanDefinition beanDefinition = BeanDefinitionBuilder
                    .genericBeanDefinition(ElasticsearchClientRegister.class)
                    .addConstructorArgValue(packages)
                    .getRawBeanDefinition();

            // The fixed bean name means a second registration under the same name either overrides
            // the first or fails, depending on the registry's override setting.
            registry.registerBeanDefinition("autoConfigureElasticsearchClientRegister", beanDefinition);
        }
    }
}
