package com.lanteno.msdata.utils.isotopedistribution;

public class Element {
    /*  Elements differ from Isotopes, in that an Element knows its atomic identity, how
     * many atoms of the Element exist in a compound, and whether the Element is labeled
     * (labeled for negative atomic numbers, unlabeled for positive atomic numbers).
     */

    private int m_numberOfAtoms;
    /**
     * Zero marks the electron pseudo-element made by electrons().
     */
    private int m_atomicNumber;   // negative indicates isotopically labeled 
    private Isotopes m_isotopes;
    private static final double s_Default_Purity_Fraction_Of_Label = 0.999;
    /*
     * Constructors take care of setting up the compound
     */

    /**
     * create an element, already constructed from a pre-defined Isotopes object
     */
    protected Element(int numberOfAtoms, Isotopes isotopes,
            int atomicNumber) {
        m_numberOfAtoms = numberOfAtoms;
        m_atomicNumber = atomicNumber;
        m_isotopes = isotopes;
    }

    /**
     * create an element from the atomic number
     */
    protected Element(int numberOfAtoms, int atomicNumber) {
        m_numberOfAtoms = numberOfAtoms;
        m_atomicNumber = atomicNumber;
        // The Isotopes data is looked up by the absolute value, so a labeled element starts from
        // the natural isotope data and is then relabeled.
        m_isotopes = Isotopes.getCopyOfIsotopes(Math.abs(m_atomicNumber));	// make copy since it will be modified
        if (m_atomicNumber < 0) {
            m_isotopes.changeIsotopesToStandardLabel(s_Default_Purity_Fraction_Of_Label);
        }
    }

    /**
     * create an element from the atomic identity
     */
    protected Element(int numberOfAtoms, String atomicSymbol) {
        m_numberOfAtoms = numberOfAtoms;
        m_atomicNumber = Isotopes.symbol2AtomicNumber(atomicSymbol);
        m_isotopes = Isotopes.getCopyOfIsotopes(Math.abs(m_atomicNumber));	// make copy since it will be modified
        if (m_atomicNumber < 0) {
            m_isotopes.changeIsotopesToStandardLabel(s_Default_Purity_Fraction_Of_Label);
        }
    }

    /*
     * Access private data
     */

    /**
     * clone clones an Element
     */
    @Override
    protected Element clone() {
        // The Isotopes object is cloned so that labeling the copy cannot change this element's
        // data.
        return new Element(m_numberOfAtoms, m_isotopes.clone(), m_atomicNumber);
    }

    /**
     * return COPY of the Element's Isotopes
     */
    protected Isotopes getCopyOfIsotopes() {
        return m_isotopes.clone();
    }

    /**
     * return *REFERENCE* to the Element's Isotopes
     */
    protected Isotopes getIsotopes() {
        // Changes made through this reference alter this element; use getCopyOfIsotopes to avoid
        // that.
        return m_isotopes;
    }

    /**
     * return a new Element with the same number of atoms, but not marked as labeled
     */
    protected Element makeNonLabeledCopy() {
        // A fresh Isotopes copy is built from the atomic number, so any custom label purity on
        // this element is not carried over.
        return new Element(m_numberOfAtoms, Math.abs(m_atomicNumber));
    }

    /*
     * Boolean investigations of Elements
     */
    protected boolean hasSameAtomicNumber(int atomicNumber) {
        return (m_atomicNumber == atomicNumber);
    }

    protected boolean hasSameAtomicNumber(Element elementOther) {
        return (m_atomicNumber == elementOther.m_atomicNumber);
    }

    protected boolean hasNoAtoms() {
        boolean b_noAtoms = (m_numberOfAtoms == 0);
        return b_noAtoms;
    }

    protected boolean isMarkedAsLabled() {
        boolean isLabeled = (m_atomicNumber < 0);		// labels are indicated by negative atomic numbers
        return isLabeled;
    }

    protected boolean hasOppositeAtomicNumber(Element elementOther) {
        // This is true when the two elements are the labeled and unlabeled forms of the same
        // element. It is also true for two electron entries, since 0 == -0.
        boolean hasNegativeAtomicNumber = (m_atomicNumber == -elementOther.m_atomicNumber);
        return hasNegativeAtomicNumber;
    }

    protected boolean hasNegativeNumberOfAtoms() {
        boolean hasNegativeNumberOfAtoms = (m_numberOfAtoms < 0);
        return hasNegativeNumberOfAtoms;
    }

