/*
 * Downloads workflow input files from cloud storage into local folders through one shared
 * CloudStorageService. downloadRawFiles fetches each raw file into a given folder and returns the
 * items keyed by local absolute path. getTranslatedFiles creates one subfolder per raw-file name,
 * fills it with that item's ms2 folder, and returns the folders keyed by folder name. downloadFile
 * and downloadFolder wrap single transfers and report a success flag.
 */
package com.lanteno.tasks;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileDownloader {
    private static final CloudStorageService cloudStorageService = CloudStorageFactory.service();

    private FileDownloader() {
    }

    public static Map<String, MsFunctionFileItem> downloadRawFiles(List<MsFunctionFileItem> files, File rawFilesFolder) throws IOException {
        Map<String, MsFunctionFileItem> results = Maps.newHashMap();
        for (MsFunctionFileItem file : files) {
            // The substring keeps the last slash, so "dir/a.raw" gives "/a.raw", which File
            // resolves under rawFilesFolder as a.raw. A reference with no slash makes
            // substring(-1) throw StringIndexOutOfBoundsException.
            File localRawFile = new File(rawFilesFolder, file.rawFileReference.substring(file.rawFileReference.lastIndexOf("/"), file.rawFileReference.length()));
            // Files fetched earlier in the loop stay on disk when this throws.
            if (results.containsKey(localRawFile.getAbsolutePath())) {
                throw new IOException("Duplicate raw file name " + localRawFile.getAbsolutePath());
            }
            cloudStorageService.readFromCloud(CloudStorageItemReference.parseFileReference(file.rawFileReference), localRawFile);
            // Keyed by absolute local path; two references ending in the same file name are
            // rejected before download.
            results.put(localRawFile.getAbsolutePath(), file);
        }
        return results;
    }


    private static List<File> downloadAndAssignTranslatedFiles(File resultsFolder, List<MsFunctionFileItem> files)  {
        List<File> results = Lists.newLinkedList();
        for (MsFunctionFileItem file : files) {
            File localRawFileFolder = new File(resultsFolder, FilenameUtils.getName(file.rawFileReference));
            // mkdirs returns false when the folder already exists, so two items with the same raw
            // file name, or a leftover folder, make this throw.
            if (!localRawFileFolder.mkdirs()) {
                throw new RuntimeException("Can't create folder" + localRawFileFolder.getAbsolutePath());
            }
            CloudStorageItemReference cloudStorageItemReferenceMs2 = CloudStorageItemReference.parseFileReference(file.ms2Ref);
            // The ms2 folder is written into a subfolder named after the last segment of ms2Ref.
            cloudStorageService.readFolderFromCloud(
                    cloudStorageItemReferenceMs2.getBucket(),
                    cloudStorageItemReferenceMs2.getKey(),
                    new File(localRawFileFolder, FilenameUtils.getName(file.ms2Ref)));
            results.add(localRawFileFolder);
        }
        return results;
    }

    public static boolean downloadFile(CloudStorageItemReference reference, File outputFile) {
        // Success means the service returned a non-null result; exceptions from the service pass
        // through to the caller.
        return cloudStorageService.readFromCloud(reference, outputFile) != null;
    }

    public static boolean downloadFolder(CloudStorageItemReference reference, File outputDir) {
        // A null directory returns false without any download; an existing directory is reused.
        if (outputDir != null) {
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            return cloudStorageService.readFolderFromCloud(reference.getBucket(), reference.getKey(), outputDir) != null;
        }
        return false;
    }

    public static Map<String, File> getTranslatedFiles(List<MsFunctionFileItem> files, File maxQuantResults) {
        List<File> translatedFiles = downloadAndAssignTranslatedFiles(maxQuantResults, files);
        // uniqueIndex rejects duplicate keys, but duplicate names already fail at mkdirs. Copying
        // into a HashMap makes the returned map mutable.
        return Maps.newHashMap(Maps.uniqueIndex(translatedFiles, new Function<File, String>() {
            @Override
            public String apply(File input) {
                // The key is the folder's own name, which is the raw file name, for example a.raw.
                return FilenameUtils.getName(input.getAbsolutePath());
            }
        }));
    }
}
