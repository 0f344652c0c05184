/*
 * Binds the Canal client settings as a Lombok bean: where the server is, which databases to
 * follow, and how many entries to pull and how often.
 */
package com.dortera.boot.elasticsearch.canal.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * <p> canal 配置，前缀 elasticsearch.canal </p>
 */
@Data
public class CanalProperties {

    /**
     * canal server
     */
    private Server server = new Server();

    /**
     * 监听的数据库（默认库）
     */
    private String database;

    /**
     * 监听的数据库，为空时取database
     */
    private List<String> databaseSet = new ArrayList<>();

    /**
     * 每次拉取条数
     */
    private int batchSize = 1000;

    /**
     * 拉取间隔
     */
    private Duration periodRefresh = Duration.ofSeconds(1);

    /**
     * The server object starts non-null, so callers can set the host and destination through
     * getServer() without building one first.
     */
    @Data
    public static class Server {

        private String host;

        private int port = 11111;

        private String destination;

        private String username;

        private String password;
    }
}
