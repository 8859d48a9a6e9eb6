/*
 * Computes the minimum and maximum of each sheet of a test cube and stores them as cube attributes
 * keyed by sheet name. It then persists the cube locally and reads the pairs back from its
 * metadata.
 */
package com.lanteno.datacube.minmax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.TestCubes;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubePersisterService;
import com.lanteno.msexplorer.proteinsearch.model.datacube.MinMaxMatrixPair;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinMaxMatrixCalculatorTest {

    @TempDir
    File dir;

    @Test
    void minAndMaxOfEachMatrixAreStoredAsCubeAttributes() {
        DataCube cube = TestCubes.cube();
        // The NaN placed in the intensity sheet is expected to be skipped, so the stored pair
        // stays at 0.5 and 21.5.
        cube.getSheet("intensity").setItem(1, 1, (Number) Float.NaN);
        cube.getAttributes().putAll(MinMaxMatrixCalculator.createMinMaxDataCubeAttributes(cube.getRawSheets()));
        DataCubePersister persister = DataCubePersisterService.createLocalPersister(dir);
        persister.persist(cube);

        // Reading the metadata back checks that the attributes survive persisting, not only that
        // the in-memory map holds them.
        Map<String, Serializable> attributes = persister.readDataCubeMetaData().attributes.values;
        MinMaxMatrixPair intensity = (MinMaxMatrixPair) attributes.get("intensity");
        MinMaxMatrixPair count = (MinMaxMatrixPair) attributes.get("count");
        assertEquals(0.5f, intensity.min);
        assertEquals(21.5f, intensity.max);
        assertEquals(0f, count.min);
        assertEquals(5f, count.max);
    }
}
