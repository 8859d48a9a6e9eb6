/*
 * Extends MSScan with a precursor header: parallel arrays of parent masses, charges and
 * percentages, indexed alike, plus retention time, scan number and precursor intensity. The array
 * setters store the given references directly. The single-value getters read only index 0.
 */
package com.lanteno.msdata.image;

public class Ms2Scan extends MSScan {

    private int[] parentMasses;
    private byte[] charges;
    private byte[] percentages;
    private int rt;
    private int scanNumber;
    private float precursorIntensity;

    /**
     * Takes dataType and mzs straight from the source scan's fields and its intensities through
     * the getter, then applies the multi-precursor header.
     */
    public Ms2Scan(MSScan msScan, int[] parentMass, byte[] charge, byte[] percent, int rt, int scanNumber) {
        super(msScan.dataType, msScan.mzs, msScan.getIntensities());
        setHeader(parentMass, charge, percent, rt, scanNumber);
    }

    public Ms2Scan(DataType dataType, int[] mzs, int[] intensitiesInt, int[] parentMass, byte[] charge, byte[] percent, int rt, int scanNumber) {
        super(dataType, mzs, intensitiesInt);
        setHeader(parentMass, charge, percent, rt, scanNumber);
    }

    public Ms2Scan(DataType dataType, int[] mzs, int[] intensitiesInt, int parentMass, byte charge, int rt, int scanNumber) {
        super(dataType, mzs, intensitiesInt);
        setHeader(parentMass, charge, rt, scanNumber);
    }

    /**
     * Chains to the header constructor first, then sets base peak, precursor intensity and TIC.
     */
    public Ms2Scan(DataType dataType, int[] mzs, int[] intensitiesInt, int[] parentMass, byte[] charge, byte[] percent, int rt, int scanNumber, float precursorIntensity, float tic, int bpiMz, int bpiIntensity) {
        this(dataType, mzs, intensitiesInt, parentMass, charge, percent, rt, scanNumber);
        setBpi(bpiMz, bpiIntensity);
        setPrecursorIntensity(precursorIntensity);
        setTic(tic);
    }

    public void setHeader(int[] parentMasses, byte[] charges, byte[] percents, int rt, int scanNumber) {
        this.parentMasses = parentMasses;
        this.charges = charges;
        this.percentages = percents;
        this.rt = rt;
        this.scanNumber = scanNumber;
    }

    /**
     * Reuses any existing arrays and writes only index 0, so entries beyond the first stay as they
     * were. The percentage is fixed at 100.
     */
    public void setHeader(int parentMass, byte charge, int rt, int scanNumber) {
        // single-precursor header: allocate the arrays when none are set yet
        if (parentMasses == null) {
            parentMasses = new int[1];
        }
        if (charges == null) {
            charges = new byte[1];
        }
        if (percentages == null) {
            percentages = new byte[1];
        }
        parentMasses[0] = parentMass;
        charges[0] = charge;
        percentages[0] = 100;
        this.rt = rt;
        this.scanNumber = scanNumber;
    }

    public int getParentMass() {
        return parentMasses[0];
    }

    /**
     * Writes into the existing array, so ind must be below its current length.
     */
    public void setParentMass(int ind, int parentMass) {
        this.parentMasses[ind] = parentMass;
    }

    public byte getCharge() {
        return charges[0];
    }

    public void setCharge(int ind, byte charge) {
        this.charges[ind] = charge;
    }

    public int getRt() {
        return rt;
    }

    public void setRt(int rt) {
        this.rt = rt;
    }

    public int getScanNumber() {
        return scanNumber;
    }

    public void setScanNumber(int scanNumber) {
        this.scanNumber = scanNumber;
    }

    public int[] getParentMasses() {
        return parentMasses;
    }

    public void setParentMasses(int[] parentMasses) {
        this.parentMasses = parentMasses;
    }

    public byte[] getCharges() {
        return charges;
    }

    public void setCharges(byte[] charges) {
        this.charges = charges;
    }

    public byte[] getPercentages() {
        return percentages;
    }

    public void setPercentages(byte[] percentages) {
        this.percentages = percentages;
    }

    public float getPrecursorIntensity() {
        return precursorIntensity;
    }

    public void setPrecursorIntensity(float precursorIntnsity) {
        this.precursorIntensity = precursorIntnsity;
    }
}
