package com.apptimize;

/**
 * Stand-in for Apptimize's dynamic variable (com.apptimize:apptimize-android), which is not
 * served here: with no experiment running, its value is the default it was created with.
 */
public final class ApptimizeVar<T> {

    private final String mName;
    private final T mDefaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        mName = name;
        mDefaultValue = defaultValue;
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public T value() {
        return mDefaultValue;
    }
}
