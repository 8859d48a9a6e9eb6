/*
 * Tests CSV output of TestCubes.cube: one file per sheet, optionally with chosen annotation
 * columns as headers plus separate row and column annotation files, and writeToCSV, which exports
 * a persisted cube folder as one quoted table.
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.analysis.datacube.DataCube;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubeToCSVPersisterTest {

    @TempDir
    File dir;

    @Test
    void persistWritesOneCsvPerSheet() throws IOException {
        // Without headers only values are written, each followed by a comma, including the last on
        // each line; ints have no decimal part.
        LocalDataCubeToCSVPersister.create(dir).persist(cube());
        assertEquals("0.5,1.5,\n10.5,11.5,\n20.5,21.5,\n", read(new File(dir, "intensity.csv")));
        assertEquals("0,1,\n2,3,\n4,5,\n", read(new File(dir, "count.csv")));
    }

    @Test
    void persistWithHeaderColumnsWritesAnnotatedSheetsAndAnnotationFiles() throws IOException {
        DataCube cube = cube();
        // The flag adds headers: mass labels each row, sample each column, and the first header
        // cell is empty.
        LocalDataCubeToCSVPersister.create(dir, true).persist(cube,
                Collections.singletonList(cube.getRowsInfo().getColumn("mass")), Collections.singletonList(cube.getColumnsInfo().getColumn("sample")));
        assertEquals(",s1,s2,\n100.5,0,1,\n200.25,2,3,\n300,4,5,\n", read(new File(dir, "count.csv")));
        // Annotation files list column names, then simple type names, then one line per id; mass
        // 300 is written as "300" here but as "300.0" in the export below.
        assertEquals("ID_COLUMN,mass,name,\nLong,Double,String,\n10,100.5,alpha,\n11,200.25,beta,\n12,300,gamma,\n",
                read(new File(dir, "GeneAnnotations.csv")));
        assertEquals("ID_COLUMN,charge,sample,\nLong,Integer,String,\n1,2,s1,\n2,3,s2,\n", read(new File(dir, "SampleAnnotations.csv")));
    }

    @Test
    void writeToCsvExportsEveryRowOfEverySheet() throws IOException {
        File cubeFolder = new File(dir, "cube");
        LocalDataCubePersister.create(cubeFolder).persist(cube());
        File csv = new File(dir, "cube.csv");
        // The exported header row names each value column by sample and sheet, e.g. "s1
        // ('intensity')".
        LocalDataCubeToCSVPersister.writeToCSV(cubeFolder, null, csv, Collections.emptySet());
        String text = read(csv);
        // The whole text is the failure message, so a mismatch shows the full file.
        assertTrue(text.contains(",,\"sample\",\"s1 ('intensity')\",\"s2 ('intensity')\",\"s1 ('count')\",\"s2 ('count')\",\n"), text);
        // Each line holds the row id, mass and name, then the intensity values, then the count
        // values, all quoted.
        assertTrue(text.endsWith("\"10\",\"100.5\",\"alpha\",\"0.5\",\"1.5\",\"0\",\"1\",\n"
                + "\"11\",\"200.25\",\"beta\",\"10.5\",\"11.5\",\"2\",\"3\",\n"
                + "\"12\",\"300.0\",\"gamma\",\"20.5\",\"21.5\",\"4\",\"5\","), text);
    }

    /**
     * Reads as UTF-8 so the comparison does not depend on the platform charset.
     */
    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
