/*
 * Reads zipped data cubes as its base class does, but the folder passed to createDataCubePersister
 * is read by a DBLocalDataCubePersister that shares this persister's database configuration, so
 * annotations are loaded from the database.
 */
package com.lanteno.analysis.datacube.impl;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.impl.db.DatabasePersistenceConfiguration;

import java.io.File;

import org.apache.commons.lang3.NotImplementedException;

public class DBZipDataCubePersister extends ZipDataCubePersister {

    private final DatabasePersistenceConfiguration databasePersistenceConfiguration;

    public DBZipDataCubePersister(File target,
            DatabasePersistenceConfiguration databasePersistenceConfiguration) {
        super(target);
        this.databasePersistenceConfiguration = databasePersistenceConfiguration;
    }

    @Override
    protected DataCubePersister createDataCubePersister(File folder) {
        return new DBLocalDataCubePersister(folder, databasePersistenceConfiguration);
    }

    /**
     * Not supported here; always throws NotImplementedException, as the local database persister
     * does.
     */
    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {

        throw new NotImplementedException("readWithOverhead method not implemented.");
    }
}
