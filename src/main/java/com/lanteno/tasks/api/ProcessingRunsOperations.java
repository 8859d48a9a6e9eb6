package com.lanteno.tasks.api;

import com.google.common.base.Splitter;

import java.io.File;

/**
 * Utility methods related to processing search tasks.
 */
public class ProcessingRunsOperations {

    /**
     * Parse accession number from protein name.
     * Defined as the first two |-separated parts, or the first space-separated token if there is no |
     */
    public static String parseAccessionNumber(String proteinNameWithAccessionNumber) {
        // Text after the first '+' is dropped before parsing, e.g. "sp|P12345|NAME+x" gives
        // "sp|P12345".
        String proteinName = proteinNameWithAccessionNumber.split("\\+")[0];
        String[] strings = proteinName.split("\\|");
        // Only the first two pipe-separated parts are kept and each is trimmed, so "sp | P1 | N"
        // gives "sp|P1".
        if (strings.length >= 2) {
            final String firstString = strings[0].trim();
            final String secondString = strings[1].trim();
            return firstString + "|" + secondString;
        } else {
            // Otherwise take the first token
            return Splitter.on(" ").split(strings[0]).iterator().next();
        }
    }

    /**
     * Directory name is "protein-search-" plus the id, with an optional millisecond suffix.
     */
    public static File getProteinSearchDir(long proteinSearch, boolean addTimeInMlsSuffix) {
        return WorkflowWorkerOperations.getWorkerTempDir("protein-search-" + proteinSearch, addTimeInMlsSuffix);
    }
}
