/*
 * Stand-in for Airship's com.urbanairship.json (urbanairship-core), which is not served here:
 * only the members this project calls, written from those calls.
 */
package com.urbanairship.json;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** A JSON object: names mapped to values. */
public class JsonMap {

    private final Map<String, JsonValue> map;

    public JsonMap(@Nullable Map<String, JsonValue> map) {
        this.map = map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /** The value under the key, or null when the key is absent. */
    @Nullable
    public JsonValue get(String key) {
        return map.get(key);
    }
}
