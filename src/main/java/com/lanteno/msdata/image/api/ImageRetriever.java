/*
 * Declares the read contract for MS data kept under a raw data folder URL. Callers can get images
 * cut by an MS rectangle or an index rectangle, grids, spectra of a chosen type and whole data
 * files. release takes a URL so that held data can be let go.
 */
package com.lanteno.msdata.image.api;

import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSImage;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;

import java.io.File;
import java.io.IOException;

/**
 * Provides the restricted interface to retrieve MS data from large Biography Image.
 */
public interface ImageRetriever {

    String TRANSLATED_PER_FILE_PREFIX = "translated-per-file";

    MSImage obtainImage(String rawDataFolderUrl, MSRect intensityRect) throws IOException;

    MSImage obtainImage(String rawDataFolderUrl, MSIndexRect intensityRect, int detalizationDivider) throws IOException;

    MSImage obtainImage(String rawDataFolderUrl, MSIndexRect intensityRect) throws IOException;

    MS1DataFile obtainWholeDataFile(String rawDataFolderUrl, File localChunkFolder);

    MSSpectrum obtainWholeSpectrumIfAvailable(String rawDataFolderUrl, SpectrumType spectrumType);

    /**
     * The grid parameter has the same MSGrid type that obtainGrid returns, so a grid fetched once
     * can be passed to both this overload and obtainSpectrum.
     */
    MSImage obtainImage(String rawDataFolderUrl, MSGrid translatedGrid, MSRect mzRtIntensityRect) throws IOException;

    MSGrid obtainGrid(String rawDataFolderUrl) throws IOException;

    MSSpectrum obtainSpectrum(String rawDataFolderUrl, SpectrumType spectrumType, MSGrid grid, MSRect rect);

    void release(String allDataUrl);
}
