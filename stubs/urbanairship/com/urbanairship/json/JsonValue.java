/*
 * Stand-in for Airship's com.urbanairship.json (urbanairship-core), which is not served here:
 * only the members this project calls, written from those calls.
 */
package com.urbanairship.json;

import androidx.annotation.Nullable;

/** One JSON value: a string, number, boolean, map, or null. */
public class JsonValue {

    public static final JsonValue NULL = new JsonValue(null);

    @Nullable
    private final Object value;

    private JsonValue(@Nullable Object value) {
        this.value = value;
    }

    /** Wraps a plain value (String, Number, Boolean, JsonMap, or null). */
    public static JsonValue wrap(@Nullable Object value) {
        if (value == null) {
            return NULL;
        }
        return value instanceof JsonValue ? (JsonValue) value : new JsonValue(value);
    }

    /** The string, or null when this value is not a string. */
    @Nullable
    public String optString() {
        // Gives null for non-strings, where Airship's optString gives an empty string.
        return value instanceof String ? (String) value : null;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
