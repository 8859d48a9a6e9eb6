/*
 * Holds one constant flag, CALCULATE_MZ_ERROR, fixed at true.
 */
package computations;

public class ExtractionRules {

    public static final boolean CALCULATE_MZ_ERROR = true;

}
