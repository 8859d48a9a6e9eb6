/*
 * For each of the float, short and int image types, writes the fixture image to a chunk file with
 * SparseImageConversionService. The file is read back in three ways: whole, through a
 * sub-rectangle, and into an image built for that sub-rectangle. Each read is compared with
 * MSTestData.value, and the type name is passed as the failure message.
 */
package com.lanteno.msdata.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteno.msdata.image.MSImage;
import com.lanteno.msdata.image.MSImageFactory;
import com.lanteno.msdata.image.MSImageFloatSparse;
import com.lanteno.msdata.image.MSImageIntSparse;
import com.lanteno.msdata.image.MSImageShortSparse;
import com.lanteno.msdata.image.MSImageType;
import com.lanteno.msdata.image.MSIndexRect;
import com.lanteno.msdata.image.MSTestData;
import com.lanteno.msdata.image.SparseDataContainer;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SparseImageConversionServiceTest {

    @TempDir
    Path tmp;

    @Test
    void sparseChunkReadsBackAsSparseImage() throws Exception {
        for (MSImageType type : new MSImageType[]{MSImageType.FLOAT_IMAGE, MSImageType.SHORT_IMAGE, MSImageType.INT_IMAGE}) {
            File chunk = new File(tmp.toFile(), type + ".bin");
            SparseImageConversionService.convertAndWrite(MSTestData.image(type), chunk);

            MSImage all = MSImageFactory.forGrid(MSTestData.grid(type));
            all.readAllIntensities(chunk);
            // The cast relies on the factory returning a sparse image for every one of the three
            // types.
            assertEquals(50, ((SparseDataContainer<?>) all).getValues().size(), type.toString());
            assertEquals(MSTestData.value(4, 9), all.getIntensityAsNumber(4, 9).floatValue(), type.toString());
            assertEquals(MSTestData.value(4, 9) * 15 / 5, all.getTicSpectrum().getIntensities()[9], 1e-3, type.toString());

            MSImage part = MSImageFactory.forGrid(MSTestData.grid(type));
            // The rectangle spans 1 to 3 in its first two fields and 2 to 6 in its last two,
            // giving 2 rts and 4 mzs.
            part.readIntensities(chunk, new MSIndexRect(1, 3, 2, 6));
            assertEquals(2, part.getRtCount());
            assertEquals(4, part.getMzCount());
            // Local index (1, 3) plus the rectangle's start (1, 2) is fixture cell (2, 5).
            assertEquals(MSTestData.value(2, 5), part.getIntensityAsNumber(1, 3).floatValue(), type.toString());
            // Scaling by factors of 1 and 1 must leave the value unchanged.
            assertEquals(MSTestData.value(2, 5), part.getScaledImage(1, 1).getIntensityAsNumber(1, 3).floatValue(), type.toString());

            // an image made for a chunk rectangle smaller than the grid reads the whole-grid file
            MSIndexRect rect = new MSIndexRect(1, 3, 2, 6);
            // Picks the concrete sparse class for the type, because the factory used above takes
            // no rectangle.
            MSImage fromRect = type == MSImageType.FLOAT_IMAGE ? new MSImageFloatSparse(MSTestData.grid(type), rect)
                    : type == MSImageType.SHORT_IMAGE ? new MSImageShortSparse(MSTestData.grid(type), rect)
                    : new MSImageIntSparse(MSTestData.grid(type), rect);
            fromRect.readIntensities(chunk, rect);
            assertEquals(MSTestData.value(2, 5), fromRect.getIntensityAsNumber(1, 3).floatValue(), type.toString());
        }
    }
}
