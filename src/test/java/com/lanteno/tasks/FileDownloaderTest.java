/*
 * Uploads a raw file and a folder of spectra to a local S3 bucket, then checks that FileDownloader
 * copies them back to disk. It also checks that a MsFunctionFileItem comes back unchanged after
 * WorkflowWorkerOperations uploads it as JSON and downloads it again. LocalS3.start() must run
 * first, because it starts the server and creates the bucket that every upload here writes to.
 */
package com.lanteno.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.io.Files;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.WorkflowWorkerOperations;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.testhosts.LocalS3;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloaderTest {

    @TempDir
    File tmp;

    @Test
    void fileFolderAndJsonObjectRoundTrip() throws Exception {
        // Starts the in-memory S3 server once per JVM, creates the default bucket and returns that
        // bucket's name.
        String bucket = LocalS3.start();
        File raw = new File(tmp, "sample.raw");
        Files.write("raw bytes".getBytes(StandardCharsets.UTF_8), raw);
        CloudStorageItemReference rawRef = CloudStorageFactory.service().uploadToCloud(raw, bucket, "downloader/sample.raw");
        File ms2 = new File(tmp, "ms2");
        ms2.mkdirs();
        Files.write("spectra".getBytes(StandardCharsets.UTF_8), new File(ms2, "MetaData.bin"));
        // This reference is built by hand rather than taken from an upload result, so the folder's
        // contents are stored under the key prefix "downloader/sample.ms2".
        CloudStorageItemReference ms2Ref = new CloudStorageItemReference(bucket, "downloader/sample.ms2");
        CloudStorageFactory.service().uploadFolderContentsToCloud(ms2, ms2Ref);

        // The item refers to both uploads through their delimited-path text; the translated-folder
        // reference comes before the raw-file reference.
        MsFunctionFileItem item = new MsFunctionFileItem(7, "sample.raw", null, ms2Ref.asDelimitedPath(),
                rawRef.asDelimitedPath(), (byte) 2, null, true, 100, null);
        File rawFolder = new File(tmp, "raw");
        rawFolder.mkdirs();
        Map<String, MsFunctionFileItem> rawFiles = FileDownloader.downloadRawFiles(Collections.singletonList(item), rawFolder);
        // The result is keyed by the absolute path of each downloaded file under rawFolder, so one
        // item gives exactly one key.
        assertEquals(Collections.singleton(new File(rawFolder, "sample.raw").getAbsolutePath()), rawFiles.keySet());
        assertEquals("raw bytes", Files.asCharSource(new File(rawFolder, "sample.raw"), StandardCharsets.UTF_8).read());
        // The translated files are looked up by file name, and the map returns the folder that
        // holds them.
        File translated = FileDownloader.getTranslatedFiles(Collections.singletonList(item), new File(tmp, "results")).get("sample.raw");
        // The spectra folder appears inside the returned folder under the last part of its key, so
        // the file is read from sample.ms2/MetaData.bin.
        assertEquals("spectra", Files.asCharSource(new File(translated, "sample.ms2/MetaData.bin"), StandardCharsets.UTF_8).read());

        CloudStorageItemReference jsonRef = WorkflowWorkerOperations.convertToJsonAndUpload(tmp, item,
                new CloudStorageItemReference(bucket, "downloader"), "item");
        MsFunctionFileItem back = WorkflowWorkerOperations.downloadAndConvertToItem(tmp, jsonRef, MsFunctionFileItem.class);
        // The round-tripped item is compared with the original through its toString text.
        assertEquals(item.toString(), back.toString());
    }
}
