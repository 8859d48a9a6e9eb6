/*
 * Tests the zip-file variant of the database-backed persister against the same tables, cube and
 * expected strings as DBLocalDataCubePersisterTest. This class cannot rely on that class's
 * @BeforeAll, so it calls createTables directly, which also resets the tables and rebuilds the
 * shared config.
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.ALL_COLUMNS;
import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.ALL_ROWS;
import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.entities;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubeQuery;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBZipDataCubePersisterTest {

    @Test
    void readFillsEntitiesOfAZippedCubeFromDatabase(@TempDir File dir) throws Exception {
        // Needed so config is non-null and the tables hold their seeded rows even when this class
        // runs alone.
        DBLocalDataCubePersisterTest.createTables();
        DBZipDataCubePersister persister = new DBZipDataCubePersister(new File(dir, "cube.zip"),
                DBLocalDataCubePersisterTest.config);
        // The whole cube goes into one zip file inside the temp folder.
        persister.persist(DBLocalDataCubePersisterTest.idsOnlyCube());

        DataCube all = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        assertEquals(ALL_ROWS, entities(all.getRowsInfo()));
        assertEquals(ALL_COLUMNS, entities(all.getColumnsInfo()));

        // Trimmed, the cube holds only the subset.
        DataCube subset = persister.read(DataCubeQuery.create().addRowIds(Sets.newTreeSet(Arrays.asList(2L, 3L)))
                .addRowAnnotationColumnNames(Sets.newHashSet("name", "created"))
                .addColumnAnnotationColumnNames(Sets.newHashSet("label", "acquired")), true);
        // Row ids 2 and 3 are positions 1 and 2 of ALL_ROWS, i.e. subList(1, 3), including feature
        // 2 with its null detail.
        assertEquals(ALL_ROWS.subList(1, 3), entities(subset.getRowsInfo()));
        // No column ids are given, so both samples remain and are filled with label and acquired.
        assertEquals(ALL_COLUMNS, entities(subset.getColumnsInfo()));
    }
}
