/*
 * Derives four results from an MS1 data file in cloud storage (BPI spectrum, BPI chromatogram, TIC
 * spectrum, TIC chromatogram) and uploads each as a .bin file under the data file's own reference.
 * precalculateAndUploadSpectrums returns early when checkSpectrumsArePresent finds all four.
 * Otherwise it fetches the whole data file into a temp folder under the working folder and runs
 * writeAndUploadSpectrum once per result, skipping any target that already exists.
 * removeAllSpectrumsFromS3 deletes the same four objects. The file names are repeated as literals
 * in the check, upload and removal paths, so renaming one means changing it in all three.
 */
package com.lanteno.msdata.services;

import com.google.common.base.Function;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.io.FileOperations;
import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.impl.S3ImageRetriever;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Retrieve BPI and TIC spectrum chromatograms and spectrums from MS1 file
 * and upload them to the same cloud folder as source file.
 *
 */
public class SpectrumPrecalculationService {
    private static final Logger LOGGER = Logger.getLogger(SpectrumPrecalculationService.class);
    /**
     * Parent of the per-reference temp folders; the constructor rejects a path that is not an
     * existing directory.
     */
    private final File workingFolder;
    /**
     * When true, the temp folder is deleted once all four uploads finish.
     */
    private final boolean clearTempData;

    public SpectrumPrecalculationService(final File workingFolder, final boolean clearTempData) {
        this.clearTempData = clearTempData;
        if (workingFolder.exists() && workingFolder.isDirectory()) {
            this.workingFolder = workingFolder;
        } else {
            throw new IllegalArgumentException("Cannot find working folder: " + workingFolder.getAbsolutePath());
        }
    }

