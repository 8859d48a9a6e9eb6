package com.lanteno.common.io.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.ObjectMetadataProvider;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.lanteno.analysis.storage.cloud.FileNotSavedException;
import com.lanteno.common.io.FileOperations;
import com.lanteno.common.io.api.FileOperationHandler;
import com.lanteno.common.io.api.S3ObjectReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * This class is an implementation of {@link FileOperationHandler} to support files on Amazon S3.<br/>
 * Each instance of this class reads its Amazon S3 credentials and client configuration from the S3 properties.<br/>
 */
public class S3FileOperationHandler implements FileOperationHandler {

    private static final Logger LOG = Logger.getLogger(S3FileOperationHandler.class);

    private static final String URL_REGEX = "^(http:\\/\\/)??([^:\\/\\s]+)(\\.s3.amazonaws.com)(\\/.+)$";
    /**
     * Header name sent on single-file and directory uploads to set the object's canned ACL.
     */
    private static final String FILE_PERMISSION_HEADER_KEY = "x-amz-acl";
    /**
     * Canned ACL value that gives the bucket owner read access to the uploaded object.
     */
    private static final String BUCKET_OWNER_CAN_READ = "bucket-owner-read";
    /**
     * Separator placed between the bucket name and "s3.amazonaws.com" when listItems and
     * getFinalURL build URLs.
     */
    public static final String DOT = ".";
    /**
     * Passed as the attempt count to every RetriableProcess call in this class.
     */
    public static final int MAX_RETRY_ATTEMPTS = 10;
    /**
     * Passed as the maximum keys per request in exists and readFolderFromS3; both still page
     * through results by the listing's truncated flag.
     */
    public static final int MAX_KEYS = 500000;

    /**
     * Multiplied by 1000 in setupRequestConfig, so connect and socket timeouts are each 2000 ms.
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 2;
    /**
     * Pause after each failed attempt. With 10 attempts, a step that always fails spends about 10
     * × 200 = 2000 ms sleeping before it gives up.
     */
    public static final int SLEEP_TIME_BETWEEN_ATTEMPTS_MS = 200;

    /**
     * Built once in the constructor from one S3 client and shared by uploadFile, uploadDirectory
     * and uploadDirectoryContents.
     */
    private TransferManager transferManager;

    /**
     * Used with secretKey only when useRoles is false, both for clients and for
     * getCredentialsProvider.
     */
    private final String accessKey;
    private final String secretKey;
    /**
     * Bucket used by the overloads that take only a key or a prefix.
     */
    private final String defaultBucket;

    /**
     * When true, uploads ask for AES-256 server-side encryption.
     */
    private final boolean encryption;
    /**
     * When true, credentials come from the instance profile and the access and secret keys are
     * ignored.
     */
    private final boolean useRoles;

    /**
     * Holds the protocol and proxy settings. Each client from getS3Client shares this object.
     */
    private final ClientConfiguration clientConfiguration;

    public S3FileOperationHandler() {
        this.accessKey = S3PropertiesReader.getProp("amazon.accessKey");
        this.secretKey = S3PropertiesReader.getProp("amazon.secretKey");

        final String useRolesProperty = S3PropertiesReader.getProp("amazon.iam.useRoles");
        // Only the exact string "true" enables roles. Null, empty, "TRUE" or any other value
        // leaves useRoles false.
        this.useRoles = (useRolesProperty != null && !useRolesProperty.isEmpty() && useRolesProperty.contentEquals("true"));

        this.defaultBucket = S3PropertiesReader.getProp("amazon.default-bucket");

        String protocol = S3PropertiesReader.getProp("amazon.protocol");
        String encryptionProp = S3PropertiesReader.getProp("amazon.serverside.encryption");
        // The same rule applies here: encryption is on only for the exact value "true".
        encryption = encryptionProp != null && encryptionProp.equals("true");

        String proxyHost = S3PropertiesReader.getProp("amazon.proxy.host");
        String proxyPort = S3PropertiesReader.getProp("amazon.proxy.port");
        String proxyUser = S3PropertiesReader.getProp("amazon.proxy.username");
        String proxyPassword = S3PropertiesReader.getProp("amazon.proxy.password");

        clientConfiguration = new ClientConfiguration();

        // Any value other than exactly "https" falls back to plain HTTP, including a missing
        // property.
        if (protocol != null && protocol.equals("https")) {
            clientConfiguration.setProtocol(Protocol.HTTPS);
        } else {
            clientConfiguration.setProtocol(Protocol.HTTP);
        }

        if (proxyHost != null && !proxyHost.isEmpty()) {
            clientConfiguration.setProxyHost(proxyHost);
            // This runs only when a proxy host is set. A missing or non-numeric port then makes
            // Integer.valueOf throw NumberFormatException, and construction fails.
            clientConfiguration.setProxyPort(Integer.valueOf(proxyPort));

            // Proxy credentials are applied only when a user name is present. The password is
            // passed as read, even if it is null.
            if (proxyUser != null && !proxyUser.isEmpty()) {
                clientConfiguration.setProxyUsername(proxyUser);
                clientConfiguration.setProxyPassword(proxyPassword);
            }
        }

        // Must run last, because getS3Client reads clientConfiguration, which the preceding lines
        // finish setting up.
        this.transferManager = new TransferManager(getS3Client());
    }

