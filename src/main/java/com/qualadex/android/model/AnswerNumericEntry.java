/*
 * Splits the trimmed text of a numeric entry answer at its first slash; null text gives empty
 * strings, so no getter returns null.
 */
package com.qualadex.android.model;

/**
 * A numeric entry answer: a number ("12.5") or a fraction ("3/4").
 */
public class AnswerNumericEntry {

    private final String numeric;
    private final String numerator;
    private final String denominator;

    public AnswerNumericEntry(String text) {
        numeric = text != null ? text.trim() : "";
        int slash = numeric.indexOf('/');
        // Without a slash, "12.5" gives numerator "12.5" and denominator ""; "3 / 4" gives "3" and
        // "4".
        numerator = slash < 0 ? numeric : numeric.substring(0, slash).trim();
        denominator = slash < 0 ? "" : numeric.substring(slash + 1).trim();
    }

    public String getNumeric() {
        return numeric;
    }

    public String getNumerator() {
        return numerator;
    }

    public String getDenominator() {
        return denominator;
    }
}
