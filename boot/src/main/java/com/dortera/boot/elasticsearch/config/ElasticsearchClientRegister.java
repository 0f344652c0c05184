/*
 * Registers a Spring bean for each client interface found in the configured packages. The scan
 * keeps interfaces that directly extend ElasticsearchClientService. All work runs in
 * postProcessBeanFactory; the registry hook is left empty. Each definition has
 * ClientServiceFactory as its bean class, is given the interface and its document type as
 * constructor arguments, and gets the "elasticsearchTemplate" bean as its restTemplate property.
 * Bean names come from @DocumentService or from the interface's simple name.
 */
package com.dortera.boot.elasticsearch.config;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.dortera.boot.elasticsearch.ElasticsearchClientService;
import com.dortera.boot.elasticsearch.annotation.DocumentService;
import com.dortera.boot.elasticsearch.support.ClientServiceFactory;
import com.dortera.boot.util.ClassPathBeanScanner;

import java.beans.Introspector;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.Role;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.util.StopWatch;

/**
 * 描述： Elasticsearch客户端服务注册
 */
@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
public class ElasticsearchClientRegister implements BeanDefinitionRegistryPostProcessor {

    private static final Logger logger =
            LoggerFactory.getLogger(ElasticsearchClientRegister.class);
    /**
     * A null or empty array makes postProcessBeanFactory log a warning and register nothing.
     */
    private final String[] basePackages;

    public ElasticsearchClientRegister(String[] basePackages) {
        this.basePackages = basePackages;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (ArrayUtil.isEmpty(basePackages)) {
            logger.warn("注册 Elasticsearch Client Service 失败：{}", Arrays.toString(basePackages));
            return;
        }
        logger.info("start register Elasticsearch Client Service，scan packages：{}", Arrays.toString(basePackages));
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Starts as null, but any scan failure is rethrown below, so registry never receives null.
        Set<Class<?>> classSet = null;
        try {
            // 1. 扫描Client
            classSet = scan(basePackages);
        } catch (Exception exception) {
            // Wrapping the failure in BeanCreationException makes application context startup fail
            // instead of going on without clients.
            throw new BeanCreationException("加载 Elasticsearch Client Service 失败：", exception);
        }
        registry(beanFactory, classSet);
        stopWatch.stop();
        // The elapsed time covers both scanning and registration.
        logger.info("finish register {} Elasticsearch Client Service in {}ms", classSet.size(), stopWatch.getTotalTimeMillis());
    }

    private Set<Class<?>> scan(String[] basePackage) {
        String clazzName = ElasticsearchClientService.class.getName();
        // getInterfaceNames lists only directly declared interfaces, so an interface that reaches
        // ElasticsearchClientService only through another interface is not matched. Classes are
        // excluded as well.
        return new ClassPathBeanScanner(basePackage).filter(metadataReader ->
                metadataReader.getClassMetadata().isInterface()
                        && ArrayUtil.contains(metadataReader.getClassMetadata().getInterfaceNames(), clazzName)
        ).scan(t -> {
            try {
                return Class.forName(t.getClassMetadata().getClassName());
            } catch (ClassNotFoundException e) {
                // 不会出现
                throw new IllegalArgumentException(e);
            }
        });
    }

    private void registry(ConfigurableListableBeanFactory configurableListableBeanFactory, Set<Class<?>> classSet) {
        // 2. 将扫描到的Client注册进Spring
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) configurableListableBeanFactory;
        for (Class<?> clazz : classSet) {
            // The builder starts from the interface, but the bean class is replaced on the next
            // line. After that, the interface survives only as a constructor argument.
            AbstractBeanDefinition beanDefinition =
                    BeanDefinitionBuilder.genericBeanDefinition(clazz).getRawBeanDefinition();

            beanDefinition.setBeanClass(ClientServiceFactory.class);
            // Generic argument values are matched to constructor parameters by type, not by
            // position.
            beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(clazz);
            beanDefinition.getConstructorArgumentValues().addGenericArgumentValue(getDocType(clazz));
            // Resolved by bean name when the bean is created, so a bean named
            // elasticsearchTemplate must exist.
            beanDefinition.getPropertyValues().add("restTemplate", new RuntimeBeanReference("elasticsearchTemplate"));
            // Any other settable dependencies of ClientServiceFactory are filled by type.
            beanDefinition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);

            String beanName = generateBeanName(clazz);
            logger.info("registered Elasticsearch Client Service：{}", beanName);
            // Two interfaces that produce the same bean name collide here; the outcome depends on
            // the factory's bean definition overriding setting.
            beanFactory.registerBeanDefinition(beanName, beanDefinition);
        }
    }

    private Class<?> getDocType(Class<?> clazz) {
        try {
            // Reads the first type argument of the first declared generic interface; for
            // FooService extends ElasticsearchClientService<Foo, …> this is Foo. A raw interface
            // or a type variable causes a cast failure, which is reported as
            // IllegalArgumentException naming the interface.
            return (Class<?>) ((ParameterizedType) clazz.getGenericInterfaces()[0]).getActualTypeArguments()[0];
        } catch (Exception exception) {
            throw new IllegalArgumentException("注册Elasticsearch Client Service失败：" + clazz.getName());
        }
    }

    /**
     * 生成beanName
     *
     * @param clazz 接口类
     * @return beanName
     */
    private String generateBeanName(Class<?> clazz) {
        // beanName生成策略：注解->类名首字母小写
        DocumentService[] docServices = clazz.getAnnotationsByType(DocumentService.class);
        // Only the first @DocumentService is read, and a blank value falls through to the default
        // name.
        if (ArrayUtil.isNotEmpty(docServices)) {
            String beanName = docServices[0].value();
            if (StrUtil.isNotBlank(beanName)) {
                return beanName;
            }
        }
        // For example, OrderService gives "orderService". Introspector keeps names whose first two
        // letters are both uppercase, so ESOrderService stays as it is.
        return Introspector.decapitalize(ClassUtils.getShortName(clazz));
    }
}