    /**
     * Creates a new client on each call. Credentials come from the instance profile when useRoles
     * is set, and from the configured key pair otherwise. An endpoint property overrides the
     * default S3 endpoint.
     */
    public AmazonS3Client getS3Client() {
        AmazonS3Client client;
        if (this.useRoles) {
            client = new AmazonS3Client(new InstanceProfileCredentialsProvider(), clientConfiguration);
        } else {
            AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            client = new AmazonS3Client(credentials, clientConfiguration);
        }
        String endpoint = S3PropertiesReader.getProp(S3PropertiesReader.ENDPOINT);
        if (endpoint != null && !endpoint.isEmpty()) {
            client.setEndpoint(endpoint);
            // With a custom endpoint, path-style access puts the bucket in the URL path rather
            // than in the host name.
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    public TransferManager getTransferManager() {
        return this.transferManager;
    }

    /**
     * Matches the credential choice in getS3Client. The anonymous provider builds a new
     * BasicAWSCredentials from the stored keys on each call.
     */
    public AWSCredentialsProvider getCredentialsProvider() {
        if (this.useRoles) {
            return new InstanceProfileCredentialsProvider();
        } else {
            return new AWSCredentialsProvider() {
                @Override
                public AWSCredentials getCredentials() {
                    return new BasicAWSCredentials(accessKey, secretKey);
                }

                // Nothing to refresh, because the key pair is fixed for the life of this handler.
                @Override
                public void refresh() {
                }
            };
        }
    }

    /**
     * Get a value indicating if this {@code FileOperationHandler} is able to
     * serve file(s) locating in the specified URI
     *
     * @return {@code true} - is applicable, {@code false} - is not
     */
    @Override
    public boolean accept(String uri) {
        // Null is rejected before the regex runs, because Pattern.matcher would throw on a null
        // input.
        return uri != null && parseS3Parameters(uri) != null;
    }


    /**
     * Returns null when the URI does not match URL_REGEX, so callers that dereference the result
     * need a matching URI.
     */
    public static S3ObjectReference parseS3Parameters(String uri) {
        Pattern pattern = Pattern.compile(URL_REGEX);
        final Matcher matcher = pattern.matcher(uri);
        if (matcher.find()) {
            String bucket = matcher.group(2);
            // Group 4 always begins with "/", because the regex requires it before the path.
            final StringBuilder rawRemotePath = new StringBuilder(matcher.group(4));
            //We should remove leading slash, otherwise will be read root bucket folder
            if ('/' == rawRemotePath.charAt(0)) {
                // For example, "/run/1.txt" becomes the key "run/1.txt".
                rawRemotePath.deleteCharAt(0);
            }

            final String remotePath = rawRemotePath.toString();
            return new S3ObjectReference(bucket, remotePath);
        }

        // A null here makes accept return false.
        return null;
    }


    @Override
    public File readFile(String uri) {
        // Assumes accept(uri) holds. For a non-matching URI the reference is null, and the next
        // line throws NullPointerException.
        final S3ObjectReference s3Parameters = S3FileOperationHandler.parseS3Parameters(uri);

        final String bucket = s3Parameters.getBucket();
        final String remotePath = s3Parameters.getKey();

        // Uses the defaults of the two-argument overload: a fresh temp file and an existence check
        // before downloading.
        return readFileFromS3(bucket, remotePath);
    }

    /**
     * Reads file from S3 and stores its content in temp file in file system <br/>
     * Throws exception if object does not exists
     *
     * @param bucket       - amazon bucket
     * @param remotePath   - path of source object in S3
     * @return temp file with content
     */
    public File readFileFromS3(String bucket, String remotePath) {
        return readFileFromS3(bucket, remotePath, true);
    }

    public File readFileFromS3(String bucket, String remotePath, boolean checkExistence) {
        // An empty target name is passed through to FileOperations.createTempFile, which picks the
        // temp file.
        return readFileFromS3(bucket, remotePath, "", checkExistence);
    }

    public File readFileFromS3(String bucket, String remotePath, String targetFilename) {
        return readFileFromS3(bucket, remotePath, targetFilename, true);
    }

    public File readFileFromS3(String bucket, String remotePath, String targetFilename, boolean checkExistence) {
        // The temp file is created before any S3 call, so it exists even if the download later
        // fails.
        final File tempFile = FileOperations.createTempFile(targetFilename);
        return readFileFromS3(bucket, remotePath, tempFile, checkExistence);
    }

    /**
     * Reads file from S3 and stores its content in a temp file<br/>
     * Throws exception if object does not exists<br/>
     * The default bucket is read from the S3 properties
     *
     * @param remotePath - path of source object in S3
     * @return temp file with content
     */
    public File readFileFromS3(String remotePath) {
        return readFileFromS3(defaultBucket, remotePath);
    }

    /**
     * Reads file from S3 and stores its content in specified file in file system <br/>
     * Throws exception if object does not exists
     *
     * @param bucket       - amazon bucket
     * @param remotePath   - path of source object in S3
     * @param targetFile    - file to save content to
     * @return file with content
     */
    public File readFileFromS3(String bucket, String remotePath, File targetFile) {
        return readFileFromS3(bucket, remotePath, targetFile, true);
    }

    /**
     * Other readFileFromS3 overloads end here, and so do the per-file jobs of readFolderFromS3.
     * The existence check runs once up front. After that each attempt downloads the whole object
     * into targetFile over a presigned URL.
     */
    public File readFileFromS3(final String bucket, final String remotePath, final File targetFile, final boolean checkExistence) {

        if (checkExistence) {
            // Throws RuntimeException "File not found at S3" before any retries when no key with
            // this prefix is listed.
            checkObjectExistsOnS3(bucket, remotePath);
        }

        LOG.debug(" - Reading file from bucket: " + bucket + ". Remote Path: " + remotePath + ". Target file: " + targetFile.getAbsolutePath());

        RetriableProcess<File> retriableProcess = new RetriableProcess<File>() {
            @Override
            public File doJob() throws Exception {
                try {
                    // readFileFromS3ViaHttp runs its own retry loop of up to 10 HTTP attempts. One
                    // failing read can therefore make up to 10 × 10 = 100 requests before it gives
                    // up.
                    return readFileFromS3ViaHttp(bucket, remotePath, targetFile, checkExistence);
                } catch (Exception e) {
                    //Remove the partially written file before the next attempt
                    try {
                        // Deletion errors are ignored, so a file that cannot be removed does not
                        // hide the real download error thrown below.
                        FileUtils.forceDelete(targetFile);
                    } catch (IOException e1) { /*ignored*/ }

                    throw new RuntimeException(e);
                }
            }
        };

        // After the last failed attempt, the caller gets a RuntimeException with this message. It
        // wraps a RetryLimitExceeded whose cause is the last attempt's error.
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS,
                "Cannot read the file from bucket: '" + bucket + "'; remote path: '" + remotePath);
    }

    /**
     * Upload file to S3 overriding existing object if present <br/>
     *
     * @param bucket   - amazon bucket
     * @param remotePath  - path of target object in S3
     * @param file       - file for upload
     * @return Resulted location of uploaded file
     */
    public S3ObjectReference uploadFile(String bucket, String remotePath, File file) {
        // Uploads in a single PutObjectRequest through the TransferManager. The metadata is built
        // once, outside the retry loop.
        LOG.info("Uploading " + file.getAbsolutePath() + " to S3. Bucket = " + bucket + "; remote path = " + remotePath);
        final TransferManager transferManager = getTransferManager();

        ObjectMetadata metadata = new ObjectMetadata();
        // Content length comes from the local file when this method is called, so each attempt
        // sends a stream of the length measured here.
        metadata.setContentLength(file.length());
        metadata.setHeader(FILE_PERMISSION_HEADER_KEY, BUCKET_OWNER_CAN_READ);

        if (encryption) {
            metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }

        RetriableProcess<S3ObjectReference> retriableProcess = new RetriableProcess<S3ObjectReference>() {
            @Override
            public S3ObjectReference doJob() throws Exception {
                try {
                    // Each attempt opens a new stream at the start of the file, so a retry resends
                    // the file from its first byte.
                    final InputStream inputStream = Files.asByteSource(file).openStream();
                    Upload upload = transferManager.upload(new PutObjectRequest(bucket, remotePath, inputStream, metadata));

                    // Blocks until the transfer ends. A failed transfer throws here, and the retry
                    // loop catches it.
                    upload.waitForCompletion();
                } catch (InterruptedException | IOException e) {
                    // Checked exceptions are wrapped so doJob's failure reaches the retry loop as
                    // one RuntimeException type.
                    throw new RuntimeException(e);
                }

                // The returned reference is the requested bucket and key; nothing from the upload
                // result is used.
                S3ObjectReference ref = new S3ObjectReference(bucket, remotePath);
                LOG.info("Upload complete. Destination is " + ref);

                return ref;
            }
        };

        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error upload file to " + bucket + "|" + remotePath);
    }

    /**
     * Deletes all objects with the given key prefix from the default bucket
     *
     * @param key - relative path of object
     */
    public void delete(String key) {
        // Uses the default bucket, and the same root-level guard applies.
        delete(new S3ObjectReference(defaultBucket, key));
    }

    /**
     * Deletes all objects with the given key prefix from Amazon S3
     *
     * @param objectToDelete - reference of the object
     */
    public void delete(final S3ObjectReference objectToDelete) {
        // Deletes every object whose key starts with the given key, batch by batch. It lists,
        // deletes what was listed, and lists again until a listing comes back empty.
        final String objectToDeleteKey = objectToDelete.getKey();
        // Guards against wiping top-level prefixes. "a/b" splits into 2 parts and passes. "a" and
        // "a/" both split into 1 part, and null or "" fail the first test, so all of these throw.
        if (Strings.isNullOrEmpty(objectToDeleteKey) || objectToDeleteKey.split("/").length < 2) {
            throw new IllegalArgumentException("It is not allowed to delete resource in root directory, key: " + objectToDeleteKey);
        }

        RetriableProcess<Object> retriableProcess = new RetriableProcess<Object>() {
            @Override
            public Object doJob() throws Exception {
                // The client is created inside doJob, so each retry uses a new client.
                final AmazonS3Client amazonS3Client = getS3Client();

                final DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(objectToDelete.getBucket());
                // Lists by prefix, so "runs/7" also matches "runs/70/x". Each call returns one
                // page of keys.
                ObjectListing listing = amazonS3Client.listObjects(objectToDelete.getBucket(), objectToDeleteKey);
                // Ends when a listing with no keys is returned. Objects added under the prefix
                // while the loop runs are deleted as well.
                while (listing.getObjectSummaries().size() != 0) {
                    List<S3ObjectSummary> allObjects = listing.getObjectSummaries();

                    List<DeleteObjectsRequest.KeyVersion> keysToDelete = new LinkedList<>();
                    for (S3ObjectSummary objectSummary : allObjects) {
                        // The listing is already restricted to this prefix, so the startsWith test
                        // keeps the same keys.
                        if (objectSummary.getKey().startsWith(objectToDeleteKey)) {
                            keysToDelete.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
                        }
                    }
                    deleteObjectsRequest.setKeys(keysToDelete);
                    // Deletes the current page in one multi-object request. The same request
                    // object is reused with its key list replaced on each pass.
                    amazonS3Client.deleteObjects(deleteObjectsRequest);

                    listing = amazonS3Client.listObjects(objectToDelete.getBucket(), objectToDeleteKey);
                }
                return null;
            }
        };

        // Any failure restarts the whole list-and-delete loop. Objects deleted by earlier attempts
        // are already gone, so the loop continues with what remains.
        retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error deleting object from S3 at " + objectToDelete);
    }

    /**
     *
     * Uploads single directory AS an external directory
     * For example, if "/main/subfolder" is being uploaded to "bucketName|folder"
     * It will be uploaded to "bucketName|folder/subfolder".
     *
     * @param directory      directory to upload (remote name will be taken from the name of this directory)
     * @param virtualFolderPrefix path to upload folder to
     * @return resulted object reference
     */
    public S3ObjectReference uploadDirectory(File directory, String virtualFolderPrefix) {
        // Uploads to the default bucket, under the given prefix plus the directory's own name.
        return uploadDirectory(directory, new S3ObjectReference(defaultBucket, virtualFolderPrefix));
    }

    /**
     * Uploads single directory AS an external directory
     * For example, if "/main/subfolder" is being uploaded to "bucketName|folder"
     * It will be uploaded to "bucketName|folder/subfolder"
     *
     * @param directory    directory to upload (remote name will be taken from the name of this directory)
     * @param target path to upload folder to
     * @return resulted object reference
     */
    public S3ObjectReference uploadDirectory(final File directory, final S3ObjectReference target) {

        // Each attempt starts a new directory upload, so a retry re-uploads every file, including
        // the ones already sent.
        final RetriableProcess<S3ObjectReference> retriableProcess = new RetriableProcess<S3ObjectReference>() {
            /**
             * Uploads single directory AS an external directory
             * For example, if "/main/subfolder" is uploaded to "bucketName|folder"
             * It will be uploaded to "bucketName|folder/subfolder"
             *
             * @return resulted object reference
             */
            @Override
            public S3ObjectReference doJob() throws Exception {
                LOG.info("Uploading " + directory.getAbsolutePath() + " to S3. Target = " + target);

                final TransferManager transferManager = getTransferManager();

                // The target key gains "/" and the directory name. For example, target "b|out"
                // with directory "/tmp/run5" uploads under "out/run5". The argument true includes
                // subdirectories.
                final MultipleFileUpload upload = transferManager.uploadDirectory(target.getBucket(),
                        target.getKey() + "/" + directory.getName(),
                        directory, true, new ObjectMetadataProvider() {
                            @Override
                            public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                                // Each file gets the bucket-owner-read ACL, the same header
                                // uploadFile sets.
                                metadata.setHeader(FILE_PERMISSION_HEADER_KEY, BUCKET_OWNER_CAN_READ);

                                if (encryption) {
                                    metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                                }
                            }
                        });

                // Waits for every file in the batch. A single failed file fails the attempt.
                upload.waitForCompletion();
                LOG.info("Upload complete. Destination URL is: " + getFinalURL(upload.getBucketName(), upload.getKeyPrefix()));

                // The reference uses the key prefix the TransferManager reports for this upload.
                return new S3ObjectReference(upload.getBucketName(), upload.getKeyPrefix());
            }
        };
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error uploading folder to S3. Source: " + directory.getAbsolutePath() + ". Destination: " + target);
    }

