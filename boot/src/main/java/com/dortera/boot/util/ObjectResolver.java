/*
 * Hands a value to a consumer one element at a time. Collections and arrays are expanded one
 * level, any other object is passed whole, and null is skipped.
 */
package com.dortera.boot.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.function.Consumer;

public class ObjectResolver {

    private ObjectResolver() {

    }

    public static void resolve(Object source, Consumer<Object> consumer) {
        if (source == null) {
            return;
        }

        if (source instanceof Collection) {
            for (Object val : (Collection<?>) source) {
                consumer.accept(val);
            }
            return;
        }

        // Reflective access also covers primitive arrays, boxing each element.
        if (source.getClass().isArray()) {
            int size = Array.getLength(source);
            for (int i = 0; i < size; i++) {
                consumer.accept(Array.get(source, i));
            }
            return;
        }

        consumer.accept(source);
    }
}
