/*
 * Collects protein-search constants (modification symbols and patterns, storage key prefixes and a
 * scan scaling factor) together with a helper that converts between a scaled double view and an
 * integer view using that factor.
 */
package com.lanteno.msexplorer.proteinsearch.common.general;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.List;

public interface ProteinSearchConstants {
    String COLUMN_FACTOR_PREFIX = "Factor:";
    List<Character> MOD_SYMBOLS = ImmutableList.of('*', '#', '@', '^', '~');
    /**
     * Matches text such as [UNIMOD:35]; the digit run may also be empty.
     */
    String UNIMOD_KEYWORD_REGEX_OLD_PERC = "\\[UNIMOD:[0-9]*\\]";

    /**
     * Matches a bracketed number such as [15.9949].
     */
    String UNIMOD_KEYWORD_REGEX_NEW_PERC = "\\[[0-9]*.?[0-9]*\\]";

    /**
     * Holds the same five characters as MOD_SYMBOLS; ^ is literal here because it is not first in
     * the class.
     */
    String MOD_REGEX = "[\\*#@^~]";
    double MS2SCAN_MULTIPLIER = 0.00001;

    String CLEAN_TRANSLATED_FILES_PREFIX = "clean-translated-files";
    String SCANS_FOLDER_PREFIX_NAME = "translated-file-";
    String SCAN_FILE_PREFIX_NAME = "scan-index-";
    String PROTEIN_SEARCH_KEY_PREFIX = "protein-search/";
    String MSDAPL_CHART_INFO_FILES_KEY_PREFIX = "msdapl-charts-info-files/";
    String RESULTS = "results/";
    String DATACUBE_ZIP_EXTENSION = ".dc.bin.zip";



    class ProteinSearchConstantsUtil{
        public static double covertToDoubleView(Number value){
            // BigDecimal.valueOf goes through the double's canonical string form, so 12345 times
            // 0.00001 gives exactly 0.12345, with no binary rounding noise.
            final BigDecimal valueToConvert = BigDecimal.valueOf(value.doubleValue());
            final BigDecimal result = valueToConvert.multiply(BigDecimal.valueOf(ProteinSearchConstants.MS2SCAN_MULTIPLIER));
            return result.doubleValue();
        }

        public static int covertToIntView(Number value){
            final BigDecimal valueToConvert = BigDecimal.valueOf(value.doubleValue());
            // Rounding mode 4 is ROUND_HALF_UP, applied at the dividend's scale, and intValue then
            // truncates. For example, 0.12345 divided by 0.00001 gives 12345.
            final BigDecimal result = valueToConvert.divide(BigDecimal.valueOf(ProteinSearchConstants.MS2SCAN_MULTIPLIER), 4);
            return result.intValue();
        }
    }

}