    /**
     * Uploads the contents of the given directory (including subdirectories) overwriting existing objects with the same name if present
     * For example, if "/main/subfolder" is being uploaded to "bucketName|folder"
     * Its contents will be uploaded to "bucketName|folder"
     *
     * @param directory - directory whose contents are uploaded
     * @param target    destination
     * @return resulted object reference
     */
    public S3ObjectReference uploadDirectoryContents(final File directory, final S3ObjectReference target) {
        // Unlike uploadDirectory, the files land directly under target.getKey(), without the
        // directory's name.
        LOG.info("Uploading " + directory.getAbsolutePath() + " contents to S3. Target = " + target);

        // The whole directory is re-sent on every retry.
        RetriableProcess<S3ObjectReference> retriableProcess = new RetriableProcess<S3ObjectReference>() {
            /**
             * Uploads contents of the {@code directory} to specified object reference
             * @return resulted object reference
             */
            @Override
            public S3ObjectReference doJob() throws Exception {
                final TransferManager transferManager = getTransferManager();

                // The metadata callback only sets encryption. Unlike uploadFile and
                // uploadDirectory, it adds no ACL header.
                final MultipleFileUpload upload = transferManager.uploadDirectory(target.getBucket(),
                        target.getKey(),
                        directory, true, (file, metadata) -> {
                            if (encryption) {
                                metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                            }
                        });

                // Blocks until all files are done. A failure moves on to the next attempt after
                // the 200 ms pause.
                upload.waitForCompletion();


                LOG.info("Upload complete. Destination URL is: " + getFinalURL(upload.getBucketName(), upload.getKeyPrefix()));
                return new S3ObjectReference(upload.getBucketName(), upload.getKeyPrefix());
            }
        };
        // Wraps the final failure with the source path and destination.
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Uploading folder contents failed. Source: " + directory.getAbsolutePath() + ". Destination: " + target);
    }


