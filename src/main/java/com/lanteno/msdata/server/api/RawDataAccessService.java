/*
 * Access to raw data held in cloud storage. It builds an MSGrid for a folder reference, returns a
 * whole spectrum of a given type when one is available, and downloads a remote object to a local
 * file, either at a chosen path or at one it picks and returns.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.image.MSGrid;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;

import java.io.File;
import java.io.IOException;

public interface RawDataAccessService {

    MSGrid obtainGridForRawFolder(CloudStorageItemReference folderId) throws IOException;

    MSSpectrum obtainWholeSpectrumIfAvailable(CloudStorageItemReference fileId, SpectrumType type);

    File fetchAndSaveRemoteFile(CloudStorageItemReference fileId);

    void fetchAndSaveRemoteFile(CloudStorageItemReference fileId, File destinationFile);

}
