/*
 * Declares factory methods that return a DataCubePersister for a target folder, a zip file, or a
 * target file plus a database persistence configuration.
 */
package com.lanteno.analysis.datacube;

import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.impl.db.DatabasePersistenceConfiguration;

import java.io.File;

public interface DataCubeService {

    DataCubePersister createPersister(File targetFolder);

    DataCubePersister createZipPersister(File zipFile);

    DataCubePersister createDBPersister(File target, DatabasePersistenceConfiguration databasePersistenceConfiguration);

}
