/*
 * Maps a cube's format version number to matching readers and writers. Two threshold checks decide
 * every choice: one sets the text encoding of the header and the annotations, and the other sets
 * whether sheets are split into separate chunk series. The local, database and cloud variants use
 * the same thresholds, so for one version they agree on layout and charset. Each call returns a
 * new handler; the class keeps no state and cannot be instantiated.
 */
package com.lanteno.analysis.datacube.internal;

import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.internal.impl.ChunkedFilePerMatrixDataHandler;
import com.lanteno.analysis.datacube.internal.impl.ChunkedMatrixDataHandler;
import com.lanteno.analysis.datacube.internal.impl.CloudChunkedFilePerMatrixDataHandler;
import com.lanteno.analysis.datacube.internal.impl.CloudChunkedMatrixDataHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultMetaDataHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultUtf8MetaDataHandler;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

import java.io.File;

/**
 * Picks the handlers that match the format of a data cube version:
 * <ul>
 * <li>0 (no version file): all sheets in one series of chunk files, strings in the platform charset;</li>
 * <li>1: one series of chunk files per sheet;</li>
 * <li>2 and later: one series of chunk files per sheet, strings in UTF-8.</li>
 * </ul>
 */
public class DataCubeVersionService {

    /**
     * The lowest version whose sheets each have their own chunk files; versions are compared with
     * >=, so every later version keeps this layout.
     */
    private static final long FILE_PER_MATRIX_VERSION = 1;
    /**
     * The lowest version that writes strings as UTF-8; version 1 passes the file-per-matrix check
     * but fails this one.
     */
    private static final long UTF8_VERSION = 2;

    private DataCubeVersionService() {
    }

    /**
     * For example, version 1 gives 1 >= 2, which is false, so the header and annotations of a
     * version 1 cube use the platform-charset handlers.
     */
    private static boolean isUtf8(DataCubeVersion version) {
        return version.getVersion() >= UTF8_VERSION;
    }

    private static boolean isFilePerMatrix(DataCubeVersion version) {
        return version.getVersion() >= FILE_PER_MATRIX_VERSION;
    }

    /**
     * The header encoding depends only on the UTF-8 threshold and never on the sheet layout.
     */
    public static DataCubeMetaDataHandler getDataCubeMetaDataHandler(DataCubeVersion version) {
        return isUtf8(version) ? new DefaultUtf8MetaDataHandler() : new DefaultMetaDataHandler();
    }

    /**
     * The chunk folder and chunk size go unchanged to whichever layout is chosen; version 0 gets
     * the single-series handler, and version 1 and up get the per-sheet handler.
     */
    public static DataCubeMatrixHandler getDataCubeMatrixHandler(DataCubeVersion version, File chunksFolder, int chunkSize) {
        return isFilePerMatrix(version) ? new ChunkedFilePerMatrixDataHandler(chunksFolder, chunkSize)
                : new ChunkedMatrixDataHandler(chunksFolder, chunkSize);
    }

    public static DataCubeAnnotationHandler getDataCubeAnnotationsHandler(DataCubeVersion version) {
        return isUtf8(version) ? DataCubeAnnotationsHandlerFactory.createUtf8LocalDataCubeAnnotationsHandler()
                : DataCubeAnnotationsHandlerFactory.createLocalDataCubeAnnotationsHandler();
    }

    /**
     * Uses the same charset rule as the local annotations handler and passes the annotation entity
     * class to the factory for the database-backed variant.
     */
    public static DataCubeAnnotationHandler getDbDataCubeAnnotationsHandler(DataCubeVersion version,
                                                                            Class<? extends AnnotationEntity> annotationClass) {
        return isUtf8(version) ? DataCubeAnnotationsHandlerFactory.createUtf8DbDataCubeAnnotationsHandler(annotationClass)
                : DataCubeAnnotationsHandlerFactory.createDbDataCubeAnnotationsHandler(annotationClass);
    }

    /**
     * Picks the cloud layout by the same threshold as the local matrix handler and passes on the
     * downloader, the cube's cloud location and the chunk size.
     */
    public static DataCubeMatrixHandler getCloudDataCubeMatrixHandler(DataCubeVersion version,
                                                                      CloudDataCubeDownloader cloudDataCubeDownloader,
                                                                      int chunkSize, CloudStorageItemReference cloudDatacubePath) {
        return isFilePerMatrix(version)
                ? new CloudChunkedFilePerMatrixDataHandler(cloudDataCubeDownloader, cloudDatacubePath, chunkSize)
                : new CloudChunkedMatrixDataHandler(cloudDataCubeDownloader, cloudDatacubePath, chunkSize);
    }

    public static DataCubeAnnotationHandler getCloudDataCubeAnnotationsHandler(DataCubeVersion version,
                                                                               CloudStorageService cloudStorageService,
                                                                               CloudDataCubeDownloader cloudDataCubeDownloader) {
        return isUtf8(version)
                ? DataCubeAnnotationsHandlerFactory.createUtf8CloudDataCubeAnnotationsHandler(cloudStorageService, cloudDataCubeDownloader)
                : DataCubeAnnotationsHandlerFactory.createCloudDataCubeAnnotationsHandler(cloudStorageService, cloudDataCubeDownloader);
    }
}
