package com.lanteno.msexplorer.proteinsearch.model.datacube;

import java.io.Serializable;

/**
 * The smallest and largest value of a matrix, stored as a data cube attribute.
 */
public class MinMaxMatrixPair implements Serializable {

    /**
     * Changing this makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final and public, so the pair is fixed once built and is read directly.
     */
    public final float min;
    public final float max;

    public MinMaxMatrixPair(float min, float max) {
        this.min = min;
        this.max = max;
    }
}
