/*
 * Names the kinds of spectrum and chromatogram summaries a caller can request.
 */
package com.lanteno.msdata.image;

public enum SpectrumType {BPI_SPECTRUM, TIC_SPECTRUM, BPI_CHROMATOGRAM, TIC_CHROMATOGRAM, MS2_SPECTRUM}
