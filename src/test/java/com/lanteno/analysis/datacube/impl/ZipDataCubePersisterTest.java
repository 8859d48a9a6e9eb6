/*
 * Round-trips TestCubes.cube through one zip file: persist returns a ZIP reference, then the test
 * reads the cube whole and as a trimmed subset, reads its metadata, and checks that removeDataCube
 * deletes the zip file.
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static com.lanteno.analysis.datacube.TestCubes.dump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.collect.ImmutableSortedSet;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipDataCubePersisterTest {

    @TempDir
    File dir;

    @Test
    void cubeRoundTripsThroughZipFile() {
        File zip = new File(dir, "cube.zip");
        ZipDataCubePersister persister = ZipDataCubePersister.create(zip);
        DataCubeReference reference = persister.persist(cube());
        assertEquals(DataCubeReference.ReferenceType.ZIP, reference.getReferenceType());

        assertEquals(dump(cube()), dump(persister.read(DataCubeQuery.create().readAllAnnotations(), false)));
        // Row id 12 is index 2 and column id 1 is index 0, giving intensity 20.5 and count 4.
        assertEquals("rows [12] mass=[300.0] name=[gamma] | columns [1] charge=[2] sample=[s1] | intensity [[20.5]] | count [[4]]",
                dump(persister.read(DataCubeQuery.create().addRowIds(ImmutableSortedSet.of(12L))
                        .addColumnIds(ImmutableSortedSet.of(1L)), true)));
        // Metadata is read from the zip without loading the sheets.
        assertEquals(2, persister.readDataCubeMetaData().colCount);

        persister.removeDataCube();
        assertFalse(zip.exists());
    }
}
