/*
 * Default customizer for the Canal pipeline. It sets up the Jackson builder that turns each row's
 * column map into a client's target object. It also turns column names into the camelCase keys of
 * that map.
 */
package com.dortera.boot.elasticsearch.canal.config.support;

import cn.hutool.core.util.StrUtil;

import com.dortera.boot.core.deserializer.date.CustomLocalDateDeserializer;
import com.dortera.boot.core.deserializer.date.CustomLocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * <p>
 *  客户端默认处理
 * </p>
 */
public class DefaultCanalHandler implements CanalHandlerCustomizer {

    /**
     * One pattern serves the java.util.Date format and the LocalDateTime serializer and
     * deserializer, so all three write and read the same 19-character form.
     */
    protected static final String FORMATTER_DATETIME_VALUE = "yyyy-MM-dd HH:mm:ss";

    protected static final String FORMATTER_DATE_VALUE = "yyyy-MM-dd";

    protected static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern(FORMATTER_DATETIME_VALUE);

    protected static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern(FORMATTER_DATE_VALUE);

    @Override
    public void objectMapperBuilder(Jackson2ObjectMapperBuilder jacksonObjectMapperBuilder) {
        jacksonObjectMapperBuilder.simpleDateFormat(FORMATTER_DATETIME_VALUE);
        jacksonObjectMapperBuilder.serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(FORMATTER_DATETIME));
        // The length-checking deserializer cuts longer datetime text to 19 characters before
        // parsing, and fails on shorter text.
        jacksonObjectMapperBuilder.deserializerByType(LocalDateTime.class, new CustomLocalDateTimeDeserializer(FORMATTER_DATETIME_VALUE));
        jacksonObjectMapperBuilder.serializerByType(LocalDate.class, new LocalDateSerializer(FORMATTER_DATE));
        // A 19-character datetime sent to a LocalDate property is cut to its first 10 characters,
        // so only the date part is parsed.
        jacksonObjectMapperBuilder.deserializerByType(LocalDate.class, new CustomLocalDateDeserializer(FORMATTER_DATE_VALUE));
        // Columns with no matching property on the target type are ignored instead of failing the
        // conversion.
        jacksonObjectMapperBuilder.failOnUnknownProperties(false);
    }

    @Override
    public String fieldNameConvert(String fieldName) {
        // Turns snake_case column names into camelCase map keys, e.g. user_name becomes userName,
        // so they match the target's property names.
        return StrUtil.toCamelCase(fieldName);
    }
}
