package com.briroza.braun.util;

public class StringUtils {

    /** True for null and for text that is empty or blank (any object by its toString). */
    public static boolean empty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean notEmpty(Object value) {
        return !empty(value);
    }
}
