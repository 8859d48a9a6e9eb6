package com.lanteno.computations.api;

import java.io.Serializable;

/**
 * Per-file part of a ChartRequest.
 */
public class ChartFileConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
}
