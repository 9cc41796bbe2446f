package com.urbanairship.android.layout.info

import com.urbanairship.json.JsonException
import com.urbanairship.json.JsonMap
import com.urbanairship.json.JsonValue
import com.urbanairship.json.optionalField

/**
 * Accessible role info.
 *
 * @property HEADING Accessibility heading role.
 * @property BUTTON Accessibility button role.
 * @property CHECKBOX Accessibility checkbox role.
 * @property FORM Accessibility form role.
 * @property RADIO Accessibility radio role.
 * @property RADIOGROUP Accessibility radio groups role.
 * @property PRESENTATION Accessibility presentation role.
 */
public enum class AccessibleRoleInfo {
    /**
     * Parsing maps strings to constants explicitly, so renaming a constant does not change which
     * strings are accepted.
     */
    HEADING,
    BUTTON,
    CHECKBOX,
    FORM,
    RADIO,
    RADIOGROUP,
    PRESENTATION;

    public companion object {
        /**
         * Both fromJson overloads pass strings here, so a string that names no role throws rather
         * than yielding null.
         */
        @JvmStatic
        @Throws(JsonException::class)
        public fun from(value: String): AccessibleRoleInfo {
            // Matching ignores case, so "Button" and "BUTTON" both give BUTTON; any other value,
            // empty included, throws a JsonException naming it.
            return when(value.lowercase()) {
                "button" -> BUTTON
                "form" -> FORM
                "radiogroup" -> RADIOGROUP
                "radio" -> RADIO
                "presentation" -> PRESENTATION
                "heading" -> HEADING
                "checkbox" -> CHECKBOX
                else -> throw JsonException("Unknown AccessibleRoleInfo: $value")
            }
        }

        /**
         * Factory method to create an [AccessibleRoleInfo] instance from JSON.
         *
         * @param json The JSON.
         * @return The [AccessibleRoleInfo] instance, or null if the JSON is not a string.
         * @throws JsonException If the JSON is invalid.
         */
        @JvmStatic
        @Throws(JsonException::class)
        public fun fromJson(json: JsonValue): AccessibleRoleInfo? = json.optString()?.let { from(it) }

        /**
         * Factory method to create an [AccessibleRoleInfo] instance from JSON.
         *
         * @param json The JSON.
         * @return The [AccessibleRoleInfo] instance, or null if no role is set.
         * @throws JsonException If the JSON is invalid.
         */
        @JvmStatic
        @Throws(JsonException::class)
        public fun fromJson(json: JsonMap): AccessibleRoleInfo? = json.optionalField<String>("accessibility_role")?.let { from(it) }
    }
}
