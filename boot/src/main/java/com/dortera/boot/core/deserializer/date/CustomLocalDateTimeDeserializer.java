/*
 * Reads JSON strings into LocalDateTime: the base class trims the text and cuts it to the pattern
 * length, then LocalDateTime.parse applies the configured pattern.
 */
package com.dortera.boot.core.deserializer.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CustomLocalDateTimeDeserializer extends AbstractDateTimeDeserializer<LocalDateTime> {

    public CustomLocalDateTimeDeserializer(String formatterStr) {
        super(formatterStr);
    }

    @Override
    protected LocalDateTime parse(String txt, DateTimeFormatter formatter) {
        return LocalDateTime.parse(txt, formatter);
    }
}
