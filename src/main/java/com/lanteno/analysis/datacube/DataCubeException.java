/*
 * Unchecked exception for data cube failures, whose constructors pass a message, a cause, both or
 * neither straight to RuntimeException.
 */
package com.lanteno.analysis.datacube;

/**
 * Signals that Data Cube exception occurred.
 */
public class DataCubeException extends RuntimeException {

    public DataCubeException() {
        super();
    }

    public DataCubeException(String message) {
        super(message);
    }

    public DataCubeException(String message, Exception e) {
        super(message, e);
    }

    public DataCubeException(Exception e) {
        super(e);
    }

}
