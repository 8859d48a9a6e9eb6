package com.lanteno.analysis.storage.cloud;

import com.google.common.base.Optional;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Generic interface to all cloud storage operations.
 *
 * @see CloudStorageFactory
 */
public interface CloudStorageService {

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     * Assumes that object to be read from cloud already exists.
     *
     * @param bucket
     * @param key
     * @return
     */
    File readFromCloud(String bucket, String key);

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     *
     * @param bucket
     * @param key
     * @param checkExistence
     * @return
     */
    File readFromCloud(String bucket, String key, boolean checkExistence);

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     *
     * @param reference
     * @return
     */
    File readFromCloud(CloudStorageItemReference reference);

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     *
     * @param reference
     * @param checkExistence
     * @return
     */
    File readFromCloud(CloudStorageItemReference reference, boolean checkExistence);

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param reference
     * @param targetFile
     * @return the resulting file.
     */
    File readFromCloud(CloudStorageItemReference reference, File targetFile);

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param reference
     * @param targetFile
     * @return the resulting file.
     */
    File readFromCloud(CloudStorageItemReference reference, File targetFile, boolean checkExistence);

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @param targetFile
     * @return the resulting file.
     */
    File readFromCloud(String bucket, String key, String targetFile);

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @param targetFile
     * @return the resulting file.
     */
    File readFromCloud(String bucket, String key, String targetFile, boolean checkExistence);


    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param reference
     * @return
     */
    byte[] readBytesFromCloud(CloudStorageItemReference reference);

    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param reference
     * @return
     */
    byte[] readBytesFromCloud(CloudStorageItemReference reference, boolean checkExistence);

    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param bucket
     * @param key
     * @return
     */
    byte[] readBytesFromCloud(String bucket, String key);

    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param bucket
     * @param key
     * @return
     */
    byte[] readBytesFromCloud(String bucket, String key, boolean checkExistence);

    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param reference
     * @param firstByteNumber
     * @param lastByteNumber
     * @return
     */
    byte[] readFromCloud(CloudStorageItemReference reference, long firstByteNumber, long lastByteNumber);

    /**
     * Reads the data as bytes from the cloud and does not perform any data saving on the local drive
     *
     * @param reference
     * @param firstByteNumber
     * @param lastByteNumber
     * @return
     */
    byte[] readFromCloud(CloudStorageItemReference reference, long firstByteNumber, long lastByteNumber, boolean checkExistence);

    /**
     * Reads the folder and writes it's contents to the local folder.
     *
     * @param bucket
     * @param prefix
     * @param localFolder
     * @return the resulting folder.
     */
    File readFolderFromCloud(String bucket, String prefix, File localFolder);

    /**
     * Reads the folder and writes it's contents to the local folder.
     *
     * @param bucket
     * @param prefix
     * @param localFolder
     * @return the resulting folder.
     */
    File readFolderFromCloud(String bucket, String prefix, File localFolder, int maxParallel);

    /**
     * Uploads the local file and stores it by the specified reference.
     *
     * @param file
     * @param bucket
     * @param keyName
     * @return the reference to the file uploaded.
     */
    CloudStorageItemReference uploadToCloud(File file, String bucket, String keyName);

    /**
     * Uploads the local folder to the url specified.
     *
     * @param folder
     * @param target
     * @return the reference to the folder uploaded.
     */
    CloudStorageItemReference uploadFolderToCloud(File folder, CloudStorageItemReference target);
    /**
     * Unlike uploadFolderToCloud, this uploads what is inside the folder rather than the folder
     * itself under the target.
     */
    CloudStorageItemReference uploadFolderContentsToCloud(File folder, CloudStorageItemReference target);

    /**
     * Lists the content of the specified cloud storage. This is useful to see what sub-directories does the following
     * has. Keep in mind, that keys are not user-friendly locations. For example "abc/xyz" is just a key name and has a
     * string form.
     *
     * @param bucket
     * @param keyPrefix
     * @param lastModifiedBefore
     * @return
     */
    List<CloudStorageItemReference> list(String bucket, String keyPrefix, Optional<Date> lastModifiedBefore);


    /**
     * Deletes the specified resource from cloud storage
     *
     * @param item
     */
    void deleteFromCloud(CloudStorageItemReference item);

    /**
     * Checks whether the specified resource exists at the cloud storage
     *
     * @param item
     * @return
     */
    boolean existsAtCloud(CloudStorageItemReference item);

    /**
     * Copies object (without saving it's contents locally) to another folder in the cloud optionally changing name
     * @param itemToCopy
     * @param target
     */
    void copy(CloudStorageItemReference itemToCopy, CloudStorageItemReference target);

    /**
     * Reads the file content length from the cloud without accessing it's data
     *
     * @param reference
     * @return
     */
    long readContentLength(CloudStorageItemReference reference);
}
