/*
 * Runs the register over this test's own package and checks the bean definitions it adds. An
 * interface that extends ElasticsearchClientService directly is registered under its
 * @DocumentService value or else under its decapitalised short name, outer class included;
 * IndirectService, which extends it only through ShopService, is not registered.
 */
package com.dortera.boot.elasticsearch.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.boot.elasticsearch.ElasticsearchClientService;
import com.dortera.boot.elasticsearch.annotation.DocumentService;
import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.support.ClientServiceFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

class ElasticsearchClientRegisterTest {

    @DocumentService("namedShopService")
    interface NamedService extends ElasticsearchClientService<BaseDocument, String> {
    }

    interface ShopService extends ElasticsearchClientService<BaseDocument, String> {
    }

    interface IndirectService extends ShopService {
    }

    @Test
    void registersDirectServicesByAnnotationOrDecapitalisedName() {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        new ElasticsearchClientRegister(new String[]{"com.dortera.boot.elasticsearch.config"})
            .postProcessBeanFactory(beanFactory);

        assertThat(beanFactory.getBeanDefinitionNames())
            .containsExactlyInAnyOrder("namedShopService", "elasticsearchClientRegisterTest.ShopService");
        // The definition names ClientServiceFactory as its bean class, not the service interface.
        assertThat(beanFactory.getBeanDefinition("namedShopService").getBeanClassName())
            .isEqualTo(ClientServiceFactory.class.getName());
    }
}