    /**
     * Checks object for exists in the default bucket
     *
     * @param key - bucket key
     * @return "true" if exists false if not
     */
    public boolean exists(String key) {

        // Checks only the default bucket and makes a single attempt, without retries.
        AmazonS3Client amazonS3Client = getS3Client();

        try {
            // Any exception counts as "absent", including access or network errors as well as a
            // missing key.
            S3Object object = amazonS3Client.getObject(defaultBucket, key);
            return object != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks object for exists
     *
     * @param reference - amazon S3 reference
     * @return "true" if exists false if not
     */
    public boolean exists(final S3ObjectReference reference) {
        // Existence is by prefix, so the reference can name a folder as well as an object.
        final AmazonS3Client amazonS3Client = getS3Client();
        // One client is shared by all attempts.
        RetriableProcess<Boolean> retriableProcess = new RetriableProcess<Boolean>() {
            @Override
            public Boolean doJob() throws Exception {
                //We have to search with prefix and scan all objects since this method is also used for check existing of folders.
                ListObjectsRequest listRequest = new ListObjectsRequest(reference.getBucket(), reference.getKey(), null, null, MAX_KEYS);
                // The listing is limited to the reference key as prefix. For example, "data/run"
                // is reported present when only "data/run1/x" exists.
                ObjectListing listing = amazonS3Client.listObjects(listRequest);
                List<S3ObjectSummary> list = listing.getObjectSummaries();
                // A single listed key is enough. An empty listing reaches the return false below.
                for (S3ObjectSummary objectSummary : list) {
                    if (objectSummary.getKey().startsWith(reference.getKey())) {
                        return true;
                    }
                }
                // Only an empty first page leads here, because any listed key already starts with
                // the prefix.
                return false;
            }
        };
        // Only listing errors use up attempts. A plain "not found" result returns false at once.
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error checking object existance at " + reference);
    }

    /**
     * Copies a single object within or across buckets. The copy's result is discarded, and
     * failures surface as a RuntimeException naming both paths.
     */
    public void copy(final S3ObjectReference itemToCopy, final S3ObjectReference target) {
        LOG.debug("Started copying " + itemToCopy.asDelimitedPath() + " to " + target.asDelimitedPath());
        RetriableProcess<CopyObjectResult> retriableProcess = new RetriableProcess<CopyObjectResult>() {
            @Override
            public CopyObjectResult doJob() throws Exception {
                // Each attempt fetches the source metadata again and reissues the copy.
                CopyObjectResult result = retrieveCopyResult(itemToCopy, target);
                LOG.debug("Completed copying " + itemToCopy.asDelimitedPath() + " to " + target.asDelimitedPath());

                return result;
            }
        };

        retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error copying object from " + itemToCopy.asDelimitedPath() + " to " + target.asDelimitedPath());
    }

    private CopyObjectResult retrieveCopyResult(S3ObjectReference itemToCopy, S3ObjectReference target) {
        AmazonS3Client amazonS3Client = getS3Client();
        // Reading the metadata first also fails the attempt when the source key is absent.
        ObjectMetadata sourceMetadata = amazonS3Client.getObjectMetadata(itemToCopy.getBucket(), itemToCopy.getKey());

        // The source metadata is attached to the copy, so its content type and user metadata carry
        // over to the target.
        CopyObjectRequest copyRequest = new CopyObjectRequest(itemToCopy.getBucket(), itemToCopy.getKey(), target.getBucket(), target.getKey()).withNewObjectMetadata(sourceMetadata);

        return amazonS3Client.copyObject(copyRequest);
    }

    /**
     * Returns the size of the first object in a prefix listing for the key. With objects "a/b" and
     * "a/b.bak", the listing order of S3 puts "a/b" first.
     */
    public long getFileSize(final String bucket, final String key) {
        RetriableProcess<Long> retriableProcess = new RetriableProcess<Long>() {
            @Override
            public Long doJob() throws Exception {
                AmazonS3Client amazonS3Client = getS3Client();

                // Only the first page of the listing is fetched, and only its first entry is read.
                List<S3ObjectSummary> objectSummaries = amazonS3Client.listObjects(bucket, key).getObjectSummaries();
                // No matching key throws, and the retry loop runs the listing again. A missing key
                // therefore costs all 10 attempts before the error is reported.
                if (!objectSummaries.iterator().hasNext()) {
                    throw new RuntimeException("Cannot read object size: " + bucket + "|" + key + ". listObjects is empty.");
                }

                return objectSummaries.iterator().next().getSize();
            }
        };
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "Error read object size at " + bucket + "|" + key);
    }

    /**
     * Parses an S3 URL, lists its whole bucket, and returns URLs of the non-empty objects whose
     * keys start with the parsed key.
     */
    public List<String> listItems(String path) {
        AmazonS3Client amazonS3Client = getS3Client();
        List<String> items = new LinkedList<>();
        S3ObjectReference s3ObjectReference = S3FileOperationHandler.parseS3Parameters(path);
        // Lists the whole bucket without a prefix, page by page, then filters by prefix here.
        ObjectListing listing = amazonS3Client.listObjects(s3ObjectReference.getBucket());
        // The first page is copied into a mutable list so later pages can be appended.
        List<S3ObjectSummary> list = new ArrayList<>(listing.getObjectSummaries());
        // Follows continuation pages until the listing is no longer truncated, so the result
        // covers the whole bucket.
        while (listing.isTruncated()) {
            listing = amazonS3Client.listNextBatchOfObjects(listing);
            list.addAll(listing.getObjectSummaries());
        }
        for (S3ObjectSummary objectSummary : list) {
            final String key = objectSummary.getKey();
            // Zero-byte objects, such as folder placeholders, are left out.
            if (key.startsWith(s3ObjectReference.getKey()) && objectSummary.getSize() > 0) {
                items.add("http://" + s3ObjectReference.getBucket() + DOT + "s3.amazonaws.com" + "/" + key);
            }
        }
        return items;
    }

    /**
     * Returns references to the non-empty objects under the prefix, optionally only those last
     * modified strictly before a date. It also logs their count and total size.
     */
    public List<S3ObjectReference> listItems(String bucket, String prefix, Optional<Date> lastModifiedBefore) {
        AmazonS3Client s3Client = getS3Client();
        // The prefix is applied by S3, so the loop does not filter keys again.
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucket).withPrefix(prefix);
        ObjectListing objectListing;

        List<S3ObjectReference> items = new LinkedList<>();
        long totalSize = 0;

        // A do-while runs at least once, so an empty bucket still makes one request.
        do {
            objectListing = s3Client.listObjects(listObjectsRequest);
            for (S3ObjectSummary summary : objectListing.getObjectSummaries()) {
                //Skip empty objects
                if (summary.getSize() > 0) {

                    // Without a date, every non-empty object is kept.
                    boolean toReturn = true;

                    //If the "modified before" argument is given, keep only objects modified before that date
                    if (lastModifiedBefore.isPresent()) {
                        Date date = lastModifiedBefore.get();
                        // The comparison is strict. An object modified exactly at the given
                        // instant is excluded.
                        toReturn = summary.getLastModified().before(date);
                    }

                    if (toReturn) {
                        items.add(new S3ObjectReference(summary.getBucketName(), summary.getKey()));
                        // Sums bytes only for kept objects. This total is used only in the log
                        // line below.
                        totalSize += summary.getSize();
                    }
                }
            }
            // The next request resumes after this page's marker. The loop ends when a page is not
            // truncated.
            listObjectsRequest.setMarker(objectListing.getNextMarker());
        } while (objectListing.isTruncated());
        // Size is shown in gigabytes. For example, 1610612736 bytes divided by 1073741824 logs
        // 1.5.
        LOG.info("Listing items from " + bucket + "|" + prefix + "." +
                " Modified before condition: " + lastModifiedBefore +
                ". Total items: " + items.size() + "." +
                " Total size: " + totalSize / (double) FileUtils.ONE_GB + " GBytes");
        return items;
    }