    public void precalculateAndUploadSpectrums(CloudStorageItemReference ms1FunctionReference) {
        LOGGER.debug("Precalculating spectrums for " + ms1FunctionReference.asDelimitedPath());

        final boolean present = checkSpectrumsArePresent(ms1FunctionReference);
        if (present) {
            LOGGER.debug("All spectrums are already present for: " + ms1FunctionReference.asDelimitedPath());
            return;
        }

        // The folder name comes from the key's hash code, so repeated runs for the same key reuse
        // one folder.
        final File tempDir = new File(workingFolder, "precalculate-" + ms1FunctionReference.getKey().hashCode());
        final boolean result = tempDir.mkdir();
        // mkdir returns false when the folder already exists, so failure is reported only if the
        // folder is still absent afterwards.
        if (!tempDir.exists() && !result) {
            throw new RuntimeException("Cannot create folder for current execution at " + tempDir.getAbsolutePath());
        }

        final S3ImageRetriever imageRetriever = new S3ImageRetriever(tempDir.getAbsolutePath(), false);
        // The whole data file is placed under tempDir before any result is computed, and all four
        // computations read this one MS1DataFile.
        final MS1DataFile dataFile = imageRetriever.obtainWholeDataFile(ms1FunctionReference.asDelimitedPath(), tempDir);

        try {
            // Function.apply cannot throw checked exceptions, so each getter failure is wrapped in
            // RuntimeException and escapes the IOException catch below. Each call passes a freshly
            // built default MSRect.
            writeAndUploadSpectrum(dataFile, new Function<MS1DataFile, MSSpectrum>() {
                @Override
                public MSSpectrum apply(final MS1DataFile input) {
                    try {
                        return input.getBpiSpectrum(new MSRect());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, ms1FunctionReference, tempDir, "BpiSpectrum.bin");
            writeAndUploadSpectrum(dataFile, new Function<MS1DataFile, MSSpectrum>() {
                @Override
                public MSSpectrum apply(final MS1DataFile input) {
                    try {
                        return input.getBpiChromatogram(new MSRect());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, ms1FunctionReference, tempDir, "BpiChrommatogram.bin");
            writeAndUploadSpectrum(dataFile, new Function<MS1DataFile, MSSpectrum>() {
                @Override
                public MSSpectrum apply(final MS1DataFile input) {
                    try {
                        return input.getTicSpectrum(new MSRect());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, ms1FunctionReference, tempDir, "TicSpectrum.bin");
            writeAndUploadSpectrum(dataFile, new Function<MS1DataFile, MSSpectrum>() {
                @Override
                public MSSpectrum apply(final MS1DataFile input) {
                    try {
                        return input.getTicChromatogram(new MSRect());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, ms1FunctionReference, tempDir, "TicChrommatogram.bin");

            LOGGER.debug("Spectrums uploaded for " + ms1FunctionReference.asDelimitedPath());
        } catch (IOException e) {
            LOGGER.error("Cannot write spectrums to files.", e);
            throw new RuntimeException(e);
        }

        // Reached only when no exception was thrown, so a failed run leaves the temp folder and
        // any files written so far on disk.
        if (clearTempData) FileOperations.cleanupFile(tempDir);
    }

    /**
     * Runs all four existence checks before combining them and returns true only when every file
     * exists. A single missing file makes precalculation proceed.
     */
    public boolean checkSpectrumsArePresent(CloudStorageItemReference ms1FunctionReference) {
        final CloudStorageService service = CloudStorageFactory.service();
        final boolean bpiSpectrumPresent = service.existsAtCloud(ms1FunctionReference.childReference("BpiSpectrum.bin"));
        final boolean bpiChromatogramPresent = service.existsAtCloud(ms1FunctionReference.childReference("BpiChrommatogram.bin"));
        final boolean ticSpectrumPresent = service.existsAtCloud(ms1FunctionReference.childReference("TicSpectrum.bin"));
        final boolean ticChromatogramPresent = service.existsAtCloud(ms1FunctionReference.childReference("TicChrommatogram.bin"));
        return bpiSpectrumPresent && bpiChromatogramPresent && ticSpectrumPresent && ticChromatogramPresent;
    }

    public void removeAllSpectrumsFromS3(CloudStorageItemReference ms1FunctionReference) {
        LOGGER.debug("Removing all spectrums from S3 MS1 folder: " + ms1FunctionReference.asDelimitedPath());

        deleteSpectrumFileFromS3(ms1FunctionReference, "BpiSpectrum.bin");
        deleteSpectrumFileFromS3(ms1FunctionReference, "BpiChrommatogram.bin");
        deleteSpectrumFileFromS3(ms1FunctionReference, "TicSpectrum.bin");
        deleteSpectrumFileFromS3(ms1FunctionReference, "TicChrommatogram.bin");
    }

    /**
     * Checking existence first means a file that was never uploaded is skipped instead of being
     * passed to deleteFromCloud.
     */
    private void deleteSpectrumFileFromS3(CloudStorageItemReference ms1FunctionReference, String spectrumFilename) {
        final CloudStorageItemReference spectrumRef = ms1FunctionReference.childReference(spectrumFilename);
        final CloudStorageService service = CloudStorageFactory.service();
        if (service.existsAtCloud(spectrumRef)) {
            service.deleteFromCloud(spectrumRef);
        }
    }

    /**
     * Writes one result to tempDir/filename and uploads it under the same filename inside
     * parentTargetFolder.
     */
    private void writeAndUploadSpectrum(MS1DataFile source, Function<MS1DataFile, MSSpectrum> spectrumCalculationFn, CloudStorageItemReference parentTargetFolder, File tempDir, String filename) throws IOException {
        final CloudStorageItemReference target = parentTargetFolder.childReference(filename);


        // Skipping per file lets a run after a partial failure compute and upload only the missing
        // results. The calculation function is not invoked for files already present.
        if (CloudStorageFactory.service().existsAtCloud(target)) {
            LOGGER.debug("Spectrum already exists at: " + target.asDelimitedPath() + ". Skipping.");
            return;
        }

        final MSSpectrum spectrum = spectrumCalculationFn.apply(source);
        final File spectrumFile = new File(tempDir, filename);
        // The local file is what gets uploaded, so it must be written before the upload call.
        spectrum.write(spectrumFile);

        // The target's bucket and key place the file beside the source data, under the name the
        // check and removal methods look for.
        CloudStorageFactory.service().uploadToCloud(spectrumFile, target.getBucket(), target.getKey());
    }
}
