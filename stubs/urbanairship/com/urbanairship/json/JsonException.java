/*
 * Stand-in for Airship's com.urbanairship.json (urbanairship-core), which is not served here:
 * only the members this project calls, written from those calls.
 */
package com.urbanairship.json;

/** A JSON value that is missing, of the wrong type or not understood. */
public class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }
}
