/*
 * Checks that a relation set between two cubes can be read back from the child cube, and from the
 * child's reference after the child is persisted to a temporary folder. It then checks that
 * removing the relation clears it and that setting a relation with a different container type is
 * rejected.
 */
package com.lanteno.analysis.datacube;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteno.analysis.datacube.api.DataCubePersisterService;
import com.lanteno.analysis.datacube.api.DataCubeReference;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCubeRelationsServiceImplTest {

    @TempDir
    File dir;

    @Test
    void relationIsKeptWithTheChildCube() {
        DataCubeRelationsService service = new DataCubeRelationsServiceImpl();
        DataCube parent = cube();
        DataCube child = cube();
        DataCubeRelation relation = new DataCubeRelation(DataCubeRelationType.ONE_TO_ONE, "sample", "charge",
                DataCubeContainerType.COLUMNS);
        service.setRelation(parent, child, relation);
        assertEquals(relation, service.getRelation(child));

        // Persisting returns a reference that the service still maps to the same relation, so the
        // relation follows the child into storage.
        DataCubeReference reference = DataCubePersisterService.createLocalPersister(dir).persist(child);
        assertTrue(service.hasRelation(reference));
        assertEquals(relation, service.getRelation(reference));

        service.removeRelation(child);
        assertFalse(service.hasRelation(child));
        // After removal from the child object, setting a relation whose container type is ROWS
        // instead of COLUMNS must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.setRelation(parent, child, new DataCubeRelation(
                DataCubeRelationType.ONE_TO_ONE, "sample", "charge", DataCubeContainerType.ROWS)));
    }
}
