/*
 * Checks build's validation in three stages on one shared bean factory and properties object: it
 * fails with no database, succeeds once a default database is set and no clients are registered,
 * and fails again after a client with a blank table appears.
 */
package com.dortera.boot.elasticsearch.canal.factory;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortera.boot.elasticsearch.CanalClient;
import com.dortera.boot.elasticsearch.canal.config.CanalProperties;
import com.dortera.boot.elasticsearch.canal.config.support.DefaultCanalHandler;
import com.dortera.boot.elasticsearch.canal.model.RowData;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Start-up checks of the factory; none of these reaches a Canal server.
 */
class CanalClientFactoryTest {

    @Test
    void buildNeedsADatabaseAndATablePerClient() {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        CanalProperties properties = new CanalProperties();
        properties.getServer().setHost("localhost");
        properties.getServer().setDestination("example");
        assertThatThrownBy(() -> new CanalClientFactory(beanFactory, properties).build())
            .hasMessageContaining("canal未设置监听的数据库");

        // databaseSet is still empty, so the default database alone passes the check.
        properties.setDatabase("shop");
        new CanalClientFactory(beanFactory, properties).build();

        // These beans go into the same bean factory, so the fresh factory built next finds this
        // handler and client.
        beanFactory.registerSingleton("handler", new DefaultCanalHandler());
        beanFactory.registerSingleton("client", new CanalClient<String>() {
            @Override
            public String table() {
                // A single space is treated as empty, so blank table names fail like missing ones.
                return " ";
            }

            @Override
            public void onInsert(RowData<String> rowData) {
            }

            @Override
            public void onUpdate(RowData<String> rowDataBefore, RowData<String> rowDataAfter) {
            }

            @Override
            public void onDelete(RowData<String> rowData) {
            }
        });
        assertThatThrownBy(() -> new CanalClientFactory(beanFactory, properties).build())
            .hasMessageContaining("中的table为空");
    }
}
