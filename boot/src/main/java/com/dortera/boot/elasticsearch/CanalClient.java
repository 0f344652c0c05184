/*
 * Contract for a row-change listener. It names the table it watches, and optionally the database,
 * then receives each inserted, updated or deleted row converted to T.
 */
package com.dortera.boot.elasticsearch;

import com.dortera.boot.elasticsearch.canal.model.RowData;

import java.io.Serializable;

/**
 * <p>  Canal客户端
 * 使用：
 *  1. 实现改接口，且交给容器管理（@Bean）
 *  2. 泛型，即 数据同步数据的目标对象
 * </p>
 */
public interface CanalClient<T extends Serializable> {

    /**
     * 数据库，多数据源需设置，如果only one，子类可不覆盖
     * @return
     */
    default String database() {
        // An empty value makes the factory fall back to its configured default database.
        return "";
    }

    String table();

    void onInsert(RowData<T> rowData);

    void onUpdate(RowData<T> rowDataBefore, RowData<T> rowDataAfter);

    void onDelete(RowData<T> rowData);
}
