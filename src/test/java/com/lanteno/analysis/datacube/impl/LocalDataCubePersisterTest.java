/*
 * Round-trips TestCubes.cube through a folder-based persister and compares TestCubes.dump strings
 * of what is read back. Reads are made whole, by ids, by annotation and matrix names, by
 * annotation criteria and by indexes. Other tests cover metadata and description reads, view
 * indexes, appending to a partial read, removing the folder, rows stored in id order, every format
 * version and per-column attributes. Each test gets its own temp folder through the @TempDir
 * field.
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static com.lanteno.analysis.datacube.TestCubes.dump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.DataCubeOperations;
import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.analysis.datacube.api.DataContainerCriterion;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.descriptor.AnnotationDescription;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.descriptor.MatrixDescription;

import java.io.File;
import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDataCubePersisterTest {

    /**
     * The expected trimmed dump for row id 11 (index 1) and column id 2 (index 1); the id,
     * criterion and index queries must all give it.
     */
    private static final String TRIMMED_11_2 =
            "rows [11] mass=[200.25] name=[beta] | columns [2] charge=[3] sample=[s2] | intensity [[11.5]] | count [[3]]";

    @TempDir
    File dir;

    @Test
    void persistedCubeReadsBackWholeAndInParts() {
        DataCube cube = cube();
        LocalDataCubePersister persister = LocalDataCubePersister.create(dir);
        persister.persist(cube);

        DataCube whole = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        assertEquals(dump(cube), dump(whole));
        // Cube-level attributes are persisted along with the sheets.
        assertEquals("counts", whole.getAttributes().get("unit"));

        DataCubeQuery byIds = DataCubeQuery.create().addRowIds(ImmutableSortedSet.of(11L)).addColumnIds(ImmutableSortedSet.of(2L));
        // Trimmed, the result holds only the chosen row and column.
        assertEquals(TRIMMED_11_2, dump(persister.read(byIds, true)));
        // Untrimmed, the grid keeps its full size, so the value stays at its original position (1,
        // 1): intensity of row 11 and column 2.
        assertEquals(11.5f, persister.read(byIds, false).getSheet("intensity").getItem(1, 1));

        DataCubeQuery byNames = DataCubeQuery.create().addRowAnnotationColumnNames(ImmutableSet.of("name"))
                .addColumnAnnotationColumnNames(ImmutableSet.of("charge")).addMatrices(ImmutableSet.of("count"));
        // Ids stay in the dump although only name, charge and count were requested, and all three
        // rows come back because no ids were given.
        assertEquals("rows [10, 11, 12] name=[alpha, beta, gamma] | columns [1, 2] charge=[2, 3]"
                + " | count [[0, 1], [2, 3], [4, 5]]", dump(persister.read(byNames, false)));

        // a criterion compares a whole annotation column and selects the ID at that column's index
        DataContainerQuery massColumn = new DataContainerQuery(ImmutableSet.of(new DataContainerCriterion(
                "mass", new ArrayDoubleList(new double[]{100.5, 200.25, 300}), DataContainerCriterion.CompareCriterion.EQUALS)));
        DataContainerQuery chargeColumn = new DataContainerQuery(ImmutableSet.of(new DataContainerCriterion(
                "charge", new ArrayIntList(new int[]{2, 4}), DataContainerCriterion.CompareCriterion.NOT_EQUALS)));
        // Both criterion queries must select the same single row and column as the id query.
        assertEquals(TRIMMED_11_2, dump(persister.read(massColumn, chargeColumn, true)));

        // Indexes are zero-based: index 1 is row id 11 and column id 2.
        DataCubeQuery indexes = DataCubeQuery.create().addRowIndexes(ImmutableSortedSet.of(1L)).addColumnIndexes(ImmutableSortedSet.of(1L));
        assertEquals(TRIMMED_11_2, dump(persister.read(indexes, true)));
    }

    @Test
    void metaDataDescriptionViewIndexesAppendAndRemove() {
        DataCube cube = cube();
        // Stored unchanged and read back through readDataCubeViewIndexes below.
        cube.setViewIndexes(new int[]{2, 0, 1});
        LocalDataCubePersister persister = LocalDataCubePersister.create(dir);
        persister.persist(cube);

        DataCubeMetaData metaData = persister.readDataCubeMetaData();
        assertEquals(3, metaData.rowCount);
        assertEquals(2, metaData.colCount);
        // Metadata names matrix types as primitives ("float", "int"), while the description below
        // uses boxed class names.
        assertEquals(Arrays.asList(new MatrixDescription("intensity", null, "float"), new MatrixDescription("count", null, "int")),
                Arrays.asList(metaData.matrices.toArray()));

        DataCubeDescription description = persister.readDataCubeDescription(true, true, true, true);
        // The id column is listed after the annotations, labelled "Row ID".
        assertEquals(Arrays.asList(new AnnotationDescription("mass", null, "java.lang.Double"),
                new AnnotationDescription("name", null, "java.lang.String"),
                new AnnotationDescription("ID_COLUMN", "Row ID", "java.lang.Long")), description.rows);
        assertEquals(Arrays.asList(new MatrixDescription("intensity", null, "java.lang.Float"),
                new MatrixDescription("count", null, "java.lang.Integer")), description.matrices);
        assertEquals("counts", description.attributes.values.get("unit"));

        assertEquals(Arrays.asList(2, 0, 1), Arrays.asList(persister.readDataCubeViewIndexes().toArray()));

        // Row 10 only and no matrices, untrimmed, so the grid keeps all three rows.
        DataCube partial = persister.read(DataCubeQuery.create().addRowIds(ImmutableSortedSet.of(10L)).readNoMatrices(), false);
        DataCube appended = persister.appendWithMoreContent(partial, DataCubeQuery.create()
                .addRowIds(ImmutableSortedSet.of(12L)).addMatrices(ImmutableSet.of("intensity")));
        // Row 10 keeps its annotations from the partial read and row 12 gains its own; row 11 was
        // read by neither query and holds defaults (0.0 and an empty name); only intensity row 12
        // has values, and count is absent because neither query read it.
        assertEquals("rows [10, 11, 12] mass=[100.5, 0.0, 300.0] name=[alpha, , gamma] | columns [1, 2] charge=[2, 3] sample=[s1, s2]"
                + " | intensity [[0.0, 0.0], [0.0, 0.0], [20.5, 21.5]]", dump(appended));

        persister.removeDataCube();
        // The folder itself is deleted, not only its contents.
        assertFalse(dir.exists());
    }

    @Test
    void unsortedCubeIsStoredInIdOrder() {
        LocalDataCubePersister persister = LocalDataCubePersister.create(dir);
        // Order {2, 0, 1} puts rows in the order 12, 10, 11; the read must give back the id order
        // of cube().
        persister.persist(DataCubeOperations.sortRows(cube(), new int[]{2, 0, 1}));
        assertEquals(dump(cube()), dump(persister.read(DataCubeQuery.create().readAllAnnotations(), false)));
    }

    @Test
    void cubeOfEachVersionReadsBack() {
        // Runs every version from 0 to the latest inclusive, each in its own subfolder.
        for (long version = 0; version <= DataCubeVersion.createLatest().getVersion(); version++) {
            File folder = new File(dir, "v" + version);
            DataCube cube = cube();
            cube.setDataCubeVersion(DataCubeVersion.create(version));
            LocalDataCubePersister persister = LocalDataCubePersister.create(folder);
            persister.persist(cube);
            DataCube read = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
            assertEquals(version, read.getDataCubeVersion().getVersion());
            assertEquals(dump(cube), dump(read));
        }
    }

    @Test
    void annotationReadByNameKeepsThatColumnsOwnAttributes() {
        DataCube cube = cube();
        // Both columns use the same key with different values; reading only name must return
        // name's own value, not mass's.
        cube.getRowsInfo().getColumn("mass").setAttribute("unit", "Da");
        cube.getRowsInfo().getColumn("name").setAttribute("unit", "label");
        LocalDataCubePersister persister = LocalDataCubePersister.create(dir);
        persister.persist(cube);
        DataCube read = persister.read(DataCubeQuery.create().addRowAnnotationColumnNames(ImmutableSet.of("name")), false);
        assertEquals("label", read.getRowsInfo().getColumn("name").getAttributes().get("unit"));
    }
}
