/*
 * Lombok generates accessors for each view of the row, and nothing here fills or checks them; the
 * bound keeps the converted object Serializable, like the map's values.
 */
package com.dortera.boot.elasticsearch.canal.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * <p> canal下发的一行数据 </p>
 */
@Data
public class RowData<T extends Serializable> {

    /**
     * 转换后的目标对象
     */
    private T data;

    /**
     * 原始列（列名未转换）
     */
    private List<Column> columnList;

    /**
     * 列值，key=转换后的属性名
     */
    private Map<String, Serializable> valueMap;

    @Data
    public static class Column {

        private String name;

        private String value;
    }
}
