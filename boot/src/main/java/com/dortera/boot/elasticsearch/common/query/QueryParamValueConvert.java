/*
 * Turns date values in query parameters into strings that match the date format declared on the
 * target Elasticsearch field, and leaves all other values as they are. convert sends only Date and
 * java.time values to convertForDate, which reads the field's @Field annotation through
 * FieldWrapper. The first format entry wins and is turned into a pattern through the static
 * DATE_FORMAT table; when there is no format, the first pattern entry is used. formatDate then
 * renders the value. A field with neither format nor pattern, or with a format missing from the
 * table, gets the original object back.
 */
package com.dortera.boot.elasticsearch.common.query;

import cn.hutool.core.lang.Assert;

import com.dortera.boot.elasticsearch.support.FieldWrapper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.elasticsearch.annotations.DateFormat;
import org.springframework.data.elasticsearch.annotations.Field;

/**
 * description: 字段值转换
 * 日期值转换为字段@Field注解上format或pattern对应的格式
 */
public class QueryParamValueConvert {

    /**
     * Used only to warn when a field's format has no entry in DATE_FORMAT.
     */
    private static final Logger logger = LoggerFactory.getLogger(QueryParamValueConvert.class);

    /**
     * Filled once in the static block and only read afterwards. A DateFormat constant with no
     * entry makes get return null, which convertForDate treats as unsupported.
     */
    private static final Map<DateFormat, String> DATE_FORMAT =
            new EnumMap<>(DateFormat.class);

    /**
     * The root locale with Great Britain's week rules: week patterns (Y, w, e) count ISO 8601 weeks,
     * from Monday, the first holding at least four days, as Elasticsearch's week formats do.
     */
    private static final Locale ISO_WEEK_LOCALE = Locale.forLanguageTag("und-u-rg-gbzzzz");

