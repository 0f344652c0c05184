/*
 * Reads JSON strings into LocalDate: the base class trims the text and cuts it to the pattern
 * length, then LocalDate.parse applies the pattern.
 */
package com.dortera.boot.core.deserializer.date;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class CustomLocalDateDeserializer extends AbstractDateTimeDeserializer<LocalDate> {

    public CustomLocalDateDeserializer(String formatterStr) {
        super(formatterStr);
    }

    @Override
    protected LocalDate parse(String txt, DateTimeFormatter formatter) {
        return LocalDate.parse(txt, formatter);
    }
}
