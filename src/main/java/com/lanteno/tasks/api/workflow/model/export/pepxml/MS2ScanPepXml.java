/*
 * Pairs an int scan number with a boxed Double rt; rt may be null, while scanNumber reads 0 when
 * the no-argument constructor is used.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

public class MS2ScanPepXml {
    private int scanNumber;
    private Double rt;

    public MS2ScanPepXml(int scanNumber, Double rt) {
        this.scanNumber = scanNumber;
        this.rt = rt;
    }

    public MS2ScanPepXml() {
    }

    public int getScanNumber() {
        return scanNumber;
    }

    public void setScanNumber(int scanNumber) {
        this.scanNumber = scanNumber;
    }

    public Double getRt() {
        return rt;
    }

    public void setRt(Double rt) {
        this.rt = rt;
    }
}
