/*
 * Converts between a plain peptide with a list of DynamicModification and a single string in which
 * each mass shift sits in brackets right after its amino acid, such as PE[+15.99]PTIDE. create
 * builds that string, extractModifications reads the modifications back with positions in the
 * unmodified peptide, and extractPeptide strips the brackets out. All three share one regular
 * expression.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.lanteno.common.utils.Pair;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeptideWithModifications {

    private static final Pattern pattern = Pattern.compile("\\[[+-][0-9]*.?[0-9]*\\]");

    public String sequence;

    public PeptideWithModifications() {
    }

    public PeptideWithModifications(String sequence) {
        this.sequence = sequence;
    }

    public static PeptideWithModifications create(String peptide, List<DynamicModification> dynamicModifications) {
        StringBuilder resultSequence = new StringBuilder(peptide);
        // Starts at 1 because each bracket goes after its amino acid. The running total then adds
        // the length of every bracket already inserted, so modifications must arrive in ascending
        // position order.
        int offsetFromInitialSequence = 1;
        for (DynamicModification dynamicModification : dynamicModifications) {
            StringBuilder modificationToAdd = new StringBuilder("[");
            if(dynamicModification.modMass > 0.0)
                modificationToAdd.append("+");
            modificationToAdd.append(dynamicModification.modMass + "]");
            // For PEPTIDE with a mass of 15.99 at position 1, the text "[+15.99]" goes in at index
            // 2, which gives PE[+15.99]PTIDE, and the offset becomes 9. A later modification at
            // position 3 then lands at index 12, right after T.
            resultSequence.insert(offsetFromInitialSequence + dynamicModification.position, modificationToAdd);
            offsetFromInitialSequence += modificationToAdd.length();
        }
        return new PeptideWithModifications(resultSequence.toString());
    }

    public static List<DynamicModification> extractModifications(PeptideWithModifications peptideWithModifications) {
        Matcher matcher = pattern.matcher(peptideWithModifications.sequence);
        List<Pair<Integer,Integer>> matchersList = Lists.newLinkedList();
        List<DynamicModification> result = Lists.newArrayListWithCapacity(matchersList.size());

        int offsetFromInitialSequence = 0;
        while(matcher.find()) {
            int startOfPattern = matcher.start();
            int endOfPattern = matcher.end();
            int startOfMolWeight = startOfPattern + 1;
            String modificationInStr = peptideWithModifications.sequence.substring(startOfMolWeight, endOfPattern - 1);
            Double weight = Doubles.tryParse(modificationInStr);
            // The amino acid is the single character before the bracket, and subtracting the
            // lengths of earlier brackets maps its index back to the plain peptide. In
            // PE[+15.99]PTIDE, E gets position 1, and a later bracket after T at index 11 gets 11
            // - 8 = 3.
            int aminoAcidPositionInSeqWithModifications = startOfPattern - 1;
            int positionInSequenceWithoutModifications = aminoAcidPositionInSeqWithModifications - offsetFromInitialSequence;
            String aminoAcid = peptideWithModifications.sequence.substring(aminoAcidPositionInSeqWithModifications, startOfPattern);
            // Throws NullPointerException naming the bracket text when that text is not a number.
            Preconditions.checkNotNull(weight, "Modification weight is not parsed correctly: %s", modificationInStr);
            result.add(new DynamicModification(aminoAcid, weight, positionInSequenceWithoutModifications));
            offsetFromInitialSequence += (endOfPattern - startOfPattern);
        }
        return result;
    }

    public static String extractPeptide(PeptideWithModifications peptideWithModifications) {
        // Removes every bracketed mass, so PE[+15.99]PTIDE becomes PEPTIDE.
        return peptideWithModifications.sequence.replaceAll(pattern.pattern(), "");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sequence", sequence)
                .toString();
    }
}
