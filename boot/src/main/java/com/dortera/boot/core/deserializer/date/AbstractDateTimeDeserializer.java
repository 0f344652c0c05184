/*
 * Base Jackson deserializer that reads a JSON string into a java.time value using one fixed
 * pattern, so subclasses supply only the parse call. The constructor builds the formatter and the
 * expected input length once. deserialize then trims the text, checks it against that length and
 * cuts it down if needed, and finally calls parse.
 */
package com.dortera.boot.core.deserializer.date;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import org.springframework.util.Assert;

abstract class AbstractDateTimeDeserializer<T extends TemporalAccessor> extends JsonDeserializer<T> {

    private final String formatterStr;

    private DateTimeFormatter formatter;

    /**
     * Character count of the pattern, used as the input length to parse: "yyyy-MM-dd HH:mm:ss"
     * gives 19.
     */
    private int formatterLen;

    protected AbstractDateTimeDeserializer(String formatterStr) {
        this.formatterStr = formatterStr;
        init();
    }

    /**
     * 解析字符串时间成TemporalAccessor类型
     * @param text 时间字符串
     * @param formatter 解析器
     * @return TemporalAccessor类型，具体由子类实现
     */
    protected abstract T parse(String text, DateTimeFormatter formatter);

    @Override
    public T deserialize(JsonParser jsonParser,
                         DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        String text = jsonParser.getText();
        // Blank or whitespace-only text gives null rather than an error.
        if (StrUtil.isBlank(text)) {
            return null;
        }
        text = text.trim();
        int len = text.length();
        if (len < formatterLen) {
            throw new IllegalArgumentException("解析时间失败，[" + text + "]与指定格式[" + formatterStr + "]不匹配");
        }
        // Longer text keeps only its first formatterLen characters, so a 19-character datetime
        // read with a 10-character date pattern loses its time part.
        if (len > formatterLen) {
            text = text.substring(0, formatterLen);
        }
        return this.parse(text, this.formatter);
    }

    private void init() {
        Assert.notNull(formatterStr, "formatterStr 不能为空");
        formatter = DateTimeFormatter.ofPattern(formatterStr);
        formatterLen = formatterStr.length();
    }
}