    static {
        // Patterns use DateTimeFormatter letters. For example, hour_minute maps to "HH:mm", so a
        // time of 9:05 becomes "09:05".
        DATE_FORMAT.put(DateFormat.basic_date, "yyyyMMdd");
        DATE_FORMAT.put(DateFormat.basic_date_time, "yyyyMMdd'T'HHmmss.SSSZ");
        DATE_FORMAT.put(DateFormat.basic_date_time_no_millis, "yyyyMMdd'T'HHmmssZ");
        DATE_FORMAT.put(DateFormat.basic_ordinal_date, "yyyyDDD");
        DATE_FORMAT.put(DateFormat.basic_ordinal_date_time, "yyyyDDD'T'HHmmss.SSSZ");
        DATE_FORMAT.put(DateFormat.basic_ordinal_date_time_no_millis, "yyyyDDD'T'HHmmssZ");
        DATE_FORMAT.put(DateFormat.basic_time, "HHmmss.SSSZ");
        DATE_FORMAT.put(DateFormat.basic_time_no_millis, "HHmmssZ");
        DATE_FORMAT.put(DateFormat.basic_t_time, "'T'HHmmss.SSSZ");
        DATE_FORMAT.put(DateFormat.basic_t_time_no_millis, "'T'HHmmssZ");
        // Y is the week-based year, w the week of that year and e the localized day of week; with
        // ISO_WEEK_LOCALE, Monday gives e = 1.
        DATE_FORMAT.put(DateFormat.basic_week_date, "YYYY'W'wwe");
        DATE_FORMAT.put(DateFormat.basic_week_date_time, "YYYY'W'wwe'T'HHmmss.SSSZ");
        DATE_FORMAT.put(DateFormat.basic_week_date_time_no_millis, "YYYY'W'wwe'T'HHmmssZ");
        DATE_FORMAT.put(DateFormat.date, "yyyy-MM-dd");
        DATE_FORMAT.put(DateFormat.date_hour, "yyyy-MM-dd'T'HH");
        DATE_FORMAT.put(DateFormat.date_hour_minute, "yyyy-MM-dd'T'HH:mm");
        DATE_FORMAT.put(DateFormat.date_hour_minute_second, "yyyy-MM-dd'T'HH:mm:ss");
        DATE_FORMAT.put(DateFormat.date_hour_minute_second_fraction, "yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATE_FORMAT.put(DateFormat.date_hour_minute_second_millis, "yyyy-MM-dd'T'HH:mm:ss.SSS");
        DATE_FORMAT.put(DateFormat.date_optional_time, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DATE_FORMAT.put(DateFormat.date_time, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
        DATE_FORMAT.put(DateFormat.date_time_no_millis, "yyyy-MM-dd'T'HH:mm:ssZZ");
        DATE_FORMAT.put(DateFormat.hour, "HH");
        DATE_FORMAT.put(DateFormat.hour_minute, "HH:mm");
        DATE_FORMAT.put(DateFormat.hour_minute_second, "HH:mm:ss");
        DATE_FORMAT.put(DateFormat.hour_minute_second_fraction, "HH:mm:ss.SSS");
        DATE_FORMAT.put(DateFormat.hour_minute_second_millis, "HH:mm:ss.SSS");
        DATE_FORMAT.put(DateFormat.ordinal_date, "yyyy-DDD");
        DATE_FORMAT.put(DateFormat.ordinal_date_time, "yyyy-DDD'T'HH:mm:ss.SSSZZ");
        DATE_FORMAT.put(DateFormat.ordinal_date_time_no_millis, "yyyy-DDD'T'HH:mm:ssZZ");
        DATE_FORMAT.put(DateFormat.time, "HH:mm:ss.SSSZZ");
        DATE_FORMAT.put(DateFormat.time_no_millis, "HH:mm:ssZZ");
        DATE_FORMAT.put(DateFormat.t_time, "'T'HH:mm:ss.SSSZZ");
        DATE_FORMAT.put(DateFormat.t_time_no_millis, "'T'HH:mm:ssZZ");
        DATE_FORMAT.put(DateFormat.week_date, "YYYY-'W'ww-e");
        DATE_FORMAT.put(DateFormat.week_date_time, "YYYY-'W'ww-e'T'HH:mm:ss.SSSZZ");
        DATE_FORMAT.put(DateFormat.week_date_time_no_millis, "YYYY-'W'ww-e'T'HH:mm:ssZZ");
        DATE_FORMAT.put(DateFormat.weekyear, "YYYY");
        DATE_FORMAT.put(DateFormat.weekyear_week, "YYYY-'W'ww");
        DATE_FORMAT.put(DateFormat.weekyear_week_day, "YYYY-'W'ww-e");
        DATE_FORMAT.put(DateFormat.year, "yyyy");
        DATE_FORMAT.put(DateFormat.year_month, "yyyy-MM");
        DATE_FORMAT.put(DateFormat.year_month_day, "yyyy-MM-dd");
    }

    /**
     * A null value fails both instanceof checks and is returned as null.
     */
    public Object convert(FieldWrapper field, Object value) {
        if (value instanceof Date || value instanceof java.time.temporal.TemporalAccessor) {
            return convertForDate(field, value);
        }
        return value;
    }

    /**
     * 日期类型转换
     */
    private Object convertForDate(FieldWrapper field, Object value) {
        Field f = field.getElasticsearchField();
        DateFormat[] dateFormat = f.format();
        // 未指定 format 时使用 pattern
        if (dateFormat.length == 0) {
            // Neither format nor pattern is set, so the raw temporal object goes through
            // unchanged.
            if (f.pattern().length == 0) {
                return value;
            }
            // Only the first pattern is used. A blank one makes hutool's Assert throw
            // IllegalArgumentException naming the field.
            Assert.notBlank(f.pattern()[0], "{}的@Field注解中pattern为空", field.getFullName());
            return formatDate(value, f.pattern()[0]);
        }
        // Only the first DateFormat is looked up; any further entries in the array are ignored.
        String pattern = DATE_FORMAT.get(dateFormat[0]);
        if (pattern != null) {
            return formatDate(value, pattern);
        }
        // The value is returned unconverted, so the query gets the raw object rather than a
        // formatted string.
        logger.warn("不支持转换日期格式的字段：{}.{}", field.getClazz().getName(), field.getFullName());
        return value;
    }

    /**
     * A Date is taken at the system zone, so both kinds go through DateTimeFormatter, whose pattern
     * letters Elasticsearch uses too. A java.time value must carry every field the pattern names,
     * or DateTimeFormatter throws; a LocalDate with an HH pattern is one example.
     */
    private Object formatDate(Object value, String formatter) {
        // The epoch millis are placed in the JVM default zone, so offset letters such as Z print
        // that zone's offset, for example "+0800".
        TemporalAccessor temporal = value instanceof Date ?
                Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()) : (TemporalAccessor) value;
        // A new formatter is built on every call. An invalid user pattern makes ofPattern throw
        // IllegalArgumentException.
        return DateTimeFormatter.ofPattern(formatter, ISO_WEEK_LOCALE).format(temporal);
    }


}
