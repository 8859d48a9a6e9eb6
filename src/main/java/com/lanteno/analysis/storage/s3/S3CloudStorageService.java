package com.lanteno.analysis.storage.s3;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.io.api.S3ObjectReference;
import com.lanteno.common.io.impl.S3FileOperationHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * S3 basic implementation of the cloud storage.
 */
public class S3CloudStorageService implements CloudStorageService {

    /**
     * One handler shared by every instance of this service and by any other code reading the
     * public constant.
     */
    public static final S3FileOperationHandler S3_HANDLER = new S3FileOperationHandler();
    /**
     * Every overload without a checkExistence argument delegates with this value, so by default
     * reads verify the object exists first.
     */
    public static final boolean CHECK_EXISTENCE_DEFAULT = true;

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(String bucket, String key) {
        return readFromCloud(bucket, key, CHECK_EXISTENCE_DEFAULT);
    }

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(String bucket, String key, boolean checkExistence) {
        return S3_HANDLER.readFileFromS3(bucket, key, checkExistence);
    }

    @Override
    public byte[] readBytesFromCloud(CloudStorageItemReference reference) {
        return readBytesFromCloud(reference, CHECK_EXISTENCE_DEFAULT);
    }

    @Override
    public byte[] readBytesFromCloud(CloudStorageItemReference reference, boolean checkExistence) {
        return readBytesFromCloud(reference.getBucket(), reference.getKey(), checkExistence);
    }

    @Override
    public byte[] readBytesFromCloud(String bucket, String key) {
        return readBytesFromCloud(bucket, key, CHECK_EXISTENCE_DEFAULT);
    }

    @Override
    public byte[] readBytesFromCloud(String bucket, String key, boolean checkExistence) {
        // Byte reads go through the HTTP path of the handler, unlike the file reads which use
        // readFileFromS3.
        return S3_HANDLER.readBytesFromS3ViaHttp(bucket, key, checkExistence);
    }

    @Override
    public byte[] readFromCloud(CloudStorageItemReference reference, long firstByteNumber, long lastByteNumber) {
        return readFromCloud(reference, firstByteNumber, lastByteNumber, CHECK_EXISTENCE_DEFAULT);
    }

    @Override
    public byte[] readFromCloud(CloudStorageItemReference reference, long firstByteNumber, long lastByteNumber, boolean checkExistence) {
        final S3ObjectReference s3Ref = new S3ObjectReference(reference.getBucket(), reference.getKey());
        // The byte range is passed through unchanged; whether the last number is inclusive is
        // decided by the handler.
        return S3_HANDLER.readRange(s3Ref, firstByteNumber, lastByteNumber, checkExistence);
    }

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     *
     * @param reference
     * @return
     */
    @Override
    public File readFromCloud(CloudStorageItemReference reference) {
        return readFromCloud(reference, CHECK_EXISTENCE_DEFAULT);
    }

    /**
     * Reads the data to the temp file and return it's reference.
     * In case if S3 implementation is used - the link for S3 will be used instead of the temp file.
     *
     * @param reference
     * @return
     */
    @Override
    public File readFromCloud(CloudStorageItemReference reference, boolean checkExistence) {
        // Reference overloads only unpack bucket and key, so they behave the same as the
        // bucket/key overloads.
        return readFromCloud(reference.getBucket(), reference.getKey(), checkExistence);
    }

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param reference
     * @param targetFile
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(CloudStorageItemReference reference, File targetFile) {
        return readFromCloud(reference, targetFile, CHECK_EXISTENCE_DEFAULT);
    }

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param reference
     * @param targetFile
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(CloudStorageItemReference reference, File targetFile, boolean checkExistence) {
        return S3_HANDLER.readFileFromS3(reference.getBucket(), reference.getKey(), targetFile, checkExistence);
    }

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @param targetFilename
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(String bucket, String key, String targetFilename) {
        return readFromCloud(bucket, key, targetFilename, CHECK_EXISTENCE_DEFAULT);
    }

    /**
     * Reads the data from the cloud and writes it to the local file.
     *
     * @param bucket
     * @param key
     * @param targetFilename
     * @return the resulting file.
     */
    @Override
    public File readFromCloud(String bucket, String key, String targetFilename, boolean checkExistence) {
        return S3_HANDLER.readFileFromS3(bucket, key, targetFilename, checkExistence);
    }