    /**
     * @param bucket     - amazon bucket
     * @param remotePath - path of source object in S3
     * @return File endpoint of the source folder
     */
    public File readFolderFromS3(String bucket, String remotePath) {
        // Downloads into a fresh temp directory on a single worker thread.
        return readFolderFromS3(bucket, remotePath, null, 1);
    }

    /**
     * Downloads into a fresh temp directory with the given thread count per listing page. The
     * count must be at least 1, because a fixed thread pool rejects zero or less.
     */
    public File readFolderFromS3(String bucket, String remotePath, int parallelism) {
        return readFolderFromS3(bucket, remotePath, null, parallelism);
    }

    /**
     * Perform downloading from Amazon S3 to particular local target folder
     *
     * @param bucket       amazon bucket
     * @param remotePath   path of source folder
     * @param tmpFolder expected target folder, might be null
     * @return File endpoint of the downloaded folder
     */
    public File readFolderFromS3(String bucket, String remotePath, File tmpFolder, int parallelism) {
        // Lists every key under remotePath, page by page. Each page is downloaded in parallel into
        // one local folder, keyed by the part of each key after the prefix. The folder is
        // returned.
        LOG.debug(" - Reading folder from bucket: " + bucket + ". Remote Path: " + remotePath);

        // This client is used only for listing; each file download creates its own.
        final AmazonS3Client amazonS3Client = getS3Client();

        File renamedFolder;
        try {
            File targetFolder;

            if (tmpFolder != null) {
                // Only a single level is created with mkdir. A missing parent makes it fail, and
                // the check below then throws.
                if (!tmpFolder.exists()) {
                    boolean mkdir = tmpFolder.mkdir();

                    // A false result is ignored when the folder exists anyway, for example if it
                    // was created by another thread.
                    if (!mkdir && !tmpFolder.exists()) {
                        throw new RuntimeException("Cannot create temp folder at: " + tmpFolder.getAbsolutePath());
                    }
                }
                targetFolder = tmpFolder;

                // Built from the folder's own parent and name, so it names the same path as
                // targetFolder.
                renamedFolder = new File(targetFolder.getParentFile(), targetFolder.getName());

                boolean renameResult = targetFolder.renameTo(renamedFolder);

                // The rename result is tolerated when the destination exists, and here it always
                // names the existing folder.
                if (!renameResult && !renamedFolder.exists()) {
                    throw new RuntimeException("Cannot rename temp folder from '" + targetFolder.getAbsolutePath() + "' " +
                            "to '" + renamedFolder.getAbsolutePath() + "'");
                }

            } else {
                // With no folder given, a new temp directory is used.
                renamedFolder = Files.createTempDir();
            }

            final ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucket);
            listObjectsRequest.setPrefix(remotePath);
            // MAX_KEYS is sent as the page size. Truncated pages are still followed by the loop
            // below.
            listObjectsRequest.setMaxKeys(MAX_KEYS);

            ObjectListing objectListing = amazonS3Client.listObjects(listObjectsRequest);

            // The first page is fully downloaded before the next page is requested.
            downloadObjectsFromListing(objectListing, remotePath, renamedFolder, parallelism);

            ObjectListing currentListing = objectListing;

            // Each further page gets its own download round. Pages are processed one after
            // another, and only the files within a page download in parallel.
            while (currentListing.isTruncated()) {
                currentListing = amazonS3Client.listNextBatchOfObjects(currentListing);
                downloadObjectsFromListing(currentListing, remotePath, renamedFolder, parallelism);
            }

        } catch (Exception e) {
            // Any failure, including a failed file download, is rethrown as IllegalStateException.
            // Files already downloaded stay in the folder.
            throw new IllegalStateException("Cannot read the folder from remote path: " + remotePath, e);
        }

