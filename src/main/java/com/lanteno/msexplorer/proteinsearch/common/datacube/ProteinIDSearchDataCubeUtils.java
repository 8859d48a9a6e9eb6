/*
 * Holds shared string keys that name data-cube sheets, row and column attributes, and file and
 * sample metadata, plus one integer column position. As interface fields they are implicitly
 * public, static and final, so every class that implements or references this interface reads the
 * same values.
 */
package com.lanteno.msexplorer.proteinsearch.common.datacube;

public interface ProteinIDSearchDataCubeUtils {

    /**
     * Zero-based, so the id takes the first column position.
     */
    int ID_INDEX = 0; // create id index column

    String DC_AGGREGATED_PROTEIN_COVERAGE_NAME = "AggregatedProteinCoverage";

    /**
     * BEST_SCAN_INDEX_SHEET and BEST_SCAN_INDEX below hold identical text, and so do
     * BEST_SCAN_SCORE_SHEET and BEST_SCAN_SCORE, so each pair compares equal as keys.
     */
    String IG_ID_SHEET = "Isotpe Group ID";
    String BEST_SCAN_INDEX_SHEET = "Best Scan Index";
    String BEST_SCAN_NUMBER_SHEET = "Best Scan Number";
    String BEST_SCAN_SCORE_SHEET = "Best Scan Score";

    /**
     * Display labels with spaces and mixed case; comparing strings against them is exact and
     * case-sensitive.
     */
    String DC_FILE_NAME_NAME = "File Name";
    String DC_FILE_ID_NAME = "File Id";
    String DC_SAMPLE_NUMBER = "Sample Number";
    String DC_FRACTION = "Fraction";
    String DC_PREP_ID = "Prep ID";
    String DC_PREP_NAME = "Prep Name";
    String DC_SAMPLE_CONDITON = "Sample Condition";
    String DC_SAMPLE_NAME = "Sample name";
    String DC_SAMPLE_ID = "Sample ID";

    /**
     * Unlike the display labels around them, these four sheet keys are camelCase identifiers.
     */
    String INTENSITIES_SHEET = "intensitiesSheet";
    String COVERAGE_SHEET = "coverageSheet";
    String QVALUES_SHEET = "qvaluesSheet";
    String RT_SHEET = "rtSheet";

    String MONOISOTOPIC_MZ = "Monoisotopic m/z";
    String CHARGE = "Charge";
    String MASS = "Mass";
    String RT_CENTROID = "Rt Centroid";
    String RT_START = "Rt Start";
    String RT_END = "Rt End";
    String MZ_ERROR = "Mz Error";
    String MZ_START = "Mz Start";
    String MZ_END = "Mz End";
    String INTENSITY = "Sum Intensity";
    String PEAK_COUNT = "Peak Count";
    String TOP_FEATURE_ID = "Top Feature Id";
    String THEORETICAL_INDEX = "Theoretical Index";
    String CORRELATION = "IG Correlation";
    String HIGHEST_PEAK = "Highest Peak";
    /**
     * The text here is "File Index", which differs from DC_FILE_ID_NAME's "File Id", so the two
     * keys never collide.
     */
    String FILE_ID = "File Index";
    String PEPITDE_ID = "Peptide ID";
    String PROTEIN_ID = "Protein ID";
    String BEST_SCAN_INDEX = "Best Scan Index";
    String BEST_SCAN_SCORE = "Best Scan Score";
    String SCAN_NUMBER = "Scan Number";
    String RT_PEAK_SCORE = "rt Peak Score";
    String MZ_PEAK_SCORE = "m/z Peak Score";
    String AIG_ID = "Isotope Group ID";
    String PEPTIDE_SEQ_WITH_MODIFICATIONS = "Peptide Sequence with Modifications";
    String Q_VALUE = "q-value";
    String FIXED_MODIFICATION_ATTRIBUTE = "fixedModifications";
}
