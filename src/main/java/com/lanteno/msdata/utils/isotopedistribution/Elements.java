package com.lanteno.msdata.utils.isotopedistribution;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Elements {
    /*
     *  Elements processes arrays of Elements of different atomic identity (compounds).
     * Labeled Elements are marked by negative atomic numbers.
     *    Elements has no constructors.  Elements constructs Elements and Element arrays.
     */

    /**
     * <h1>making fundamental or labeled molecules with elements</h1>
     * <p>makeCompoundFromFormula builds a compound from a chemical formula and a charge
     */

    public static Element[] makeCompoundFromFormula(String formula, int charge) {
        Map<String, Integer> formulaMap = getElementsAndCountFromFormula(formula);
        // The parser shown always returns a map, so this guard only applies if that changes; an
        // empty formula still gives an empty map and so an array holding only the electrons entry
        // when charge is nonzero.
        if (formulaMap == null) return new Element[0];
        int numberOfElements = formulaMap.size();
        Element[] compound;


        // The electrons entry always goes in the last slot, and its count is -charge. For charge
        // +3 that is -3 electrons, which electrons() turns into 3 atoms of negative electron mass,
        // so the total mass drops by three electron masses.
        if (charge != 0) {
            compound = new Element[numberOfElements + 1];
            compound[numberOfElements] = Element.electrons(-charge);
        } else {
            compound = new Element[numberOfElements];
        }
        int indexElement = 0;
        // HashMap iteration order is unspecified, so the order of elements in the result is not
        // the order in the formula; callers must not rely on position.
        Iterator iter = formulaMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pairs = (Map.Entry) iter.next();
            String atomicSymbol = (String) pairs.getKey();
            int numberOfAtoms = (Integer) pairs.getValue();
            compound[indexElement] = new Element(numberOfAtoms, atomicSymbol);
            indexElement++;
        }
        return compound;
    }

    /**
     * Group 1 is an uppercase letter with an optional lowercase letter, group 2 an optional minus
     * sign and up to four digits, with one optional space between. Characters that do not match,
     * such as commas, "#" or extra spaces, are skipped by find(). For example "C3, H15 N 3" gives
     * C=3, H=15, N=3.
     */
    public static final Pattern CHEMICAL_FORMULA_PATTERN = Pattern.compile("([A-Z][a-z]?)[ ]?([-]?[0-9]{0,4})");

    public static Map<String, Integer> getElementsAndCountFromFormula(String formula) {
        Map<String, Integer> elementsAndCount = new HashMap<String, Integer>();

        String element;
        String currentCountStr;
        int currentCount;
        Integer oldCount;

        Pattern pattern = CHEMICAL_FORMULA_PATTERN;
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            element = matcher.group(1);
            currentCountStr = matcher.group(2);
            currentCount = 1;
            // An empty count group means an implicit count of 1; a count of "-" alone would make
            // Integer.valueOf throw NumberFormatException. Counts may be negative, so "C -1"
            // yields C with -1 atoms.
            if (null != currentCountStr && !"".equals(currentCountStr)) currentCount = Integer.valueOf(currentCountStr);
            oldCount = elementsAndCount.get(element);
            // A symbol that appears twice is summed, so "LiH" after "H15" gives H=16.
            if (null != oldCount) currentCount = currentCount + oldCount;
            elementsAndCount.put(element, currentCount);
        }
        return elementsAndCount;
    }


    /*
     * Perform mathematical operations (add, subtract) on Arrays of Elements.
     */
    /**
     * clone creates an array of copies of the array of Elements.
     * @param compound
     * @return the array of copies
     */
    protected static Element[] clone(Element[] compound) {			
        Element[] compoundNew = new Element[compound.length];
        for (int indexElement = 0; indexElement < compound.length; indexElement++) {
            if (compound[indexElement] == null) {
                compoundNew[indexElement] = null;
            } else {
                compoundNew[indexElement] = compound[indexElement].clone();
            }
        }
        return compoundNew;
    }

    /**
     * add creates a new compound from the addition of two compounds.  The two
     * compounds being added are both COPIED via clone.
     * @param compound_1
     * @param compound_2
     * @return the simplified combined compound
     */
    protected static Element[] add(Element[] compound_1, Element[] compound_2) {
        Element[] compound1And2 = new Element[compound_1.length
                + compound_2.length];
        System.arraycopy(clone(compound_1), 0, compound1And2, 0,
                compound_1.length);
        System.arraycopy(clone(compound_2), 0, compound1And2, compound_1.length,
                compound_2.length);

        return simplify(compound1And2);
    }

    /**
     * subtract2ndFrom1st removes the atoms of the second compound from the first.
     * @param compound_1
     * @param compound_2
     * @return the simplified difference compound
     */
    protected static Element[] subtract2ndFrom1st(Element[] compound_1,
            Element[] compound_2) {
        // Entries must be non-null; a null here throws NullPointerException. Negated counts mean
        // add() cancels matching elements to zero, and simplify then drops them.
        Element[] compound_2_negative = clone(compound_2);
        for (int indexElement = 0; indexElement < compound_2_negative.length; indexElement++) {
            compound_2_negative[indexElement].negateNumberOfAtoms();
        }
        return (add(compound_1, compound_2_negative));
    }

    /**
     * labelCompoundBySubstitution labels a compound that is not currently labeled.
     * 
     * @param compoundUnlabeled
     * @param labelsForSubstitution
     * @return the labeled compound
     */
    protected static Element[] labelCompoundBySubstitution(
            Element[] compoundUnlabeled,
            Element[] labelsForSubstitution) {
        // decrement the number of the unlabeled element in the compound
        for (int indexLabel = 0; indexLabel < labelsForSubstitution.length; indexLabel++) {
            Element elementLabeled = labelsForSubstitution[indexLabel];
            for (int indexUnlabeled = 0; indexUnlabeled < compoundUnlabeled.length; indexUnlabeled++) {
                Element elementUnlabeled = compoundUnlabeled[indexUnlabeled];
                // Only the unlabeled element whose atomic number is the exact negative of the
                // label is decremented. This mutates the caller's compoundUnlabeled array in
                // place, before add() makes its copies.
                if (elementUnlabeled.hasOppositeAtomicNumber(elementLabeled)) {
                    elementUnlabeled.removeNumberOfAtoms(elementLabeled);
                    break;
                }
            }
        }

        // add the labels to the compound, and it's done.
        Element[] compoundLabeled = add(compoundUnlabeled, labelsForSubstitution);
        return compoundLabeled;
    }

    public static double determineMolecularWeight(Element[] compound) {
        double molecularWeight = 0.0;
        for (int index = 0; index < compound.length; index++) {
            Element element = compound[index];
            int numberOfAtoms = element.getNumberOfAtoms();
            Isotopes isotopes = element.getIsotopes();
            double meanMass = isotopes.getMeanMass();
            molecularWeight += numberOfAtoms * meanMass;
        }
        return molecularWeight;
    }

    /**
     * labelCompoundBySubstitution labels elements of a particular atomic identity.
     * @param compound
     * @param atomicNumberOfLabel
     * @param numberOfLabeledAtoms -1 labels all atoms of the element
     * @param purityFractionOfLabel
     * @return the labeled compound
     */
    protected static Element[] labelCompoundBySubstitution(Element[] compound,
            int atomicNumberOfLabel, int numberOfLabeledAtoms,
            double purityFractionOfLabel) {
        int indexOfElementThatIsLabeled = -1;

        // find the element being labeled
        for (int indexElement = 0; indexElement < compound.length; indexElement++) {
            Element element = compound[indexElement];
            if (element.hasSameAtomicNumber(atomicNumberOfLabel)) {
                indexOfElementThatIsLabeled = indexElement;
                break;
            }
        }

        // Fail when an Element was not found
        if (indexOfElementThatIsLabeled == -1) {
            System.out.println(" Error!  ################### ");
            System.out.print(" Error!  Attempt to label element "
                    + Isotopes.atomicNumber2Symbol(atomicNumberOfLabel));
            System.out.println(", which is not in this compound: ");
            System.out.println(" \n" + toString(compound));
            System.out.println(" Error!  ################### ");
            return clone(compound);
        }

        // -1 is a sentinel meaning label every atom of this element.
        if (numberOfLabeledAtoms == -1) {
            numberOfLabeledAtoms = compound[indexOfElementThatIsLabeled].getNumberOfAtoms();
        }

        // make the labeled element
        Element elementUnlabeled = compound[indexOfElementThatIsLabeled].clone();
        Element elementLabeled = Element.partiallyLabelElement(elementUnlabeled,
                numberOfLabeledAtoms, purityFractionOfLabel);

        // special case handling: warn the user about the mishap, but return a compound
        Element[] compoundLabeled;
        // When every atom is labeled, the labeled element replaces the unlabeled one in the same
        // slot rather than leaving an entry with zero atoms.
        if (elementUnlabeled.hasNoAtoms()) {
            compoundLabeled = clone(compound);
            compoundLabeled[indexOfElementThatIsLabeled] = elementLabeled;
        } else if (elementUnlabeled.hasNegativeNumberOfAtoms()) {
            System.out.println(" Error!  ################### ");
            System.out.print(" Error!  Attempt to label " + numberOfLabeledAtoms + " atoms of element ");
            System.out.print(Isotopes.atomicNumber2Symbol(atomicNumberOfLabel) + " while only ");
            System.out.println(compound[indexOfElementThatIsLabeled].getNumberOfAtoms() + " atoms were found");
            System.out.println(" Error!  ################### ");
            compoundLabeled = clone(compound);
        } else {
            // normal processing, add Element into array, change the unlabeled element's number
            compoundLabeled = new Element[compound.length + 1];

            for (int indexElement = 0; indexElement < compound.length; indexElement++) {
                compoundLabeled[indexElement] = compound[indexElement].clone();
            }
            // The labeled element is appended last, so the result is one longer than the input.
            compoundLabeled[compoundLabeled.length - 1] = elementLabeled;
            compoundLabeled[indexOfElementThatIsLabeled] = elementUnlabeled;
        }
        return compoundLabeled;
    }

    /**
     * reverseSubstitutionLabeling undoes labing operations on a compound that has been
     * partially labeled, and converts the labeled elements into non-labeled elements
     * in the compound.
     * 
     * @param labeledCompound
     * @return the unlabeled compound
     */
    protected static Element[] reverseSubstitutionLabeling(
            Element[] labeledCompound) {
        int changeInCompoundLength = 0;

        // determine which Elements are to be eliminated, and which will stand alone
        int[] indexOfUnlabeled = new int[labeledCompound.length];
        for (int indexElement = 0; indexElement < labeledCompound.length; indexElement++) {
            if (!labeledCompound[indexElement].isMarkedAsLabled()) {
                indexOfUnlabeled[indexElement] = indexElement;
                continue;
            }
            indexOfUnlabeled[indexElement] = findIndexOfUnlabeled(labeledCompound, indexElement);
            if (indexOfUnlabeled[indexElement] >= 0) {
                // A label that is merged into its partner removes one slot from the result.
                changeInCompoundLength--;
            }
        }

        // make new Element array
        Element[] unLabeledCompound = new Element[labeledCompound.length
                + changeInCompoundLength];

        // set up the mix of Elements
        int indexElementUnlabeledSet = 0;
        int[] indexInUnlabeledSet = new int[labeledCompound.length];
        for (int indexElement = 0; indexElement < labeledCompound.length; indexElement++) {
            if (indexOfUnlabeled[indexElement] == indexElement) {
                indexInUnlabeledSet[indexElement] = indexElementUnlabeledSet;
                unLabeledCompound[indexElementUnlabeledSet] = labeledCompound[indexElement].clone();
                indexElementUnlabeledSet++;
            } else if (indexOfUnlabeled[indexElement] == -indexElement - 1) {
                unLabeledCompound[indexElementUnlabeledSet] = labeledCompound[indexElement].makeNonLabeledCopy();
                indexElementUnlabeledSet++;
            }
        }

        // include numbers to unlabeled Elements that aren't standing alone.
        for (int indexElement = 0; indexElement < labeledCompound.length; indexElement++) {
            // The partner index refers to labeledCompound and is mapped to its slot in
            // unLabeledCompound.
            if (indexOfUnlabeled[indexElement] >= 0 && indexOfUnlabeled[indexElement] != indexElement) {
                unLabeledCompound[indexInUnlabeledSet[indexOfUnlabeled[indexElement]]].includeNumberOfAtoms(labeledCompound[indexElement]);
            }
        }

        return unLabeledCompound;
    }

    protected static double getMinIsotopicMass(Element[] compound) {
        double massSum = 0.0;
        for (int indexElement = 0; indexElement < compound.length; indexElement++) {
            Element element = compound[indexElement];
            massSum += element.getNumberOfAtoms() * element.getFirstMass();
        }
        return massSum;
    }

    public static double getMinIsotopicMass(String formula, int charge) {
        Element[] compound = makeCompoundFromFormula(formula, charge);
        double minIsotopicMass = getMinIsotopicMass(compound);
        return minIsotopicMass;
    }

    protected static double[] getMinIsotopicMasses(Element[] compoundLabeled) {
        double massSum = 0.0;
        for (int indexElement = 0; indexElement < compoundLabeled.length; indexElement++) {
            Element element = compoundLabeled[indexElement];
            // Both sums use the most abundant isotope of each element rather than the lightest;
            // entry [0] is the mass as labeled and entry [1] is the same compound with labels
            // removed.
            massSum += element.getNumberOfAtoms() * element.getMassOfMaxProportion();
        }

        double massSumUnLabeled = 0.0;
        for (int indexElement = 0; indexElement < compoundLabeled.length; indexElement++) {
            Element element = compoundLabeled[indexElement].makeNonLabeledCopy();
            massSumUnLabeled += element.getNumberOfAtoms() * element.getMassOfMaxProportion();
        }

        double[] masses = new double[2];
        masses[0] = massSum;
        masses[1] = massSumUnLabeled;

        return masses;
    }
    /*
     * Methods of Elements that are not meant to be used outside the class.
     */

    /**
     * simplify combines elements of the array that have the same atomic number and
     * labeling state, and drops Elements that have no atoms.
     * @param compound_will_be_modified
     * @return the simplified compound
     */
    private static Element[] simplify(Element[] compound_will_be_modified) {
        // The input array is sorted and its entries are mutated and nulled in place, so callers
        // pass copies; add() clones both inputs first.
        sortByAtomicNumber(compound_will_be_modified);
        boolean addAtomicNumbers = false;
        int indexLastElementToAdd = -1;
        int indexFirstElementToAdd = 0;					// accessed only after initialization
        int numberOfNulledElements = 0;

        for (int indexElement = 1; indexElement < compound_will_be_modified.length; indexElement++) {
            // This relies on sortByAtomicNumber having placed equal atomic numbers next to each
            // other. Labeled (negative) and unlabeled (positive) forms of one element stay
            // separate because their atomic numbers differ.
            if (compound_will_be_modified[indexElement].hasSameAtomicNumber(compound_will_be_modified[indexElement - 1])) {
                if (!addAtomicNumbers) {
                    indexFirstElementToAdd = indexElement - 1;
                    addAtomicNumbers = true;
                }
                indexLastElementToAdd = indexElement;
            } else if (addAtomicNumbers) {
                // A run of equal atomic numbers has just ended. Every member is folded into the
                // first, and the rest are nulled and counted so the pruned array can be sized.
                for (int indexElementToAdd = (indexFirstElementToAdd + 1);
                        indexElementToAdd <= indexLastElementToAdd;
                        indexElementToAdd++) {
                    compound_will_be_modified[indexFirstElementToAdd].includeNumberOfAtoms(compound_will_be_modified[indexElementToAdd]);
                    compound_will_be_modified[indexElementToAdd] = null;
                    numberOfNulledElements++;
                }
                addAtomicNumbers = false;
                // This marks the start of a possible new run; it is overwritten at line 562 before
                // use, so its value here does not matter.
                indexFirstElementToAdd = indexElement;
            }
        }
        // "left-over" elements
        if (addAtomicNumbers) {
            for (int indexElementToAdd = (indexFirstElementToAdd + 1);
                    indexElementToAdd <= indexLastElementToAdd;
                    indexElementToAdd++) {
                compound_will_be_modified[indexFirstElementToAdd].includeNumberOfAtoms(compound_will_be_modified[indexElementToAdd]);
                compound_will_be_modified[indexElementToAdd] = null;
                numberOfNulledElements++;
            }
        }
        // count Elements that have no atoms left
        for (int indexElement = 0; indexElement < compound_will_be_modified.length; indexElement++) {
            // Elements whose counts cancelled to zero, for example after subtraction, are counted
            // so they can be dropped. Nulls were already counted during merging.
            if (compound_will_be_modified[indexElement] == null || !compound_will_be_modified[indexElement].hasNoAtoms()) {
                continue;
            }
            numberOfNulledElements++;
        }

        // eliminate Elements that have no atoms any more
        Element[] compoundPruned = new Element[compound_will_be_modified.length - numberOfNulledElements];
        int indexPruned = 0;
        for (int indexElement = 0; indexElement < compound_will_be_modified.length; indexElement++) {
            if (compound_will_be_modified[indexElement] == null || compound_will_be_modified[indexElement].hasNoAtoms()) {
                continue;
            }
            compoundPruned[indexPruned] = compound_will_be_modified[indexElement];
            indexPruned++;
        }
        // voila!  no more than one of each element type.        
        return compoundPruned;
    }

    private static int findIndexOfUnlabeled(Element[] labeledCompound,
            int indexOfLabel) {
        // -indexOfLabel - 1 is returned when no element has the opposite atomic number.
        int indexOfUnlabeled = -indexOfLabel - 1;
        for (int indexElement = 0; indexElement < labeledCompound.length; indexElement++) {
            if (!labeledCompound[indexElement].hasOppositeAtomicNumber(labeledCompound[indexOfLabel])) {
                continue;
            }
            indexOfUnlabeled = indexElement;
            break;
        }
        return indexOfUnlabeled;
    }

    /**
     * Elements can be used to make high order polymer species, and complex compounds.
     * For example, consider a single phosphate compound, without the water molecules.  It's formula
     * is simply the elemental formula of a single phosphate.  Replacing the (-)OH with a bond to 
     * the next phosphate group is the act of adding n copies of this simple compound to obtain 
     * an n-phosphate.
     * 
     * @param compound
     * @param multiplicationFactor
     * @return a copy of the compound with multiplied numbers of atoms
     */
    protected static Element[] multiplyNumberOfAtoms(Element[] compound, int multiplicationFactor) {
        Element[] compoundMultiplied = clone(compound);
        for (int indexElement = 0; indexElement < compoundMultiplied.length; indexElement++) {
            Element element = compoundMultiplied[indexElement];
            element.multiplyNumberOfAtoms(multiplicationFactor);
        }
        return compoundMultiplied;
    }


    /**
     * sortElementsForEfficientCalculations sorts the Elements by descending maximum
     * isotope proportion.
     * @param compound
     */
    protected static void sortElementsForEfficientCalculations(Element[] compound) {
        Arrays.sort(compound, new ProportionComparator());
    }

    private static class ProportionComparator implements
            Comparator<Element> {
        @Override
        public int compare(Element element_1,
                Element element_2) {
            double maxProportion_1 = element_1.getMaxProportion();
            double maxProportion_2 = element_2.getMaxProportion();
            int comp = 0;
            // The comparison is reversed, so the highest maximum proportion sorts first.
            if (maxProportion_2 > maxProportion_1) {
                comp = 1;
            } else if (maxProportion_2 < maxProportion_1) {
                comp = -1;
            }

            return comp;
        }
    }

    /**
     * Sort elements based on their atomic number.
     * @param compound
     */
    private static void sortByAtomicNumber(Element[] compound) {
        Arrays.sort(compound, new AtomicNumberComparator());
    }

    /**
     * AtomicNumberComparator only compares the atomic numbers.
     */
    private static class AtomicNumberComparator implements
            Comparator<Element> {
        @Override
        public int compare(Element element_1, Element element_2) {
            // Plain subtraction is enough for atomic numbers, which are small; labeled negative
            // values sort before unlabeled ones and the electron entry (0).
            int atomicNumberDiff = element_1.diffAtomicNumber(element_2);
            return atomicNumberDiff;
        }
    }

    /**
     * toString converts an array of Elements into a String.
     * 
     * @return the string representation of the compound
     */
    protected static String toString(Element[] compound) {
        String returnValue = "";
        for (int indexElement = 0; indexElement < compound.length; indexElement++) {
            if (compound[indexElement] == null) {
                returnValue = returnValue + "null Element \n";
            } else {
                returnValue = returnValue + compound[indexElement].toString() + "\n";
            }
        }
        return returnValue;
    }

    /**
     * toString produced string representations of an entire set of compounds
     * 
     * @param compounds
     * @return the string representation of the compounds
     */
    protected static String toString(Element[][] compounds) {
        String returnValue = "";
        for (int indexOfCompound = 0; indexOfCompound < compounds.length; indexOfCompound++) {
            Element[] compound = compounds[indexOfCompound];
            returnValue = returnValue + "###################\n" + toString(compound);
        }
        return returnValue;
    }

    protected static Element[] makeRandomCompound(int numberOfElements) {
        boolean labelMe = false;
        if (numberOfElements == 0) {
            // A count of 0 picks a random size of 1 to 9 and labels at random; a negative count
            // means a fixed size with labeling.
            numberOfElements = Math.max((int) (10.0 * Math.random()), 1);
            labelMe = (Math.random() > 0.5) ? true : false;
        } else if (numberOfElements < 0) {
            numberOfElements = Math.abs(numberOfElements);
            labelMe = true;
        }

        Element[] compound = new Element[numberOfElements];

        final int maxNumberOfAtoms = 2000;
        int numberOfAtomsTotal = 0;
        for (int indexElement = 0; indexElement < numberOfElements; indexElement++) {
            // build up a mix of elements/compound
            double z = Math.random();
            // Squaring z skews the atomic numbers toward low values, with a range of 1 to 42.
            int atomicNumber = Math.max(Math.min((int) (43.0 * z * z), 42), 1);
            double n = Math.random();
            int numberOfAtoms = Math.max((int) (40.0 * n * n / z), 1);

            // keep an eye on the number of atoms produced
            int remainingNumberOfElements = numberOfElements - indexElement;
            // This stops the atom count from approaching 2000 by shrinking the count when the
            // remaining elements could exceed it.
            if ((maxNumberOfAtoms - numberOfAtomsTotal) <=
                    (numberOfAtoms * remainingNumberOfElements)) {
                numberOfAtoms = Math.max(numberOfAtoms / remainingNumberOfElements, 1);
            }

            compound[indexElement] = new Element(numberOfAtoms,	atomicNumber);
            numberOfAtomsTotal += numberOfAtoms;
        }

        // do the labeling if it has been requested
        if (labelMe) compound[compound.length / 2].changeElementToStandardLabel(.95);

        return compound;		
    }

    /*
     * The followng method is for testing purposes.
     */

    public static void main(String[] args) {
        // set up a molecule from a formula
        String formula = "C3, H15 N 3 Cl1BO4,LiH";
        Element[] compound_0 = Elements.makeCompoundFromFormula(formula, 3);
        double MWt = Elements.determineMolecularWeight(compound_0);
        double minMWt_1 = Elements.getMinIsotopicMass(compound_0);
        double minMWt_2 = Elements.getMinIsotopicMass(formula, 3);
        if (minMWt_1 != minMWt_2) {
            System.out.println(" overloaded getMinIsotopicMass produces different results");
        } else {
            System.out.println(" overloaded getMinIsotopicMass produces same results");
        }

        System.out.println("\n formula: " + formula + "; minMWt: " + minMWt_1 + "; MWt: " + MWt +
                "; diff from std: " + (MWt - 211.37903686715168));

        // define two compounds in their extended Element-ese
        Element[] compound_1 = Elements.makeCompoundFromFormula("C 3 H 15 N# 3 O 4", 3);
        Element[] compound_2 = Elements.makeCompoundFromFormula("C -1 H 2 S 1 N 1", -1);
        System.out.println("\n compound_1: \n" + Elements.toString(compound_1));
        System.out.println("\n compound_2: \n" + Elements.toString(compound_2));

        // combine the compounds
        Element[] compound_12 = Elements.add(compound_1, compound_2);

        System.out.println("\n compound_1: \n" + Elements.toString(compound_1));
        System.out.println("\n compound_2: \n" + Elements.toString(compound_2));
        System.out.println("\n compound_12: \n" + Elements.toString(compound_12));

        compound_1 = Elements.subtract2ndFrom1st(compound_12, compound_2);
        System.out.println("\n compound_1: \n" + Elements.toString(compound_1));
        System.out.println("\n compound_12: \n" + Elements.toString(compound_12));
    }
}
