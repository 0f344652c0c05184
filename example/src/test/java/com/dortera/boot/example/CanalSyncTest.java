/*
 * Drives the example end to end: statements against the shop database are picked up by the Canal
 * server and must appear in the order index, which is polled through OrderService. The second test
 * closes the factory's connection from under it and expects sync to resume. The third relies on
 * FailOnceCanalClient, which shares the table with OrderCanalClient, to expect a failed batch to
 * be delivered again. The row ids 101 to 104 differ per test, so no test touches another test's
 * rows.
 */
package com.dortera.boot.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.otter.canal.client.impl.SimpleCanalConnector;
import com.dortera.boot.elasticsearch.canal.factory.CanalClientFactory;

import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Rows written to shop.order reach the order index through the Canal server and OrderCanalClient.
 */
@SpringBootTest(classes = ExampleApplication.class)
class CanalSyncTest {

    @Autowired
    private OrderService orderService;

    @Autowired
    private CanalClientFactory canalClientFactory;

    private static void execute(String sql, Object... values) throws Exception {
        // Each statement gets a new connection with JDBC's default auto-commit, so the change is
        // committed before the wait starts; parameters are bound from index 1.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/shop", "shop", "shop");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms and fails the test once 30 s pass without the condition holding.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited 30 s for the sync").isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    @Test
    void insertUpdateDeleteReachTheIndex() throws Exception {
        String insert = "INSERT INTO `order` (id, title, status, amount, pay_time, remark) VALUES (?, ?, ?, ?, ?, ?)";
        execute(insert, 101, "desk lamp", "NEW", new BigDecimal("12.50"), Timestamp.valueOf("2024-05-06 07:08:09"), "gift");
        execute(insert, 102, "desk chair", "PAID", new BigDecimal("99.00"), null, null);

        await(() -> orderService.documentExists("101") && orderService.documentExists("102"));
        OrderDocument lamp = orderService.documentGet("101");
        assertThat(lamp.getTitle()).isEqualTo("desk lamp");
        // OrderCanalClient converts 12.50 to a double; the remark was written as gift but is not
        // kept in the index.
        assertThat(lamp.getAmount()).isEqualTo(12.5);
        assertThat(lamp.getPayTime()).isEqualTo(LocalDateTime.of(2024, 5, 6, 7, 8, 9));
        assertThat(lamp.getRemark()).isNull();
        assertThat(orderService.documentGet("102").getPayTime()).isNull();

        execute("UPDATE `order` SET status = ? WHERE id = ?", "PAID", 101);
        await(() -> "PAID".equals(orderService.documentGet("101").getStatus()));

        execute("DELETE FROM `order` WHERE id = ?", 102);
        await(() -> !orderService.documentExists("102"));
    }

    @Test
    void syncGoesOnAfterTheConnectionDrops() throws Exception {
        // The connector field can still be null right after startup, so the test waits for it
        // before reaching into it.
        await(() -> ReflectionTestUtils.getField(canalClientFactory, "connector") != null);
        // the connector's socket closes under it, as when the Canal server goes away
        Object connector = ReflectionTestUtils.getField(canalClientFactory, "connector");
        ((SocketChannel) MethodHandles.privateLookupIn(SimpleCanalConnector.class, MethodHandles.lookup())
            .findVarHandle(SimpleCanalConnector.class, "channel", SocketChannel.class).get(connector)).close();

        execute("INSERT INTO `order` (id, title, status) VALUES (?, ?, ?)", 104, "mug", "NEW");
        await(() -> orderService.documentExists("104"));
    }

    @Test
    void aBatchAClientFailsOnComesAgain() throws Exception {
        execute("INSERT INTO `order` (id, title, status) VALUES (?, ?, ?)", FailOnceCanalClient.FAILING_ID, "vase", "NEW");
        // A count of two inserts means row 103 was delivered a second time after the first
        // delivery threw; the document check shows that OrderCanalClient indexed the row as well.
        await(() -> FailOnceCanalClient.INSERTS.get() == 2 && orderService.documentExists("103"));
    }
}
