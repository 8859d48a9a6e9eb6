/*
 * Runs S3SpectrumCalculator.main end to end against a local S3 service started by LocalS3. The
 * test uploads one generated MS1 function folder and lists its reference in a text file, which is
 * passed as the first argument. It then expects the four spectrum files to appear beside the
 * function in the bucket. The stored TIC chromatogram must match the one MS1DataFile computes from
 * the local folder.
 */
package com.lanteno.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.Files;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSImageType;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.MSTestData;
import com.lanteno.testhosts.LocalS3;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3SpectrumCalculatorTest {

    private static final String[] SPECTRA = {"BpiSpectrum.bin", "BpiChrommatogram.bin", "TicSpectrum.bin", "TicChrommatogram.bin"};

    @TempDir
    File tmp;

    @Test
    void uploadsFourSpectraPerFunctionOnce() throws Exception {
        String bucket = LocalS3.start();
        CloudStorageService storage = CloudStorageFactory.service();
        File func = MSTestData.writeFunction(new File(tmp, "local"), MSImageType.FLOAT_IMAGE);
        CloudStorageItemReference fn = storage.uploadFolderToCloud(func, new CloudStorageItemReference(bucket, "calc"));
        File refs = new File(tmp, "functions.txt");
        // The first line has no vertical bar and so is not a valid reference; the run is expected
        // to get past it and still process the line that follows.
        Files.write(("no delimiter here\n" + fn.asDelimitedPath() + "\n").getBytes(StandardCharsets.UTF_8), refs);
        String[] args = {refs.getPath(), new File(tmp, "work").getPath()};

        S3SpectrumCalculator.main(args);

        for (String name : SPECTRA) {
            assertTrue(storage.existsAtCloud(fn.childReference(name)), name);
        }
        File tic = storage.readFromCloud(fn.childReference("TicChrommatogram.bin"), new File(tmp, "tic.bin"), false);
        assertArrayEquals(new MS1DataFile(func).getTicChromatogram().getIntensities(),
                MSSpectrum.read(tic, new MSRect()).getIntensities());

        // second run: all four present, so the function is skipped without reading its folder
        storage.deleteFromCloud(fn.childReference("MetaData.bin"));
        // No assertion follows: this run passes only if main finishes without throwing, even
        // though MetaData.bin is gone.
        S3SpectrumCalculator.main(args);
    }
}
