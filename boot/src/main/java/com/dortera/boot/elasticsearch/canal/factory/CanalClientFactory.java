/*
 * Links Canal binlog events to the CanalClient beans in the Spring context. build checks the
 * settings and collects the clients; if any exist, it builds the ObjectMapper and groups the
 * clients by a database.table key with their generic type. It then starts a background loop and a
 * shutdown hook. The loop pulls batches, parses each entry into row changes and turns each row's
 * columns into a RowData converted to the client's type. It calls onInsert, onUpdate or onDelete,
 * then acks the batch or rolls it back on any error. The connector field is shared by the loop,
 * its reconnect logic and the shutdown hook.
 */
package com.dortera.boot.elasticsearch.canal.factory;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.alibaba.otter.canal.protocol.exception.CanalClientException;
import com.dortera.boot.elasticsearch.CanalClient;
import com.dortera.boot.elasticsearch.canal.config.CanalProperties;
import com.dortera.boot.elasticsearch.canal.config.support.CanalHandlerCustomizer;
import com.dortera.boot.elasticsearch.canal.model.RowData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.StopWatch;

/**
 * <p>
 * canal client 工厂
 * </p>
 */
public class CanalClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(CanalClientFactory.class);

    private final BeanFactory beanFactory;

    private final CanalProperties canalProperties;

    /**
     * key={database}.{table} value=Set<CanalClient>
     */
    private Map<String, Set<CanalClient>> canalClients;

    /**
     * key={CanalClient} value=同步数据类型
     */
    private Map<CanalClient, Class<? extends Serializable>> clientType;

    /**
     * Built once by buildObjectMapper from the customizer's settings. It converts each row's value
     * map into the type registered for a client.
     */
    private ObjectMapper objectMapper;

    private CanalHandlerCustomizer canalHandlerCustomizer;

    /**
     * Assigned on the background thread by initConnector and replaced after fetch errors, so
     * onShutdown must check it for null.
     */
    private CanalConnector connector = null;

    public CanalClientFactory(BeanFactory beanFactory, CanalProperties canalProperties) {
        this.beanFactory = beanFactory;
        this.canalProperties = canalProperties;
    }

    /**
     * The steps below run in order. The customizer and ObjectMapper must exist before rows are
     * converted, and canalClients and clientType must be filled before the listener starts
     * dispatching.
     */
    public void build() {
        StopWatch watch = new StopWatch();
        logger.info("start build Elasticsearch Canal Client factory...");
        watch.start();
        // 检查配置
        checkConfig();
        // 获取客户端
        Set<CanalClient> clients = getClients();
        // 无客户端，不创建（减少资源浪费）
        if (clients.isEmpty()) {
            logger.info("not found available Canal Client");
            watch.stop();
            return;
        }
        // 反序列化数据
        buildObjectMapper();
        // 客户端分组处理
        registerCanalClient(clients);
        // 监听数据库变动
        CompletableFuture.runAsync(this::registerListener);
        // 监听程序优雅关闭事件，关闭资源
        RuntimeUtil.addShutdownHook(this::onShutdown);
        // Only the synchronous setup is timed; the listener started above keeps running after
        // build returns.
        watch.stop();
        logger.info("finish build Elasticsearch Canal Client factory in {}ms", watch.getTotalTimeMillis());
    }

    private void checkConfig() {
        // Both values must be non-blank; the assertion throws and aborts build otherwise.
        Assert.notBlank(canalProperties.getServer().getHost(), "elasticsearch canal host 为空");
        Assert.notBlank(canalProperties.getServer().getDestination(), "elasticsearch canal destination 为空");
        // When the database set is empty, the single database setting is copied into it. Later
        // code can then count on at least one entry for the subscription filter and the default
        // database.
        if (canalProperties.getDatabaseSet().isEmpty()) {
            Assert.notBlank(canalProperties.getDatabase(), "canal未设置监听的数据库");
            canalProperties.getDatabaseSet().add(canalProperties.getDatabase());
        }
    }

    private void buildObjectMapper() {
        Jackson2ObjectMapperBuilder builder = Jackson2ObjectMapperBuilder.json();
        // Looked up by type rather than injected; getBean needs exactly one matching bean. The
        // customizer is kept for fieldNameConvert in convertRow.
        canalHandlerCustomizer = beanFactory.getBean(CanalHandlerCustomizer.class);
        canalHandlerCustomizer.objectMapperBuilder(builder);
        objectMapper = builder.build();
    }

    private void onShutdown() {
        // Null if no connection was ever made, or while a reconnect is under way.
        if (connector != null) {
            try {
                connector.disconnect();
            } finally {
                logger.info("elasticsearch canal client disconnect");
            }
        }
    }

    /**
     * Runs on the default CompletableFuture async pool. initConnector blocks there until a valid
     * connection exists, so loadData always starts with a connector.
     */
    private void registerListener() {
        // 构造connector
        initConnector();
        // 加载数据
        loadData();
    }

    /**
     * <p>
     * 加载数据并分发
     * </p>
     *
     */
    private void loadData() {
        Message message = null;
        // Never exits. Each pass handles at most one batch and then sleeps. A fetch exception
        // drops the connector and builds a new one (retrying every 5 seconds), then sleeps.
        while (true) {
            try {
                while (true) {
                    try {
                        // 拉取数据，间隔一段时间，是再次主动拉取，还是被动拉取?
                        message = connector.getWithoutAck(canalProperties.getBatchSize());
                    } catch (CanalClientException e) {
                        // On a client error the current connector is disconnected and replaced.
                        // initConnector loops until the new one is valid, and this pass fetches
                        // nothing more.
                        logger.warn("拉取canal消息失败：", e);
                        // 连接失效，断开后重建
                        connector.disconnect();
                        connector = null;
                        initConnector();
                        break;
                    }
                    // Canal reports an empty fetch with id -1. Only a real batch with entries is
                    // dispatched and then acked.
                    long batchId = message.getId();
                    if (batchId != -1 && message.getEntries().size() > 0) {
                        try {
                            // 数据背转换成 对应的实体对象，并分发
                            dispatch(message.getEntries());
                            // 确认处理成功
                            connector.ack(batchId);
                        } catch (Exception exception) {
                            // Any exception from parsing or from a client handler rolls the whole
                            // batch back, including rows already passed to other clients. The
                            // batch can therefore be fetched and handled again.
                            logger.error("数据处理失败", exception);
                            // 确认处理失败，该批次信息由canal return
                            connector.rollback(batchId);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                logger.error("Elasticsearch Canal 加载数据失败", e);
            }

            // 间隔一段时间，加载一次，主动拉取
            try {
                // The pause is periodRefresh in whole seconds. A value under one second gives 0,
                // and the loop fetches again without waiting.
                TimeUnit.SECONDS.sleep(canalProperties.getPeriodRefresh().getSeconds());
            } catch (InterruptedException interruptedException) {
                logger.error("sleep异常", interruptedException);
            }
        }
    }

    /**
     * <p>
     * 将每一条数据扭转到 对应的实体对象，并分发
     * </p>
     *
     */
    private void dispatch(List<CanalEntry.Entry> entries)  {
        for (CanalEntry.Entry entry : entries) {
            // 开启/关闭事件
            if (entry.getEntryType() == CanalEntry.EntryType.TRANSACTIONBEGIN || entry.getEntryType() == CanalEntry.EntryType.TRANSACTIONEND) {
                continue;
            }
            // key={database}.{table}
            String key = entry.getHeader().getSchemaName() + "." + entry.getHeader().getTableName();
            Set<CanalClient> clients = canalClients.get(key);
            if (CollUtil.isEmpty(clients)) {
                continue;
            }
            // 获取操作类型，insert/update/delete类型
            CanalEntry.RowChange rowChange = null;
            try {
                rowChange = CanalEntry.RowChange.parseFrom(entry.getStoreValue());
            } catch (Exception e) {
                // Wrapping the parse error lets it reach loadData, which rolls back the entire
                // batch.
                throw new RuntimeException("Elasticsearch Canal 解析数据异常, data:" + entry, e);
            }
            CanalEntry.EventType eventType = rowChange.getEventType();
            // One entry can hold several rows; each is handed to the clients in order.
            for (CanalEntry.RowData rowData : rowChange.getRowDatasList()) {
                process(clients, eventType, rowData);
            }
        }
    }

    /**
     * <p>
     * 将每一条数据扭转到 对应的实体对象，并分发
     * </p>
     *
     */
    private void process(Set<CanalClient> clients, CanalEntry.EventType eventType, CanalEntry.RowData canalRowData) {
        // Deletes use only the before image and inserts only the after image. Every other event
        // type, updates included, is passed both images.
        if (eventType == CanalEntry.EventType.DELETE) {
            RowData rowData = convertRow(canalRowData.getBeforeColumnsList());
            for (CanalClient client : clients) {
                // The same RowData is reused for every client. Its data is replaced with a
                // conversion to that client's type just before each call, so it holds that
                // client's type only during its own call.
                rowData.setData(objectMapper.convertValue(rowData.getValueMap(), clientType.get(client)));
                client.onDelete(rowData);
            }
        } else if (eventType == CanalEntry.EventType.INSERT) {
            RowData rowData = convertRow(canalRowData.getAfterColumnsList());
            for (CanalClient client : clients) {
                rowData.setData(objectMapper.convertValue(rowData.getValueMap(), clientType.get(client)));
                client.onInsert(rowData);
            }
        } else {
            RowData rowDataBefore = convertRow(canalRowData.getBeforeColumnsList());
            RowData rowDataAfter = convertRow(canalRowData.getAfterColumnsList());
            for (CanalClient client : clients) {
                // Both images are converted again for each client, because clients sharing a table
                // may have different target types.
                rowDataBefore.setData(objectMapper.convertValue(rowDataBefore.getValueMap(), clientType.get(client)));
                rowDataAfter.setData(objectMapper.convertValue(rowDataAfter.getValueMap(), clientType.get(client)));
                client.onUpdate(rowDataBefore, rowDataAfter);
            }
        }
    }

    /**
     * <p>
     * 转换canal数据类型
     * </p>
     *
     */
    private RowData convertRow(List<CanalEntry.Column> canalColumns) {
        // Builds two views of the same columns: an ordered list with the raw names, and a map
        // keyed by the converted names that Jackson reads.
        RowData rowData = new RowData<>();
        int size = canalColumns.size();
        List<RowData.Column> columnList = new ArrayList<>(size);
        Map<String, Serializable> valueMap = new HashMap<>(size);
        rowData.setColumnList(columnList);
        rowData.setValueMap(valueMap);
        // 该场景应该不可能发生，还是检测一下吧
        if (size == 0) {
            return rowData;
        }
        for (CanalEntry.Column col : canalColumns) {
            RowData.Column column = new RowData.Column();
            column.setName(col.getName());
            column.setValue(col.getValue());
            columnList.add(column);
            // Names that convert to the same key overwrite each other, and the later column wins.
            // With the default handler, user_name and userName both map to userName.
            valueMap.put(canalHandlerCustomizer.fieldNameConvert(col.getName()), col.getValue());
        }
        return rowData;
    }

    /**
     * Retries every 5 seconds until a connector both connects and passes checkValid. Exceptions
     * are logged and retried, so this returns only with a non-null connector.
     */
    private void initConnector() {
        while (true) {
            try {
                connector = createConnector();
                // 验证订阅配置
                if (!connector.checkValid()) {
                    logger.warn("canal server 不可用");
                    // Clearing the field makes the null check below treat this as a failed attempt
                    // and retry.
                    connector.disconnect();
                    connector = null;
                }
            } catch (Exception e) {
                logger.error("创建Canal Connector失败", e);
            }
            // 获取成功退出
            if (connector != null) {
                break;
            }

            // 获取失败，休眠重试
            try {
                // 过多的等待，回影响数据同步!?
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                logger.error("sleep 中断", e);
            }
        }
    }

    private CanalConnector createConnector() {
        // A single-server connector built from host, port, destination and credentials in the
        // server properties.
        CanalConnector connector = CanalConnectors.newSingleConnector(
                new InetSocketAddress(canalProperties.getServer().getHost(), canalProperties.getServer().getPort()),
                canalProperties.getServer().getDestination(),
                canalProperties.getServer().getUsername(),
                canalProperties.getServer().getPassword());

        // 建立连接
        connector.connect();

        // 拼接数据库过滤，即只监听 这些数据库下的binlog日志
        String filter = canalProperties.getDatabaseSet().stream().map(t -> t + "\\..*").collect(Collectors.joining(","));
        // The filter holds one regex per database, each matching every table in it, joined by
        // commas: databases a and b give a\..*,b\..*.
        try {
            connector.subscribe(filter);
            // 订阅（指定 filter属性）后，不回滚数据，每次拉取不成功，都不会从上一次的位置获取数据
            connector.rollback();
        } catch (CanalClientException e) {
            // 订阅失败，断开连接后再重试
            connector.disconnect();
            // Rethrowing lets initConnector log the failure and retry after its pause.
            throw e;
        }

        return connector;
    }

    private void registerCanalClient(Set<CanalClient> clients) {
        int size = clients.size();
        canalClients = new HashMap<>(size);
        clientType = new HashMap<>(size);
        // Each client's type is read from the first generic interface declared directly on its
        // class. That interface must be CanalClient<T> with a concrete T; otherwise the cast to
        // ParameterizedType or the stored class is wrong.
        for (CanalClient client : clients) {
            // A non-blank database() wins; otherwise the configured database is used, or the first
            // entry of the set. With database() blank, database shop and table order, the key is
            // shop.order.
            String key = StrUtil.blankToDefault(client.database(), getDefaultDatabase());
            // key={database}.{table}
            key = (StrUtil.isBlank(key) ? "" : key + ".") + Assert.notBlank(client.table(), "{}中的table为空", client.getClass().getName());
            // Several clients may share one key; each receives every row for that table.
            canalClients.computeIfAbsent(key, k -> new HashSet<>(4)).add(client);
            // 获取实现类CanalClient<T>中的T泛型，大于1不处理，搁置
            clientType.put(client, (Class<? extends Serializable>) ((ParameterizedType) client.getClass().getGenericInterfaces()[0])
                    .getActualTypeArguments()[0]);
            logger.info("register Elasticsearch Canal Client 【{}】 listen to 【{}】", client.getClass().getName(), key);
        }
    }

    private Set<CanalClient> getClients() {
        // Gathers every CanalClient bean into a set, so each instance is registered once.
        return beanFactory.getBeanProvider(CanalClient.class).stream().collect(Collectors.toSet());
    }

    private String getDefaultDatabase() {
        if (StrUtil.isNotBlank(canalProperties.getDatabase())) {
            return canalProperties.getDatabase();
        } else {
            // Reached only when no single database is configured. checkConfig then found the set
            // non-empty, so index 0 exists.
            return canalProperties.getDatabaseSet().get(0);
        }
    }

}
