/*
 * Acts as the invocation handler of a service interface proxy, forwarding each call by reflection
 * to one implementation that the constructor builds from the given document type, support settings
 * and template.
 */
package com.dortera.boot.elasticsearch.support;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.service.ElasticsearchClientServiceSimpleImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/**
 * 服务接口代理，所有调用交给{@link ElasticsearchClientServiceSimpleImpl}
 *
 * @param <T> 文档类型
 * @param <E> ID类型
 */
public class ClientServiceProxy<T extends BaseDocument, E> implements InvocationHandler {

    private final ElasticsearchClientServiceSimpleImpl<T, E> target;

    public ClientServiceProxy(Class<T> docType, DocumentSupport documentSupport, ElasticsearchRestTemplate restTemplate) {
        this.target = new ElasticsearchClientServiceSimpleImpl<>(docType, documentSupport, restTemplate);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // target must be an instance of the method's declaring type, or invoke throws
            // IllegalArgumentException.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows what the implementation threw, so callers see its own exception rather than
            // the reflection wrapper.
            throw e.getCause();
        }
    }
}
