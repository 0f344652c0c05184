package com.dortera.boot.elasticsearch.canal.config.support;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * <p>
 * canal 处理器定制化
 * </p>
 *
 */
public interface CanalHandlerCustomizer {

    /**
     * 自定义转换ObjectMapperBuilder，用于同步MQ消息，然后转换成目标类型
     * @param objectMapperBuilder
     */
    void objectMapperBuilder(Jackson2ObjectMapperBuilder objectMapperBuilder);

    /**
     * canal下发字段名称转换 java属性（如：依赖小驼峰字段操作，则返回 snake 转 小驼峰）
     * @param fieldName 列名称
     * @return
     */
    String fieldNameConvert(String fieldName);
}
