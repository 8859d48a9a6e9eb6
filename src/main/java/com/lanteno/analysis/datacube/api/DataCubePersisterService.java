/*
 * Static factory that picks a DataCubePersister implementation from a DataCubeReference's storage
 * type and reference type, alongside direct creators for local folder, zip, database and cloud
 * persisters. For local storage the reference string is used as a file path. It becomes a folder
 * or zip persister depending on the reference type. Cloud references must be of folder type, and
 * their persister gets its storage service from CloudStorageFactory.
 */
package com.lanteno.analysis.datacube.api;

import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.CloudDataCubePersister;
import com.lanteno.analysis.datacube.impl.DBLocalDataCubePersister;
import com.lanteno.analysis.datacube.impl.LocalDataCubePersister;
import com.lanteno.analysis.datacube.impl.ZipDataCubePersister;
import com.lanteno.analysis.datacube.impl.db.DatabasePersistenceConfiguration;
import com.lanteno.analysis.storage.FileReference;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;

import java.io.File;

import org.apache.commons.lang3.NotImplementedException;

public class DataCubePersisterService {

    public static DataCubePersister createFromReference(DataCubeReference reference) {
        FileReference.StorageType storage = reference.getStorageType();
        // A local reference whose type is neither FOLDER nor ZIP drops out of this branch to the
        // NotImplementedException at the end. So does any storage type other than LOCAL and CLOUD,
        // including null.
        if (storage == FileReference.StorageType.LOCAL) {
            File file = new File(reference.getReference());

            if (reference.getReferenceType() == DataCubeReference.ReferenceType.FOLDER) {
                return createLocalPersister(file);
            } else if (reference.getReferenceType() == DataCubeReference.ReferenceType.ZIP) {
                return createZipPersister(file);
            }
        } else if (storage == FileReference.StorageType.CLOUD) {
            if (reference.getReferenceType() == DataCubeReference.ReferenceType.FOLDER) {
                return createCloudPersister(reference);
            } else {
                // A cloud reference of any type other than FOLDER is rejected here with
                // DataCubeException, not with NotImplementedException.
                throw new DataCubeException("Can't create cloud persister for "
                        + reference + ". Only FOLDER type datacubes supported for cloud.");
            }
        }

        throw new NotImplementedException("Not implemented: " + reference);
    }

    public static DataCubePersister createLocalPersister(File targetFolder) {
        return LocalDataCubePersister.create(targetFolder);
    }

    public static DataCubePersister createZipPersister(File zipFile) {
        return ZipDataCubePersister.create(zipFile);
    }

    public static DataCubePersister createDBPersister(File target,
                                                      DatabasePersistenceConfiguration databasePersistenceConfiguration) {
        return new DBLocalDataCubePersister(target, databasePersistenceConfiguration);
    }

    public static DataCubePersister createCloudPersister(DataCubeReference ref) {
        return new CloudDataCubePersister(ref, CloudStorageFactory.service());
    }
}
