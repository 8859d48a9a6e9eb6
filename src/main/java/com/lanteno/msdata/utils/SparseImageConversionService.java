/*
 * Chooses a sparse image class matching the source's element type, builds it from the source grid
 * and its two-dimensional intensity array, and writes it as a single chunk. A directory
 * destination or an unknown type is rejected with an exception.
 */
package com.lanteno.msdata.utils;

import com.lanteno.msdata.image.MSImage;
import com.lanteno.msdata.image.MSImageFloatSparse;
import com.lanteno.msdata.image.MSImageIntSparse;
import com.lanteno.msdata.image.MSImageShortSparse;
import com.lanteno.msdata.image.MSImageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Converts non-sparse image to sparse and writes it to a file
 *
 */
public class SparseImageConversionService {

    private static final Logger LOGGER = Logger.getLogger(SparseImageConversionService.class);

    public static void convertAndWrite(final MSImage image, File destFile) throws IOException {
        LOGGER.debug(" Converting to a sparse image. Destination file = " + destFile.getAbsolutePath());
        if (destFile.isDirectory()) {
            throw new RuntimeException("Cannot write converted image to a directory: " + destFile.getAbsolutePath());
        }

        MSImageType imageType = image.getImageType();
        MSImage result;
        switch (imageType) {
            case SHORT_IMAGE:
                result = toSparseImageFromShort(image);
                break;
            case INT_IMAGE:
                result = toSparseImageFromInt(image);
                break;
            case FLOAT_IMAGE:
                result = toSparseImageFromFloat(image);
                break;
            default:
                throw new IllegalArgumentException("Unknown image type: " + imageType);
        }

        // The old file is removed only after conversion has succeeded, so a conversion failure
        // leaves it in place. Deleting it first means writeChunk starts from no file.
        Files.deleteIfExists(destFile.toPath());
        result.writeChunk(destFile);

    }

    private static MSImageShortSparse toSparseImageFromShort(MSImage source) {

        // The cast holds only if a SHORT_IMAGE returns short[][]; any other array type throws
        // ClassCastException.
        short[][] intensities = (short[][]) source.getIntensitiesAsObject();

        return new MSImageShortSparse(source.getGrid(), intensities);
    }

    private static MSImageIntSparse toSparseImageFromInt(MSImage source) {
        int[][] intensities = (int[][]) source.getIntensitiesAsObject();
        return new MSImageIntSparse(source.getGrid(), intensities);
    }

    private static MSImageFloatSparse toSparseImageFromFloat(MSImage source) {
        float[][] intensities = (float[][]) source.getIntensitiesAsObject();
        return new MSImageFloatSparse(source.getGrid(), intensities);
    }
}
