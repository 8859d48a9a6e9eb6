/*
 * Holds an enzyme name along with its cut, nocut and enzymeTerrminiShortVal strings, set through
 * the four-argument constructor or through the no-argument constructor and the setters; no value
 * is checked.
 */
package com.lanteno.tasks.api.workflow.model.export.pepxml;

public class EnzymePepXml {
    private String name;
    private String cut;
    private String nocut;

    private String enzymeTerrminiShortVal;

    public EnzymePepXml(String name, String cut, String nocut, String enzymeTerrminiShortVal) {
        this.name = name;
        this.cut = cut;
        this.nocut = nocut;
        this.enzymeTerrminiShortVal = enzymeTerrminiShortVal;
    }

    /**
     * All four strings stay null after this constructor until their setters run, so readers must
     * allow for null.
     */
    public EnzymePepXml() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCut() {
        return cut;
    }

    public void setCut(String cut) {
        this.cut = cut;
    }

    public String getNocut() {
        return nocut;
    }

    public void setNocut(String nocut) {
        this.nocut = nocut;
    }

    public String getEnzymeTerrminiShortVal() {
        return enzymeTerrminiShortVal;
    }

    public void setEnzymeTerrminiShortVal(String enzymeTerrminiShortVal) {
        this.enzymeTerrminiShortVal = enzymeTerrminiShortVal;
    }
}
