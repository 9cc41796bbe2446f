package com.qualadex.android;

import android.util.Log;

/**
 * Logging: each line goes to android.util.Log tagged with the calling class and method.
 */
public final class Debug {

    private Debug() {
    }

    /** Logs the calling method. */
    public static void v() {
        Log.v(tag(), "");
    }

    /** Logs {@code String.format(format, args)}, or the value itself when there are no args. */
    public static void v(Object format, Object... args) {
        Log.v(tag(), format(format, args));
    }

    public static void w(Object format, Object... args) {
        Log.w(tag(), format(format, args));
    }

    private static String format(Object format, Object... args) {
        // With no args, or a format that is not a String, the value is printed as is, so a plain
        // message containing '%' never reaches String.format.
        if (args == null || args.length == 0 || !(format instanceof String)) {
            return String.valueOf(format);
        }
        return String.format((String) format, args);
    }

    private static String tag() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The first frame outside this class, Thread, the VM and reflection is the caller. For
        // example, class "a.b.Foo" in method "bar" gives the tag "Foo.bar".
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (!className.equals(Debug.class.getName()) && !className.startsWith("java.lang.Thread")
                    && !className.startsWith("dalvik.") && !className.startsWith("java.lang.reflect")) {
                return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
            }
        }
        // This is reached only when every frame was skipped.
        return "Debug";
    }
}