    protected double getMaxProportion() {
        return m_isotopes.getMaxProportion();
    }

    protected double getMassOfMaxProportion() {
        return m_isotopes.getMassOfMaxProportion();
    }

    protected int getNumberOfAtoms() {
        return m_numberOfAtoms;
    }

    protected int getAtomicNumber() {
        return m_atomicNumber;
    }

    protected double getFirstMass() {
        return m_isotopes.getFirstMass();
    }

    protected void multiplyNumberOfAtoms(int multiplicationFactor) {
        // The product can overflow int for large factors without any check.
        m_numberOfAtoms *= multiplicationFactor;
    }

    protected int diffAtomicNumber(Element elementOther) {
        return (m_atomicNumber - elementOther.m_atomicNumber);
    }
    /*
     * sort of random bits
     */

    /**
     * toString converts this Element into a string.
     */
    @Override
    public String toString() {
        String returnValue = "";
        returnValue = returnValue + " " + Isotopes.atomicNumber2Symbol(m_atomicNumber) + "(" + m_numberOfAtoms + ")\n";
        returnValue = returnValue + "\t" + m_isotopes.massesToString();
        returnValue = returnValue + "\n";
        returnValue = returnValue + "\t" + m_isotopes.proportionsToString();

        return returnValue;
    }

    /*
     * Operations
     * negative atomic number indicates labeled
     */
    protected void changeElementToStandardLabel(double purityFractionOfLabel) {
        m_isotopes.changeIsotopesToStandardLabel(purityFractionOfLabel);
        // The sign is forced negative, so calling this on an already labeled element keeps it
        // labeled instead of flipping it back.
        m_atomicNumber = -Math.abs(m_atomicNumber);		// flag to indicate label has been done
    }

    protected void includeNumberOfAtoms(Element elementOther) {
        m_numberOfAtoms += elementOther.m_numberOfAtoms;
    }

    protected void negateNumberOfAtoms() {
        m_numberOfAtoms = -m_numberOfAtoms;
    }

    protected void removeNumberOfAtoms(Element elementOther) {
        m_numberOfAtoms = m_numberOfAtoms - elementOther.m_numberOfAtoms;
    }

    /*
     * These static member functions of Element handle single Elements
     */
    /**
     * electrons creates an electrons Element.  The charge is entered as a number of electrons.
     * A negative number of electrons gives a negative electron mass.
     * @param numberOfElectrons
     * @return an Element carrying the electron mass, with atomic number 0
     */
    protected static Element electrons(int numberOfElectrons) {
        double massOfElectron = 0.00054857990943;
        // The sign moves from the count onto the mass, so the atom count stays non-negative and
        // the total mass keeps the sign of the input.
        if (numberOfElectrons < 0) {
            massOfElectron = -massOfElectron;
            numberOfElectrons = -numberOfElectrons;
        }
        double[] massOfCharge = new double[1];
        massOfCharge[0] = massOfElectron;

        // make a Element object that just has the mass of an electron. (The proportion is irrelevant)
        double[] bogusProportion = new double[1];
        bogusProportion[0] = 1.0;
        Isotopes electronMassAsIsotope = new Isotopes(massOfCharge, bogusProportion);

        // at this point, we have all ingredents to make electrons as a Element
        int atomicNumber = 0;  // special marker that this isn't a Isotope or anything real.   
        Element mixOfElements = new Element(numberOfElectrons, electronMassAsIsotope, atomicNumber);
        return mixOfElements;
    }

    /**
     * basic labeling at the elemental level.  The number of atoms of the given element is reduced by
     * numberOfLabeledAtoms.  Purity fraction of label is also entered as input parameter.
     */
    protected static Element partiallyLabelElement(Element elementUnlabeled,
            int numberOfLabeledAtoms, double purityFractionOfLabel) {
        // make the labeled element
        elementUnlabeled.m_numberOfAtoms -= numberOfLabeledAtoms;
        // Using the unlabeled element's atomic number assumes the argument is not already labeled;
        // a negative number would pick up the default purity and then be relabeled.
        Element elementLabeled = new Element(numberOfLabeledAtoms, elementUnlabeled.m_atomicNumber);
        elementLabeled.changeElementToStandardLabel(purityFractionOfLabel);

        return elementLabeled;
    }
}
