package com.apptimize;

/**
 * Stand-in for the Apptimize A/B testing SDK (com.apptimize:apptimize-android), which is not
 * served here. No experiment runs, so every variable keeps its default value; disable() turns
 * the SDK off for a user who opted out.
 */
public final class Apptimize {

    private static boolean sDisabled;

    private Apptimize() {
    }

    public static void disable() {
        sDisabled = true;
    }
}
