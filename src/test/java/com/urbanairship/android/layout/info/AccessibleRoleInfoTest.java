/*
 * Checks how AccessibleRoleInfo is parsed from a plain string, a JSON string value or a map's
 * accessibility_role entry. It also checks what unknown, empty, missing or non-string input gives.
 */
package com.urbanairship.android.layout.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.urbanairship.json.JsonException;
import com.urbanairship.json.JsonMap;
import com.urbanairship.json.JsonValue;

import org.junit.Test;

import java.util.Collections;

public class AccessibleRoleInfoTest {

    @Test
    public void parsesRolesFromStringValueAndMapIgnoringCase() throws JsonException {
        // Matching ignores case, so "Button", "RADIOGROUP" and "heading" all resolve.
        assertEquals(AccessibleRoleInfo.BUTTON, AccessibleRoleInfo.from("Button"));
        assertEquals(AccessibleRoleInfo.RADIOGROUP, AccessibleRoleInfo.fromJson(JsonValue.wrap("RADIOGROUP")));
        assertEquals(AccessibleRoleInfo.HEADING, AccessibleRoleInfo.fromJson(
                new JsonMap(Collections.singletonMap("accessibility_role", JsonValue.wrap("heading")))));
    }

    @Test
    public void unknownRoleThrowsAndNoRoleGivesNull() throws JsonException {
        JsonException error = assertThrows(JsonException.class, () -> AccessibleRoleInfo.from("slider"));
        // The exception message names the rejected value.
        assertEquals("Unknown AccessibleRoleInfo: slider", error.getMessage());
        assertThrows(JsonException.class, () -> AccessibleRoleInfo.from(""));
        // A number, or a map without the key, gives null rather than an error. A boolean under the
        // key still throws.
        assertNull(AccessibleRoleInfo.fromJson(JsonValue.wrap(3)));
        assertNull(AccessibleRoleInfo.fromJson(new JsonMap(null)));
        assertThrows(JsonException.class, () -> AccessibleRoleInfo.fromJson(
                new JsonMap(Collections.singletonMap("accessibility_role", JsonValue.wrap(true)))));
    }
}
