/*
 * Builds a DataCubeAnnotationHandler for each storage backend, local files, database or cloud
 * storage, each in a plain and a UTF-8 variant. Every call returns a new handler and keeps no
 * state of its own. Database handlers take the annotation entity class, and cloud handlers take
 * the storage service and the downloader they will read through.
 */
package com.lanteno.analysis.datacube.internal;

import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.impl.db.DBAnnotationHandler;
import com.lanteno.analysis.datacube.impl.db.DbUtf8AnnotationsHandler;
import com.lanteno.analysis.datacube.impl.lazyreader.CloudAnnotationHandler;
import com.lanteno.analysis.datacube.impl.lazyreader.CloudUtf8AnnotationHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultAnnotationHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultUtf8AnnotationHandler;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

public class DataCubeAnnotationsHandlerFactory {

    public static DataCubeAnnotationHandler createLocalDataCubeAnnotationsHandler() {
        return new DefaultAnnotationHandler();
    }

    public static DataCubeAnnotationHandler createUtf8LocalDataCubeAnnotationsHandler() {
        return new DefaultUtf8AnnotationHandler();
    }

    /**
     * The entity class is passed through unchanged to the database handler.
     */
    public static DataCubeAnnotationHandler createDbDataCubeAnnotationsHandler(Class<? extends AnnotationEntity> annotationClass) {
        return new DBAnnotationHandler(annotationClass);
    }

    public static DataCubeAnnotationHandler createUtf8DbDataCubeAnnotationsHandler(Class<? extends AnnotationEntity> annotationClass) {
        return new DbUtf8AnnotationsHandler(annotationClass);
    }
    
    /**
     * The same service and downloader instances are handed to the new handler.
     */
    public static DataCubeAnnotationHandler createCloudDataCubeAnnotationsHandler(CloudStorageService cloudStorageService, CloudDataCubeDownloader cloudDataCubeDownloader) {
        return new CloudAnnotationHandler(cloudStorageService, cloudDataCubeDownloader);
    }

    public static DataCubeAnnotationHandler createUtf8CloudDataCubeAnnotationsHandler(CloudStorageService cloudStorageService, CloudDataCubeDownloader cloudDataCubeDownloader) {
        return new CloudUtf8AnnotationHandler(cloudStorageService, cloudDataCubeDownloader);
    }
}
