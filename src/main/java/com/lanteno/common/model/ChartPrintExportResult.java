/*
 * Serializable holder for a single encoded export result string, reachable both through its public
 * field and through the getter and setter.
 */
package com.lanteno.common.model;

import java.io.Serializable;

public class ChartPrintExportResult implements Serializable {

    public String encodedResult;

    public String getEncodedResult() {
        return encodedResult;
    }

    public void setEncodedResult(String encodedResult) {
        this.encodedResult = encodedResult;
    }

}
