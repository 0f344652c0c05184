/*
 * Checks how the date deserializers treat input length and whitespace, feeding them single JSON
 * string tokens and a null context. Text longer than the pattern is trimmed and cut to the
 * pattern's length, text that is too short throws IllegalArgumentException, and blank text gives
 * null.
 */
package com.dortera.boot.core.deserializer.date;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DateDeserializerTest {

    private static JsonParser parser(String text) throws Exception {
        // Quotes the text and advances to the first token, so the parser sits on the string value
        // as it would inside deserialize.
        JsonParser parser = new JsonFactory().createParser("\"" + text + "\"");
        parser.nextToken();
        return parser;
    }

    @Test
    void longTextIsCutShortTextFailsBlankIsNull() throws Exception {
        CustomLocalDateTimeDeserializer dateTime = new CustomLocalDateTimeDeserializer("yyyy-MM-dd HH:mm:ss");
        CustomLocalDateDeserializer date = new CustomLocalDateDeserializer("yyyy-MM-dd");

        assertThat(dateTime.deserialize(parser(" 2024-03-05 06:07:08.9 "), null))
            .isEqualTo(LocalDateTime.of(2024, 3, 5, 6, 7, 8));
        assertThat(date.deserialize(parser("2024-03-05 06:07:08"), null)).isEqualTo(LocalDate.of(2024, 3, 5));
        assertThatThrownBy(() -> dateTime.deserialize(parser("2024-03-05"), null))
            .isInstanceOf(IllegalArgumentException.class);
        assertThat(dateTime.deserialize(parser("  "), null)).isNull();
    }
}
