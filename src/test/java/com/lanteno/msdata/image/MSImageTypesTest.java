/*
 * Puts each image type, float, short and int, through the same round trips. These cover writing a
 * chunk and reading it into a fresh grid, and splitting and appending along m/z. They also cover
 * PNG export, conversion to an OpenCV Mat and back, and byte-scaled Mats. Further tests read into
 * a cut grid, run recursive noise cleaning and check the BPI mass error. MSTestData supplies a
 * five-scan by ten-m/z image and its matching grid.
 */
package com.lanteno.msdata.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

class MSImageTypesTest {

    @TempDir
    Path tmp;

    @Test
    void writeReadAppendPngAndOpenCv() throws Exception {
        for (MSImageType type : new MSImageType[]{MSImageType.FLOAT_IMAGE, MSImageType.SHORT_IMAGE, MSImageType.INT_IMAGE}) {
            MSImage image = MSTestData.image(type);
            File chunk = new File(tmp.toFile(), type + ".bin");
            image.writeChunk(chunk);
            // A fresh instance over the same grid, so readAllIntensities must fill it from the
            // chunk file alone.
            MSImage back = MSTestData.grid(type).getMSImageInstance();
            back.readAllIntensities(chunk);
            assertEquals(type, back.getImageType());
            assertEquals(MSTestData.value(3, 7), back.getIntensityAsNumber(3, 7).floatValue(), type.toString());

            // Columns 0 to 3 and 4 to 9 are split off and appended back, so the result must again
            // have ten m/z with 1900 last.
            MSImage left = image.getImage(new MSIndexRect(-1, -1, 0, 4));
            left.appendImage(image.getImage(new MSIndexRect(-1, -1, 4, 10)));
            assertEquals(10, left.getMzCount());
            assertEquals(1900, left.getMzs()[9]);
            assertEquals(MSTestData.value(4, 9), left.getIntensityAsNumber(4, 9).floatValue(), type.toString());

            File png = new File(tmp.toFile(), type + ".png");
            image.write2png(png);
            BufferedImage read = ImageIO.read(png);
            assertNotNull(read, type.toString());

            // The Mat has m/z on rows and scans on columns, ten by five.
            Mat mat = image.convert2Ipl();
            assertEquals(10, mat.rows());
            assertEquals(5, mat.cols());
            // row 0 holds the highest m/z
            assertEquals(MSTestData.value(4, 9), mat.get(0, 4)[0], 1e-4);
            MSImage fromMat = MSTestData.grid(type).getMSImageInstance();
            // setIntensities maps the rows back, so scan 2, m/z 5 returns to its original place.
            fromMat.setIntensities(mat);
            assertEquals(MSTestData.value(2, 5), fromMat.getIntensityAsNumber(2, 5).floatValue(), type.toString());

            // Both scalings give 8-bit single-channel Mats, and the cell for scan 4, m/z 9 must
            // come out brighter than the one for scan 0, m/z 0.
            Mat sqrt = image.sqrtAndByteScale(1.0);
            assertEquals(CvType.CV_8UC1, sqrt.type());
            assertEquals(10, sqrt.rows());
            assertTrue(sqrt.get(0, 4)[0] > sqrt.get(9, 0)[0], type.toString());
            Mat gamma = image.gammaCorrectAndByteScale(0.5, 1.0);
            assertEquals(CvType.CV_8UC1, gamma.type());
            assertTrue(gamma.get(0, 4)[0] > gamma.get(9, 0)[0], type.toString());
        }
    }

    @Test
    void readIntensitiesIntoCutGridSkipsTheWholeSizeTable() throws Exception {
        for (MSImageType type : new MSImageType[]{MSImageType.FLOAT_IMAGE, MSImageType.SHORT_IMAGE, MSImageType.INT_IMAGE}) {
            File chunk = new File(tmp.toFile(), type + "-cut.bin");
            MSTestData.image(type).writeChunk(chunk);
            // The cut grid holds scans 0 to 2; reading scans 1 and 2 from the full chunk must
            // place scan 2's values in row 1.
            MSImage cut = MSTestData.grid(type).getMSGrid(new MSIndexRect(0, 3, -1, -1)).getMSImageInstance();
            cut.readIntensities(chunk, new MSIndexRect(1, 3, -1, -1));
            assertEquals(MSTestData.value(2, 7), cut.getIntensityAsNumber(1, 7).floatValue(), type.toString());
        }
    }

    @Test
    void noiseCleaningAlongMzReachesTheLastMzColumn() {
        for (MSImageType type : new MSImageType[]{MSImageType.FLOAT_IMAGE, MSImageType.SHORT_IMAGE, MSImageType.INT_IMAGE}) {
            MSImage image = MSTestData.image(type);
            // row 0 of the matrix is the last m/z: two scans with a point there and nothing beside it
            Mat mat = image.convert2Ipl();
            mat.setTo(new Scalar(0));
            // mat.put(0, 0, 8) sets scan 0 at m/z 9, and the next line sets scan 1.
            mat.put(0, 0, 8);
            mat.put(0, 1, 8);
            image.setIntensities(mat);
            // The call must return 2 and leave scan 0, m/z 9 at zero, which shows the cleaning
            // reaches the last column.
            assertEquals(2, image.cleanImageRecursively(true, null), type.toString());
            assertEquals(0f, image.getIntensityAsNumber(0, 9).floatValue(), type.toString());
        }
    }

    @Test
    void bpiMassErrorIsTheStrongestPeaksWhenItsDeltaIsZero() {
        // One scan over four m/z with the strongest peak, 10, at 1100; both the dense and the
        // sparse float image must report a relative error of zero there.
        MSGrid grid = new MSGrid(new int[]{0}, new int[]{1000, 1100, 1200, 1300}, 4, MSImageType.FLOAT_IMAGE,
                TransformationType.NO_TRANSFORMATION, CompressionType.SNAPPY, DataType.PROFILE, false);
        float[][] row = {{0, 10, 5, 0}};
        assertEquals(0f, new MSImageFloat(grid, row).getRelativeMassError(1100, SpectrumType.BPI_CHROMATOGRAM)[0]);
        assertEquals(0f, new MSImageFloatSparse(grid, row).getRelativeMassError(1100, SpectrumType.BPI_CHROMATOGRAM)[0]);
    }
}
