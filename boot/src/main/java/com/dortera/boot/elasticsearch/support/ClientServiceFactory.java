/*
 * Builds, for Spring, a JDK dynamic proxy that implements the service interface given as target,
 * with every call handled by a ClientServiceProxy made from the document class, its
 * DocumentSupport annotation and the rest template. The constructor reads and checks the
 * annotation at once, so a bad document class fails when the factory is built, not when the proxy
 * is first used. setRestTemplate must run before getObject, because the template is passed to the
 * handler as it stands when getObject is called.
 */
package com.dortera.boot.elasticsearch.support;

import cn.hutool.core.util.ArrayUtil;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/**
 * ES使用的Spring工厂类
 * <ul>
 *     <li>支持注解：{@link DocumentSupport}</li>
 * </ul>
 *
 * @param <B> 服务类型
 * @param <T> 文档类型
 * @param <E> ES返回值类型
 */
public class ClientServiceFactory<B, T extends BaseDocument, E> implements FactoryBean<B> {
    /**
     * 目标生成的类型
     */
    private final Class<B> target;
    /**
     * 索引文档类型
     */
    private final Class<T> docType;
    /**
     * 索引附加信息
     */
    private final DocumentSupport documentSupport;
    /**
     * spring es rest template
     */
    private ElasticsearchRestTemplate restTemplate;

    public ClientServiceFactory(Class<B> target, Class<T> docType) {
        this.target = target;
        this.docType = docType;
        DocumentSupport[] documentSupports = docType.getAnnotationsByType(DocumentSupport.class);
        // Only the first DocumentSupport is used; with none the field stays null and validate then
        // throws.
        this.documentSupport = ArrayUtil.isEmpty(documentSupports) ? null : documentSupports[0];
        validate(docType, this.documentSupport);
    }

    @SuppressWarnings("all")
    @Override
    public B getObject() throws Exception {
        // Proxy.newProxyInstance accepts only interfaces, so target must be an interface type; the
        // proxy is defined in target's own class loader.
        return (B) Proxy.newProxyInstance(target.getClassLoader(), new Class[]{target},
            new ClientServiceProxy<T, E>(docType, documentSupport, restTemplate));
    }

    @Override
    public Class<?> getObjectType() {
        return target;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the object returned by getObject, so each factory yields one shared proxy.
        return true;
    }

    public void setRestTemplate(ElasticsearchRestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    private void validate(Class<T> docType, DocumentSupport documentSupport) {
        if (documentSupport == null) {
            throw new IllegalArgumentException("在【" + docType.getName() + "】上未找到@DocumentSupport()的注解！");
        }
        // 验证completion
        validateCompletion(docType, documentSupport);
    }

    /**
     * 校验completion的属性
     *
     * @param docType         docType
     * @param documentSupport 索引附加信息
     */
    private void validateCompletion(Class<T> docType, DocumentSupport documentSupport) {
        // Each completion field must name a distinct bean property of the document with both a
        // getter and a setter; an empty list skips the check.
        String[] fields = documentSupport.completionFields();
        if (ArrayUtil.isEmpty(fields)) {
            return;
        }
        PropertyDescriptor[] properties = ReflectUtils.getBeanProperties(docType);

        boolean validated = true;
        if (!ArrayUtil.isEmpty(properties)) {
            Map<String, PropertyDescriptor> propertiesMap = Arrays.stream(properties)
                .collect(Collectors.toMap(FeatureDescriptor::getName, t -> t, (t1, t2) -> t1));
            Set<String> existsField = new HashSet<>(fields.length);
            for (String f : fields) {
                PropertyDescriptor property = propertiesMap.get(f);
                // Example: completionFields {"title", "title"} passes for the first entry, then
                // fails on the second because "title" is already in existsField.
                if ((property == null) || (property.getReadMethod() == null) || (property.getWriteMethod() == null)
                    || existsField.contains(f)) {
                    validated = false;
                    break;
                }
                existsField.add(f);
            }
        } else {
            // A class with no bean properties cannot hold any completion field, so any non-empty
            // list fails here.
            validated = false;
        }
        if (!validated) {
            throw new IllegalArgumentException("在【" + docType.getName() + "】中配置有误，请检查");
        }
    }
}
