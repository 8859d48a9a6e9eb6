/*
 * Runs once for a local folder reference and once for a local zip reference under a temporary
 * directory. For each, it checks that the service picks the matching persister class, that
 * persisting returns the same reference, and that a reader built from the reference's path text
 * reads back a cube whose dump matches a fresh test cube.
 */
package com.lanteno.analysis.datacube.api;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static com.lanteno.analysis.datacube.TestCubes.dump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.analysis.datacube.impl.LocalDataCubePersister;
import com.lanteno.analysis.datacube.impl.ZipDataCubePersister;
import com.lanteno.analysis.storage.FileReference;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCubePersisterServiceTest {

    @TempDir
    File dir;

    @Test
    void localFolderAndZipReferencesGetTheirPersisters() {
        for (DataCubeReference.ReferenceType type : new DataCubeReference.ReferenceType[]{
                DataCubeReference.ReferenceType.FOLDER, DataCubeReference.ReferenceType.ZIP}) {
            DataCubeReference reference = DataCubeReference.create(FileReference.StorageType.LOCAL, type,
                    new File(dir, type.name()).getAbsolutePath());
            DataCubePersister persister = DataCubePersisterService.createFromReference(reference);
            // Compares classes exactly rather than with instanceof, so a subclass of either
            // persister would fail the check.
            assertTrue(persister.getClass() == (type == DataCubeReference.ReferenceType.FOLDER
                    ? LocalDataCubePersister.class : ZipDataCubePersister.class));
            assertEquals(reference, persister.persist(cube()));

            // Parsing asPath() tests the round trip of a reference through its text form. The
            // query asks for all annotations, so that the mass, name, charge and sample columns in
            // the dump can match.
            DataCubePersister reader = DataCubePersisterService.createFromReference(DataCubeReference.parse(reference.asPath()));
            assertEquals(dump(cube()), dump(reader.read(DataCubeQuery.create().readAllAnnotations(), false)));
        }
    }
}
