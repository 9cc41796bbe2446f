/*
 * Stand-in for Airship's com.urbanairship.json (urbanairship-core), which is not served here:
 * only the members this project calls, written from those calls.
 */
package com.urbanairship.json

/**
 * The value under [key] as a [T], or null when the key is absent or holds JSON null.
 *
 * @throws JsonException If the value is of another type.
 */
@Throws(JsonException::class)
inline fun <reified T> JsonMap.optionalField(key: String): T? {
    val value = get(key)
    if (value == null || value.isNull) {
        return null
    }
    // This is a plain cast; Airship converts between number types.
    return value.value as? T ?: throw JsonException("Invalid type for '$key': expected ${T::class.java.simpleName}, found $value")
}
