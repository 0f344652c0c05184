/*
 * Starts the example with an extra configuration that declares its own CanalHandlerCustomizer.
 * That handler is a DefaultCanalHandler subclass that raises a static flag when
 * objectMapperBuilder is called. The test passes only if the factory used this bean during
 * startup, even though the closed port keeps it from reaching the server.
 */
package com.dortera.boot.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.boot.elasticsearch.canal.config.support.CanalHandlerCustomizer;
import com.dortera.boot.elasticsearch.canal.config.support.DefaultCanalHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * A caller's own CanalHandlerCustomizer replaces DefaultCanalHandler. The Canal port is a closed
 * one, so this context does not compete with CanalSyncTest's connection.
 */
@SpringBootTest(classes = {ExampleApplication.class, CanalHandlerCustomizerTest.OwnHandlerConfiguration.class},
    properties = "elasticsearch.canal.server.port=1")
class CanalHandlerCustomizerTest {

    // The flag is static because Spring creates the handler and sets the flag while the context
    // starts, before the test method runs.
    static final AtomicBoolean USED = new AtomicBoolean();

    @Test
    void callersHandlerIsTheOneTheFactoryUses() {
        assertThat(USED).isTrue();
    }

    @Configuration(proxyBeanMethods = false)
    static class OwnHandlerConfiguration {

        @Bean
        CanalHandlerCustomizer ownHandler() {
            return new DefaultCanalHandler() {
                @Override
                public void objectMapperBuilder(Jackson2ObjectMapperBuilder builder) {
                    USED.set(true);
                    super.objectMapperBuilder(builder);
                }
            };
        }
    }
}