        // Returns the folder that holds the downloaded tree.
        return renamedFolder;
    }

    /**
     * Perform downloading from Amazon S3 to particular local folder objects from particular object listing
     *
     * @param objectListing result of listing the Amazon S3 objects
     * @param remotePath   remote folder
     * @param localPath   local folder
     */
    private void downloadObjectsFromListing(ObjectListing objectListing,
                                            final String remotePath,
                                            final File localPath,
                                            int paralellism) {

        // A new pool is created for each page and shut down after its jobs finish.
        ExecutorService executorService = Executors.newFixedThreadPool(paralellism);

        // Sized to the page, so the list does not grow while jobs are added.
        List<Callable<File>> jobs = new ArrayList<>(objectListing.getObjectSummaries().size());

        for (final S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {

            //Do not download the parent dir itself, nor any empty folder object under it. Just skip
            if (objectSummary.getKey().endsWith("/") || removeTrailingSlash(objectSummary.getKey()).equals(removeTrailingSlash(remotePath))) {
                // Folder marker keys and the prefix itself are not files to download.
                continue;
            }

            //Cut the prefix from the path
            final File file = new File(localPath, objectSummary.getKey().substring(objectListing.getPrefix().length()));

            // Parent folders are created on this thread before any job runs, so concurrent jobs do
            // not race to create them.
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new IllegalStateException("Cannot create parent folders for file: " + file.getAbsolutePath());
            }

            // Each job downloads one object through readFileFromS3 with its existence check and
            // retries.
            jobs.add(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    // The file's bucket comes from the listing entry, not from the caller's
                    // argument.
                    return readFileFromS3(objectSummary.getBucketName(), objectSummary.getKey(), file);
                }
            });
        }
        try {
            // invokeAll waits for all jobs; their exceptions stay inside the returned futures,
            // which are checked so a failed file download fails the folder read.
            List<Future<File>> results = executorService.invokeAll(jobs);
            // invokeAll has already waited for every job, so this only stops the idle pool
            // threads.
            executorService.shutdownNow();
            // Futures are checked in job order. The first failed one throws ExecutionException,
            // and the loop ends there.
            for (Future<File> result : results) {
                result.get();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting for the jobs is reported as a failure of the whole folder
            // read.
            throw new RuntimeException("Error downloading folder " + remotePath + " to " + localPath, e);
        } catch (ExecutionException e) {
            // Carries the first failed file's error as the cause.
            throw new RuntimeException("Error downloading folder " + remotePath + " to " + localPath, e);
        }
    }

    /**
     * Downloads a whole object into targetFile over a presigned URL, overwriting its contents.
     * Parent folders are created when the file does not exist yet.
     */
    public File readFileFromS3ViaHttp(String bucket, String key, File targetFile, boolean checkExistence) {
        if (!targetFile.exists()) {
            File parentFile = targetFile.getParentFile();
            // mkdirs returns false when the folders already exist, so failure is reported only
            // when the parent is still missing.
            boolean mkdirsResult = parentFile.mkdirs();
            if (!mkdirsResult && !parentFile.exists()) {
                throw new RuntimeException("Cannot create folders for file: " +
                        targetFile.getAbsolutePath());
            }
        }
        // getOutputStream closes the file stream after a successful copy and empties it for a
        // retry after an I/O error; it is closed here too when every attempt fails.
        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            // Streams the object into the file. A failure after all attempts arrives here as a
            // RuntimeException and is not caught by the IOException handler below.
            getOutputStream(bucket, key, outputStream, checkExistence);
        } catch (IOException e) {
            // Only errors from opening or closing the file end up here.
            throw new FileNotSavedException("Error save data to file " + targetFile.getAbsolutePath(), e);
        }

        // The same file object passed in is returned, now holding the object's bytes.
        return targetFile;
    }

    /**
     * Checks existence before downloading.
     */
    public File readFileFromS3ViaHttp(String bucket, String key, File targetFile) {
        return readFileFromS3ViaHttp(bucket, key, targetFile, true);
    }

    /**
     * Checks existence before downloading.
     */
    public byte[] readBytesFromS3ViaHttp(String bucket, String key) {
        return readBytesFromS3ViaHttp(bucket, key, true);
    }

    /**
     * Reads a whole object into memory over a presigned URL.
     */
    public byte[] readBytesFromS3ViaHttp(String bucket, String key, boolean checkExistence) {
        // getOutputStream returns the stream it was given, so the cast on the next line always
        // succeeds.
        OutputStream out = getOutputStream(bucket, key, new ByteArrayOutputStream(), checkExistence);
        // A failed attempt resets the buffer, so these bytes come from the single successful
        // attempt.
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /**
     * Always checks existence first.
     */
    private OutputStream getOutputStream(String bucket, String key, OutputStream outputStream) {
        return getOutputStream(bucket, key, outputStream, true);
    }

    /**
     * Shared download core. It optionally checks existence, signs one URL, then makes up to 10 GET
     * attempts that copy the body into the caller's stream. It returns that same stream on
     * success.
     */
    private OutputStream getOutputStream(final String bucket, final String key, final OutputStream outputStream, boolean checkExistence) {

        // One prefix listing before downloading. A missing object then fails at once instead of
        // costing 10 HTTP attempts.
        if (checkExistence) {
            checkObjectExistsOnS3(bucket, key);
        }

        AmazonS3Client s3Client = getS3Client();
        // 3600000 ms is one hour. The URL is signed once and reused by every attempt below.
        final URL signedUrl = signDownloadUrl(bucket, key, s3Client, 3600000);

        // Each attempt uses a new HttpClient and closes it in the finally block.
        RetriableProcess<OutputStream> retriableProcess = new RetriableProcess<OutputStream>() {
            @Override
            public OutputStream doJob() throws Exception {
                final HttpGet httpGet = new HttpGet(signedUrl.toURI());
                // The client has 2 s connect and socket timeouts.
                CloseableHttpClient httpClient = createHttpClient();

                final HttpResponse response = httpClient.execute(httpGet);
                // Throws on any non-2xx status, so the attempt fails before anything is written to
                // the output.
                checkStatusCode(response, bucket, key);

                // The body is read only after the status check passes.
                final HttpEntity entity = response.getEntity();

                // No body is treated as a failed attempt and retried.
                if (entity == null) {
                    throw new IllegalStateException("Entity is null while trying to download the file. Bucket: " + bucket + "; key: " + key);
                }

                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // Copies the whole body. Any read error leaves partial output, which the catch
                    // block discards.
                    IOUtils.copy(inputStream, outputStream);
                    outputStream.flush();
                    // Closed after a full copy. The caller's try-with-resources may close it
                    // again, which FileOutputStream permits.
                    outputStream.close();

                } catch (IOException e) {
                    // Closes the response stream so the connection is released before the next
                    // attempt.
                    IOUtils.closeQuietly(inputStream);
                    // The next attempt writes the whole object again, so what this one wrote is
                    // dropped and the output stays open for it.
                    if (outputStream instanceof FileOutputStream) {
                        ((FileOutputStream) outputStream).getChannel().truncate(0);
                    } else if (outputStream instanceof ByteArrayOutputStream) {
                        ((ByteArrayOutputStream) outputStream).reset();
                    }
                    // Rethrown so the retry loop counts this attempt as failed.
                    throw new RuntimeException(e);
                } finally {
                    // Runs on both success and failure, so no client stays open between attempts.
                    httpClient.close();
                }
                // The caller's own stream is returned, now fully written.
                return outputStream;
            }
        };
        // After 10 failures, the RuntimeException carries the bucket and key, wrapping
        // RetryLimitExceeded.
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "!! Error downloading the file.  Bucket: " + bucket + "; key: " + key);
    }

    /**
     * A new client with 2000 ms timeouts is built for each download attempt.
     */
    private static CloseableHttpClient createHttpClient() {
        final RequestConfig requestConfig = setupRequestConfig();

        HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
        CloseableHttpClient httpClient = httpClientBuilder.build();
        return httpClient;
    }

    /**
     * Checks existence before reading.
     */
    public byte[] readRange(final S3ObjectReference reference, final long start, final long end) {
        return readRange(reference, start, end, true);
    }

    /**
     * Reads bytes start to end inclusive with an HTTP Range header over a presigned URL. A
     * negative end reads to the end of the object.
     */
    public byte[] readRange(final S3ObjectReference reference, final long start, final long end, boolean checkExistence) {
        LOG.debug(" - Reading ranged content from " + reference.asDelimitedPath() + ". Range: [" + start + ", " + end + "]");

        if (checkExistence) {
            checkObjectExistsOnS3(reference.getBucket(), reference.getKey());
        }
        // Used only to log how long the read took, and the time covers all attempts.
        final long operationStart = System.currentTimeMillis();

        final AmazonS3Client s3Client = getS3Client();
        // The URL is signed once, valid for one hour, and reused by every retry.
        final URL signedUrl = signDownloadUrl(reference.getBucket(), reference.getKey(), s3Client, 3600000);

        RetriableProcess<byte[]> retriableProcess = new RetriableProcess<byte[]>() {
            @Override
            public byte[] doJob() throws Exception {
                // Each attempt builds a new request and a new client.
                final HttpGet httpGet = new HttpGet(signedUrl.toURI());
                final CloseableHttpClient httpClient = createHttpClient();

                // A negative end leaves the upper bound open. For example, start 100 and end -1
                // send "bytes=100-", which reads from byte 100 to the end.
                final String lastRange = end < 0 ? "" : Long.toString(end);
                // Both bounds are inclusive. For example, start 0 and end 99 send "bytes=0-99",
                // which asks for 100 bytes.
                httpGet.setHeader("Range", "bytes=" + Long.toString(start) + "-" + lastRange);

                HttpResponse response = httpClient.execute(httpGet);
                LOG.debug(" -- Response status is " + response.getStatusLine());
                // A partial-content 206 is a 2xx status and passes the check.
                checkStatusCode(response, reference.getBucket(), reference.getKey());

                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IllegalStateException("Entity is null while trying to download the file." + reference.asDelimitedPath());
                }

                InputStream inputStream = null;
                // A new buffer per attempt means a failed attempt leaves nothing behind for the
                // next one.
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    inputStream = entity.getContent();
                    // Copies the returned range completely into memory.
                    IOUtils.copy(inputStream, outputStream);

                    outputStream.flush();
                    outputStream.close();

                    // The array holds only the bytes this attempt received.
                    final byte[] bytes = outputStream.toByteArray();

                    LOG.debug(" -- [" + (System.currentTimeMillis() - operationStart) + "ms] Read of " + reference.asDelimitedPath() +
                            ". Range: [" + start + ", " + end + "] completed.");

                    return bytes;
                } catch (IOException e) {
                    // Releases the response stream before the attempt is retried.
                    IOUtils.closeQuietly(inputStream);
                    throw new RuntimeException(e);
                } finally {
                    // Closed on every path, including after the return above.
                    httpClient.close();
                }
            }
        };

        // Wraps the final failure with the object's delimited path.
        return retriableProcess.doWithRetries(MAX_RETRY_ATTEMPTS, SLEEP_TIME_BETWEEN_ATTEMPTS_MS, "!!Error downloading the file. " + reference.asDelimitedPath());
    }

    /**
     * Both timeouts are CONNECTION_TIMEOUT_SECONDS × 1000 = 2000 ms.
     */
    private static RequestConfig setupRequestConfig() {
        return RequestConfig.custom()
                .setSocketTimeout(CONNECTION_TIMEOUT_SECONDS * 1000).setConnectTimeout(CONNECTION_TIMEOUT_SECONDS * 1000)
                .build();
    }

    /**
     * Uses the retried prefix check of exists(S3ObjectReference). A key that is only a prefix of
     * another object also passes.
     */
    private void checkObjectExistsOnS3(String bucket, String remotePath) {
        S3ObjectReference reference = new S3ObjectReference(bucket, remotePath);
        // The check itself retries only on listing errors, so a missing object fails after one
        // listing.
        if (!exists(reference)) {
            throw new RuntimeException("File not found at S3: " + reference);
        }
    }


    /**
     * Drops only one trailing slash. "a/b/" becomes "a/b", but "a/b//" becomes "a/b/".
     */
    private static String removeTrailingSlash(String source) {
        if (source.endsWith("/")) {
            return source.substring(0, source.length() - 1);
        }
        return source;
    }

    /**
     * Builds a GET URL signed by the given client that expires useBefore milliseconds after now.
     */
    private static URL signDownloadUrl(String bucket, String key, AmazonS3Client s3Client, int useBefore) {

        java.util.Date expiration = new java.util.Date();
        long msec = expiration.getTime();
        // Adds the validity window to the current time. With 3600000, the expiry is one hour from
        // now.
        msec += useBefore;
        expiration.setTime(msec);

        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(bucket, key);
        generatePresignedUrlRequest.setMethod(HttpMethod.GET);
        generatePresignedUrlRequest.setExpiration(expiration);

        // Signing uses the client's credentials and endpoint settings from getS3Client.
        URL signedUrl = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
        return signedUrl;
    }

    /**
     * Builds a virtual-host style URL in the same form URL_REGEX accepts and drops one trailing
     * slash.
     */
    public static String getFinalURL(String bucketName, String keyPrefix) {
        String finalURL = "http://" + bucketName + DOT + "s3.amazonaws.com" + "/" + keyPrefix;
        if (finalURL.lastIndexOf("/") == (finalURL.length() - 1)) {
            finalURL = finalURL.substring(0, finalURL.length() - 1);
        }
        return finalURL;
    }

    /**
     * Runs doJob until it returns normally or the attempt count runs out. Subclasses throw to
     * signal a failed attempt.
     */
    public static abstract class RetriableProcess<RESULT> {

        /**
         * A normal return ends the retries. Any exception counts as one failed attempt.
         */
        public abstract RESULT doJob() throws Exception;

        /**
         * Retries with no pause between attempts.
         */
        public RESULT doWithRetries(int retries) {
            return doWithRetries(retries, 0);
        }

        /**
         * retries is the total number of attempts, not extra ones. With 0 or less, doJob never
         * runs and RetryLimitExceeded without a cause is thrown.
         */
        public RESULT doWithRetries(int retries, long sleepTimeBetweenAttempts) {
            int currentAttempt = 0;
            Exception lastFailureReason = null;
            // At most retries attempts. For example, 10 allows attempts 0 to 9.
            while (currentAttempt < retries) {
                try {
                    // The first success returns at once, and the remaining attempts are skipped.
                    return doJob();
                } catch (Exception e) {
                    // Every failure is logged with its stack trace before the next try.
                    LOG.warn("One of the S3 download requests failed with an exception. Continuing attempts...", e);
                    lastFailureReason = e;
                }
                // Counted after the failure, so the loop test stops after the last permitted
                // attempt.
                currentAttempt++;

                // The pause also follows the final failed attempt, before the exception is thrown.
                if (sleepTimeBetweenAttempts > 0) {
                    try {
                        Thread.sleep(sleepTimeBetweenAttempts);
                    } catch (InterruptedException interrupted) {
                        // An interrupt during the pause ends the retries at once, with that
                        // interrupt as the cause.
                        throw new RuntimeException("Unexpected failure while sleeping between attempts", interrupted);
                    }
                }
            }
            if (lastFailureReason != null) {
                // The last attempt's exception becomes the cause. Errors from earlier attempts
                // appear only in the log.
                throw new RetryLimitExceeded(retries, lastFailureReason);
            } else {
                throw new RetryLimitExceeded(retries);
            }
        }

        /**
         * Adds a caller-supplied context message by wrapping whatever the two-argument form
         * throws.
         */
        public RESULT doWithRetries(int retries, long sleepTimeBetweenAttempts, String errorMessage) {
            try {
                return doWithRetries(retries, sleepTimeBetweenAttempts);
            } catch (Exception e) {
                // The message names the operation, and the cause is usually RetryLimitExceeded.
                throw new RuntimeException(errorMessage, e);
            }
        }
    }

    /**
     * Thrown when every attempt of a RetriableProcess failed or no attempt was allowed.
     */
    public static final class RetryLimitExceeded extends RuntimeException {

        /**
         * The attempt limit that was used up, reported by getMessage.
         */
        private final int retries;

        public RetryLimitExceeded(int retries) {
            this.retries = retries;
        }

        /**
         * The cause is the exception from the final attempt.
         */
        public RetryLimitExceeded(int retries, Throwable cause) {
            super(cause);
            this.retries = retries;
        }

        @Override
        public String getMessage() {
            // The message always reports the limit and never the cause. For example, it reads
            // "Process failed with maximum of 10."
            return "Process failed with maximum of " + retries + ".";
        }
    }

    /**
     * Turns any non-2xx HTTP status into a RuntimeException, so the download retry loop treats it
     * as a failed attempt.
     */
    private static void checkStatusCode(final HttpResponse response, String bucket, String key) {
        // Status classes come from integer division. For example, 503 / 100 = 5 and 206 / 100 = 2.
        int statusCode = response.getStatusLine().getStatusCode();
        // A missing object or an expired URL shows up as 404 or 403 here and is retried like any
        // other failure.
        if (statusCode == 404) {
            throw new RuntimeException("File not found at S3: " + bucket + "|" + key);
        } else if (statusCode == 403) {
            throw new RuntimeException("Forbidden access to resource, bucket: " + bucket + ", key: " + key);
        } else if (statusCode / 100 == 5) {
            // Any 5xx status, such as 500 or 503, is reported as a server error.
            throw new RuntimeException("Server Error on S3 access to resource, bucket: " + bucket + ", key: " + key + ", statusCode: " + statusCode);
        } else if (statusCode / 100 != 2) {
            // Covers the remaining non-2xx statuses. For example, a 3xx redirect or 416 for a
            // range past the end ends up here.
            throw new RuntimeException("S3 respond with status code on S3 access to resource, bucket: " + bucket + ", key: " + key + ", statusCode: " + statusCode);
        }
    }
}
