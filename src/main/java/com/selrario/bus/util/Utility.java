package com.selrario.bus.util;

/** Checks shared by the activities and the receivers. */
public class Utility {

    /** True when the value holds at least one character. */
    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
