package com.qualadex.android.provider;

/**
 * Helpers for building projections for {@link DatabaseContract} URIs.
 */
public final class DatabaseContractHelper {

    private DatabaseContractHelper() {
    }

    /**
     * Makes a qualified column the DISTINCT first column of a projection that still reads under
     * its plain name: "topics.id" gives "DISTINCT topics.id AS id".
     */
    public static String formatQueryDistinctParameter(String column) {
        // Takes the text after the last dot, so a column without a dot gives "DISTINCT id AS id".
        return "DISTINCT " + column + " AS " + column.substring(column.lastIndexOf('.') + 1);
    }
}
