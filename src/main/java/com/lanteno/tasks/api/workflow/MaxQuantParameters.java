/*
 * Holds a search parameter set as public fields: FASTA file lists, modifications, decoy mode, a
 * parameter group and a list of msmsParams entries, with enums for match type, decoy mode and run
 * type. There is no logic, and values are read and written directly.
 */
package com.lanteno.tasks.api.workflow;

import java.util.List;

public class MaxQuantParameters {
    public ParameterGroup parameterGroups;
    public List<String> fixedModifications;
    public List<String> fastaFiles;
    public List<String> fastaFilesFirstSearch;
    public DecoyModeEnum decoyMode;
    public List<String> restrictMods;
    public List<msmsParams> msmsParamsArray;

    public enum MatchTypeEnum {
        MatchFromAndTo,
        MatchFrom,
        MatchTo,
        NoMatching
    }

    public enum DecoyModeEnum {
        Revert,
        Randomize
    }

    public enum LcmsRunTypeEnum {
        Standard,
        ReporterIonMs2,
        ReporterIonMs3
    }

    /**
     * Non-static inner class with package-private fields, so each instance needs an enclosing
     * MaxQuantParameters, and code outside this package cannot read the fields directly.
     */
    class msmsParams {
        String Name;
        boolean MatchToleranceInPpm;
        boolean DeisotopeToleranceInPpm;
        boolean DeNovoToleranceInPpm;
        boolean Deisotope;
        int Topx;
        boolean HigherCharges;
        boolean IncludeWater;
        boolean IncludeAmmonia;
        boolean DependentLosses;
        boolean Recalibration;
        int MatchTolerance;
        int DeisotopeTolerance;
        int DeNovoTolerance;
    }

    /**
     * Also a non-static inner class; matchType and lcmsRunType take values of the enums declared
     * above.
     */
    class ParameterGroup {
        MatchTypeEnum matchType;
        List<String> labelMods;
        boolean reQuantify;
        int lfqMinRatioCount;
        List<String> enzymes;
        List<String> enzymesFirstSearch;
        List<String> variableModifications;
        boolean useMultiModification;
        List<String> multiModifications;
        List<String> isobaricLabels;
        List<String> variableModificationsFirstSearch;
        boolean hasAdditionalVariableModifications;
        List<String> additionalVariableModifications;
        List<String> additionalVariableModificationProteins;
        LcmsRunTypeEnum lcmsRunType;
        int lfqMode;
    }
}
