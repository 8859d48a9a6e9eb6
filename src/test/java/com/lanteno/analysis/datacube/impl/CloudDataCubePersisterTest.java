/*
 * Exercises the cloud-storage persister against a local S3-compatible host. It persists the test
 * cube under a bucket key prefix, reads it whole and by row and column ids, reads its metadata and
 * matrix descriptions, and removes it. It also round-trips a boolean sheet and does a trimmed read
 * of one sheet. Each test starts the host and writes under its own key prefix (cube1, flags,
 * cube2).
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static com.lanteno.analysis.datacube.TestCubes.dump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSortedSet;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubePersisterService;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.MatrixDescription;
import com.lanteno.analysis.datacube.internal.matrix.MatrixBoolean;
import com.lanteno.analysis.storage.FileReference;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.testhosts.LocalS3;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CloudDataCubePersisterTest {

    @Test
    void persistedCubeReadsBackWholeAndByIdsAndIsRemoved() throws Exception {
        String bucket = LocalS3.start();
        // The cloud location is written as the bucket, a pipe, then the key prefix; metadata.bin
        // is later looked for under that prefix.
        DataCubeReference reference = DataCubeReference.create(FileReference.StorageType.CLOUD,
                DataCubeReference.ReferenceType.FOLDER, bucket + "|cubes/cube1");
        DataCubePersister persister = DataCubePersisterService.createFromReference(reference);
        DataCube cube = cube();
        assertEquals(reference, persister.persist(cube));

        DataCube whole = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        assertEquals(dump(cube), dump(whole));
        assertEquals("counts", whole.getAttributes().get("unit"));

        DataCubeQuery byIds = DataCubeQuery.create().readAllAnnotations()
                .addRowIds(ImmutableSortedSet.of(11L, 12L)).addColumnIds(ImmutableSortedSet.of(2L));
        // The static downloadFilesFully flag is shared by every persister, so it is switched off
        // only for the partial read and restored in finally, which keeps a failed assertion from
        // leaking the setting into other tests.
        CloudDataCubePersister.downloadFilesFully = false;
        try {
            // Ids 11 and 12 are row indexes 1 and 2, and column id 2 is index 1. Intensity is
            // therefore 11.5 and 21.5 (r*10+1+0.5), and count is 3 and 5 (r*2+1).
            assertEquals("rows [11, 12] mass=[200.25, 300.0] name=[beta, gamma] | columns [2] charge=[3] sample=[s2]"
                    + " | intensity [[11.5], [21.5]] | count [[3], [5]]", dump(persister.read(byIds, true)));
        } finally {
            CloudDataCubePersister.downloadFilesFully = true;
        }

        assertEquals(3, persister.readDataCubeMetaData().rowCount);
        // The descriptions list the sheets in the order they were added, each with its element
        // class name: Float for intensity and Integer for count.
        assertEquals(Arrays.asList(new MatrixDescription("intensity", null, "java.lang.Float"),
                new MatrixDescription("count", null, "java.lang.Integer")),
                persister.readDataCubeDescription(true, true, true, true).matrices);

        // Checks the metadata object directly in the bucket, both before and after removal, to
        // show that removeDataCube deletes it from storage.
        CloudStorageItemReference metaData = new CloudStorageItemReference(bucket, "cubes/cube1/metadata.bin");
        assertTrue(CloudStorageFactory.service().existsAtCloud(metaData));
        persister.removeDataCube();
        assertFalse(CloudStorageFactory.service().existsAtCloud(metaData));
    }

    @Test
    void booleanSheetReadsBackRowByRow() throws Exception {
        DataCubePersister persister = DataCubePersisterService.createFromReference(DataCubeReference.create(
                FileReference.StorageType.CLOUD, DataCubeReference.ReferenceType.FOLDER, LocalS3.start() + "|cubes/flags"));
        DataCube cube = cube();
        // Adds a boolean sheet of the same 3 by 2 shape to check that it survives persisting and a
        // full read.
        cube.addSheet("flag", new MatrixBoolean(new boolean[][]{{true, false}, {false, true}, {true, true}}));
        persister.persist(cube);
        assertEquals(dump(cube), dump(persister.read(DataCubeQuery.create().readAllAnnotations(), false)));
    }

    @Test
    void trimmedReadOfOneSheetGivesTheCellsOfTheAllSheetsRead() throws Exception {
        DataCubePersister persister = DataCubePersisterService.createFromReference(DataCubeReference.create(
                FileReference.StorageType.CLOUD, DataCubeReference.ReferenceType.FOLDER, LocalS3.start() + "|cubes/cube2"));
        persister.persist(cube());
        // Asking only for the count sheet must leave intensity out of the result. The kept cells,
        // 3 and 5, must equal the ones from the read of all sheets.
        DataCube read = persister.read(DataCubeQuery.create().addRowIds(ImmutableSortedSet.of(11L, 12L))
                .addColumnIds(ImmutableSortedSet.of(2L)).setMatrices(Collections.singleton("count")), true);
        assertEquals("rows [11, 12] mass=[200.25, 300.0] name=[beta, gamma] | columns [2] charge=[3] sample=[s2] | count [[3], [5]]",
                dump(read));
        persister.removeDataCube();
    }
}
