/*
 * Writes the test function folder locally, uploads it to a bucket on a local S3 host, and reads it
 * back through an S3ImageRetriever that uses a cache folder under the temp directory. The reads
 * are compared with MSTestData's known values: the grid axes, a single chunk, the TIC spectrum,
 * and an image that spans every chunk. LocalS3.start() supplies the bucket before each upload.
 */
package com.lanteno.msdata.image.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.image.MS1DataFile;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSImage;
import com.lanteno.msdata.image.MSImageType;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSTestData;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.testhosts.LocalS3;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class S3ImageRetrieverTest {

    @TempDir
    File tmp;

    @Test
    void gridChunkImageAndWholeSpectrumFromBucket() throws Exception {
        String bucket = LocalS3.start();
        File func = MSTestData.writeFunction(new File(tmp, "local"), MSImageType.FLOAT_IMAGE);
        // The TIC is read from the local copy before upload, to serve as the expected value.
        float[] tic = new MS1DataFile(func).getTicSpectrum().getIntensities();
        String path = CloudStorageFactory.service().uploadFolderToCloud(func,
                new CloudStorageItemReference(bucket, "retriever/translated-per-file")).asDelimitedPath();
        S3ImageRetriever retriever = new S3ImageRetriever(new File(tmp, "cache").getPath(), false);

        MSGrid grid = retriever.obtainGrid(path);
        assertArrayEquals(MSTestData.RTS, grid.getRts());
        assertArrayEquals(MSTestData.MZS, grid.getMzs());

        // Chunk 1 of a grid chunked by 4 covers m/z indexes 4 to 7, so its first m/z is MZS[4] =
        // 1400. Chunk cell (2, 0) is rt index 2 and m/z index 4, which is value(2, 4) = 15.
        MSImage chunk = retriever.obtainImage(path, new MSIndexRect(0, 4, 0, 9), 1);
        assertEquals(1400, chunk.getMzs()[0]);
        assertEquals(MSTestData.value(2, 4), chunk.getIntensityAsNumber(2, 0).floatValue());

        assertArrayEquals(tic, retriever.obtainWholeSpectrumIfAvailable(path, SpectrumType.TIC_SPECTRUM).getIntensities());
    }

    @ParameterizedTest
    @EnumSource(MSImageType.class)
    void imageOverThreeChunksIsJoined(MSImageType type) throws Exception {
        String bucket = LocalS3.start();
        File func = MSTestData.writeFunction(new File(tmp, "local"), type);
        String path = CloudStorageFactory.service().uploadFolderToCloud(func,
                new CloudStorageItemReference(bucket, "retriever/translated-per-file-" + type)).asDelimitedPath();
        // The rectangle covers the full rt and m/z ranges: 10 m/z points in chunks of 4 span 3
        // chunks, and the retriever must join them.
        MSImage image = new S3ImageRetriever(new File(tmp, "cache").getPath(), false).obtainImage(path, new MSRect(0, 400, 1000, 1900));
        assertArrayEquals(MSTestData.MZS, image.getMzs());
        // The last cell is value(4, 9) = 50, and it lies in the third chunk.
        assertEquals(MSTestData.value(4, 9), image.getIntensityAsNumber(4, 9).floatValue());
    }
}