    /**
     * Reads the folder and writes it's contents to the local folder.
     *
     * @param bucket
     * @param prefix
     * @param targetFolder
     * @return the resulting folder.
     */
    @Override
    public File readFolderFromCloud(String bucket, String prefix, File targetFolder) {
        // Defaults to one download at a time.
        return readFolderFromCloud(bucket, prefix, targetFolder, 1);
    }

    /**
     * Reads the folder and writes it's contents to the local folder.
     *
     * @param bucket
     * @param prefix
     * @param targetFolder
     * @return the resulting folder.
     */
    @Override
    public File readFolderFromCloud(String bucket, String prefix, File targetFolder, int maxParallel) {
        return S3_HANDLER.readFolderFromS3(bucket, prefix, targetFolder, maxParallel);
    }

    /**
     * Uploads local file.
     *
     * @param file
     * @param bucket
     * @param keyName
     * @return
     */
    @Override
    public CloudStorageItemReference uploadToCloud(File file, String bucket, String keyName) {
        final S3ObjectReference ref = S3_HANDLER.uploadFile(bucket, keyName, file);
        // Builds the result from the handler's returned reference, so it reflects the bucket and
        // key the handler actually used rather than the arguments.
        return new CloudStorageItemReference(ref.getBucket(), ref.getKey());
    }

    /**
     * Uploads the local folder to the url specified.
     *
     * @param folder
     * @param targetUrl
     * @return
     */
    @Override
    public CloudStorageItemReference uploadFolderToCloud(File folder, CloudStorageItemReference targetUrl) {
        final S3ObjectReference rawReference = S3_HANDLER.uploadDirectory(folder, new S3ObjectReference(targetUrl.getBucket(), targetUrl.getKey()));
        return new CloudStorageItemReference(rawReference.getBucket(), rawReference.getKey());
    }

    /**
     * Uploads the local folder to the url specified.
     *
     * @param folder
     * @param targetUrl
     * @return
     */
    @Override
    public CloudStorageItemReference uploadFolderContentsToCloud(File folder, CloudStorageItemReference targetUrl) {
        final S3ObjectReference rawReference = S3_HANDLER.uploadDirectoryContents(folder, new S3ObjectReference(targetUrl.getBucket(), targetUrl.getKey()));
        return new CloudStorageItemReference(rawReference.getBucket(), rawReference.getKey());
    }

    @Override
    public List<CloudStorageItemReference> list(String bucket, String keyPrefix, Optional<Date> lastModifiedBefore) {
        final List<S3ObjectReference> s3ObjectReferences = S3_HANDLER.listItems(bucket, keyPrefix, lastModifiedBefore);

        // Lists.transform returns a lazy view; copying it into an ArrayList applies the conversion
        // once and detaches the result from the source list.
        return Lists.newArrayList(Lists.transform(s3ObjectReferences, new Function<S3ObjectReference, CloudStorageItemReference>() {
            @Override
            public CloudStorageItemReference apply(S3ObjectReference rawReference) {
                return new CloudStorageItemReference(rawReference.getBucket(), rawReference.getKey());
            }
        }));
    }

    @Override
    public void deleteFromCloud(CloudStorageItemReference item) {
        S3_HANDLER.delete(new S3ObjectReference(item.getBucket(), item.getKey()));
    }

    @Override
    public boolean existsAtCloud(CloudStorageItemReference item) {
        return S3_HANDLER.exists(new S3ObjectReference(item.getBucket(), item.getKey()));
    }

    @Override
    public void copy(CloudStorageItemReference itemToCopy, CloudStorageItemReference target) {
        S3_HANDLER.copy(new S3ObjectReference(itemToCopy.getBucket(), itemToCopy.getKey()), new S3ObjectReference(target.getBucket(), target.getKey()));
    }

    @Override
    public long readContentLength(CloudStorageItemReference reference) {
        // Only metadata is read; the object's content is not downloaded.
        return S3_HANDLER.getFileSize(reference.getBucket(), reference.getKey());
    }
}
