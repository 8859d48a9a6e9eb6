package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.ALL_COLUMNS;
import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.ALL_ROWS;
import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.columns;
import static com.lanteno.analysis.datacube.impl.DBLocalDataCubePersisterTest.rows;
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
        DBLocalDataCubePersisterTest.createTables();
        DBZipDataCubePersister persister = new DBZipDataCubePersister(new File(dir, "cube.zip"),
                DBLocalDataCubePersisterTest.config);
        persister.persist(DBLocalDataCubePersisterTest.idsOnlyCube());

        DataCube all = persister.read(DataCubeQuery.create().readAllAnnotations(), false);
        assertEquals(ALL_ROWS, rows(all));
        assertEquals(ALL_COLUMNS, columns(all));

        DataCube subset = persister.read(DataCubeQuery.create().addRowIds(Sets.newTreeSet(Arrays.asList(2L)))
                .addRowAnnotationColumnNames(Sets.newHashSet("name", "created"))
                .addColumnAnnotationColumnNames(Sets.newHashSet("label", "acquired")), true);
        assertEquals(Arrays.asList(ALL_ROWS.get(1)), rows(subset));
        assertEquals(ALL_COLUMNS, columns(subset));
    }
}
