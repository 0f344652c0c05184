package com.dortera.boot.elasticsearch.common;

/**
 * <p> 启动时索引检查策略 </p>
 */
public enum IndexCheck {

    /**
     * 不检查，仅记录索引是否存在
     */
    NO_CHECK,

    /**
     * 索引不存在则创建（含映射）
     */
    CREATE_IF_NO_EXIST,

    /**
     * 索引不存在则创建，并总是更新映射
     */
    ALWAYS_UPDATE
}
